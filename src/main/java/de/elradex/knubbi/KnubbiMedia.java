/*
 * Plays the sound track at a given index of the media resource array through one MediaPlayer at a
 * time; the lyrics player indexes this array like its lyrics array. prepare replaces any existing
 * player with a new one. startMaennleSound prepares when needed, may wait, then starts playback
 * and attaches the stored completion listener. mPIsStarted gates stop, pause and isPlaying.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;

/**
 * Klasse zum Abspielen der eigentlichen Musik, verwendet MediaPlayer
 */
 

public class KnubbiMedia {
	
    private MediaPlayer mediaPlayer = null;
    private TypedArray mediaIdList = null;
    private Context context = null;
    /**
     * Kept so that each newly created player also gets it.
     */
    private MediaPlayer.OnCompletionListener completionListener = null;   
    
    private boolean mPIsStarted = false;
	/**
	 * Once set, startMaennleSound reuses the current player; stop and release clear it.
	 */
	private boolean prepared = false;
    
	public KnubbiMedia(Context context) {
		this.context = context;        
        mediaIdList = context.getResources().obtainTypedArray(R.array.media_resources);
	}
	
	/**
	 * The stopped player is kept but prepared is cleared, so the next start creates a fresh one.
	 */
	public void stop() {
		if(mediaPlayer != null && mPIsStarted) {
			mediaPlayer.stop();
			mPIsStarted = false;
			prepared = false;
		}
	}
	
	public void pause(boolean pause) {  
  		if(mediaPlayer != null && mPIsStarted) {
  			if(pause) {
  				mediaPlayer.pause();
  			} else {
  				mediaPlayer.start();
  			}
  		}
	}

	public void release() {  
  		if(mediaPlayer != null) {
  			if(mPIsStarted) {
  				mediaPlayer.stop();
  			}
  			mediaPlayer.release();
  			mediaPlayer = null;
	  		prepared = false;
  		}
	}
	
	public long getCurrentTime() {
		return mediaPlayer.getCurrentPosition();
	}

	public boolean isPlaying() {
		boolean isPlaying = false;
		
		if(mediaPlayer != null && mPIsStarted) {
			isPlaying = mediaPlayer.isPlaying();
		}
		
		return isPlaying;
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.completionListener = listener;
		if(this.mediaPlayer != null) {
			this.mediaPlayer.setOnCompletionListener(this.completionListener);
		}
	}
	
	public void onCompletion() {
		release();
	}

	/**
	 * Stops a player that is playing, releases it, then creates the new one from resource index
	 * laIdx.
	 */
	public void prepare(boolean kNb, int laIdx) {  
				
        int resId = mediaIdList.getResourceId(laIdx, 0);
        
  		if(mediaPlayer != null) {
  			if(mPIsStarted && mediaPlayer.isPlaying()) {
  				mediaPlayer.stop();
  			}
  			mediaPlayer.release();
  	  		mediaPlayer = null;
  		}
  		mediaPlayer = MediaPlayer.create(context, resId);  
  		prepared = true;
	}
	
	public void startMaennleSound(boolean kNb, int laIdx, long timeOffset) 
		throws InterruptedException {		
	
		if(! prepared) {
			prepare(kNb, laIdx);
		}
		
		// Blocks the calling thread for timeOffset milliseconds; zero or negative values start
		// playback at once.
		if(timeOffset > 0) {
			Thread.sleep(timeOffset);
		}
		mediaPlayer.start();
		mPIsStarted = true;
    		
    	if(completionListener != null) {
    		mediaPlayer.setOnCompletionListener(completionListener);
    	}

	}
	
}
