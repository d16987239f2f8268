/*
 * Plays a song chosen from paired lyrics and media resource arrays and shows its lyrics line by
 * line in the given layout. A start reads the raw lyrics file. If the file declares verses, a
 * KnubbiLyricsAsyncTask feeds text back through addText and notifyFromTask while KnubbiMedia plays
 * the matching sound track; otherwise only the sound plays. Each verse is one pass: the task's end
 * (notifyFromTask) and the sound's end (onCompletion) each clear their running flag, and whichever
 * comes last starts the next verse or resets the display. The verse counters, the two flags and
 * the accumulated lyricsText are shared by these callbacks.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * class which deals with lyrics
 */

public class KnubbiLyricsPlayer {
	    
	/**
	 * Return codes of the start methods: nothing started, sound only, or sound with a lyrics task.
	 */
	public static final int NOT_STARTED = 0;
	public static final int STARTED = 1;
	public static final int WITH_LYRICS = 2;
		
	private TypedArray lyricsIdList = null;
	
	private LinearLayout lyricsLayout = null;
	private TextView lyricsView = null;
	private TextView lyricsTitle = null;	
	private ScrollView lyricsScroll = null; 
	
	/**
	 * Text shown so far across verses; it is trimmed line by line from the front to bound its
	 * length.
	 */
	private String lyricsText = "";
	/**
	 * Length of the first verse's text, used as the unit for the trimming limit from the second
	 * verse on.
	 */
	private int laLength = 0;
	/**
	 * Display size in verse units, scaled down by the square root of the font scale.
	 */
	private float nrVerseDisp = 2;
	
    private Context context = null;
    private Resources res = null;   
    
    /**
     * Current verse (1-based) and the verse count from the lyrics file's vers header; resetText
     * sets both back to 1.
     */
    private int verseToShow = 1;
    private int anzVerses = 0;
    private int timeOffset = 0;
    
    private boolean taskRunning = false; 
    /**
     * Set when the lyrics task or the sound starts; cleared by notifyFromTask, MPReady or stop.
     */
    private boolean MPRunning = false;      
    /**
     * When true, resource index 0 is played; otherwise a time-based index from 1 on is used.
     */
    private boolean knubbenlied = false;
    private KnubbiLyricsAsyncTask asyncTask = null;
    private KnubbiMedia kMedia = null;   
    private String muse = "";    
    /**
     * Length of lyricsText kept when the current verse began; for multi-verse lyrics it is added
     * to the task's highlight offsets.
     */
    private int lastLengthAtVerseStart = 0;
    
    /**
     * One span pair, reused on every new SpannableString to highlight the latest text.
     */
    private ForegroundColorSpan fgSpan = null;    
	private UnderlineSpan ulSpan = null;
	private int highColor = 0xffffffff;	
    
    /**
     * Characters allowed per display unit for single-verse lyrics, so nrVerseDisp 2 keeps up to
     * 512.
     */
    public static final int MAX_LYRICS_LENGTH_UNIT = 256;

	/**
	 * constructor which prepares the player which plays the lyrics
	 * with respect to the media resources.
	 * 
	 * @param context
	 * @param nrVD number of verses to display 
	 * @param lyricsLayout layout showing the lyrics
	 */
	public KnubbiLyricsPlayer(Context context, int nrVD, LinearLayout lyricsLayout) {
		
		this.context = context; 
        this.res = this.context.getResources();
        // Example: nrVD 2 at font scale 1.21 gives 2 / 1.1 ≈ 1.82, so larger fonts keep less text.
        nrVerseDisp = (float)nrVD /(float)Math.sqrt(res.getConfiguration().fontScale);
        
        lyricsIdList = res.obtainTypedArray(R.array.lyrics_resources);
        	
		this.lyricsLayout = lyricsLayout;
		lyricsTitle = (TextView)this.lyricsLayout.findViewById(R.id.knubbiLaufTitle);		        
		lyricsView = (TextView)this.lyricsLayout.findViewById(R.id.knubbiLaufText);
		lyricsScroll = (ScrollView)this.lyricsLayout.findViewById(R.id.knubbiLaufTextScroll);
		
		lyricsTitle.setVisibility(View.GONE);
		kMedia = new KnubbiMedia(this.context); 		
		highColor  = res.getColor(R.color.knubbi_high);				

		fgSpan = new ForegroundColorSpan(highColor);
		ulSpan = new UnderlineSpan();		

	}


	
	/**
	 * Starts playback only if neither the sound nor the lyrics task is running. With cancelTask, a
	 * running task is stopped first, but a running sound still blocks the start. Returns
	 * NOT_STARTED when blocked, otherwise the result of startMaennleLyrics.
	 */
	public int tryStartMaennleLyrics(boolean kNb, boolean cancelTask, int offs) {		 		 
		int lyr = NOT_STARTED;
		
		if(taskRunning && cancelTask) {
			if(asyncTask != null) {
				asyncTask.stop();
				try {					
					// Waits at most 333 microseconds for the task to end; a timeout or any other
					// exception is ignored, and the task is dropped anyway.
					asyncTask.get(333, TimeUnit.MICROSECONDS);						
				} catch (Exception e) {}
				asyncTask = null;
			}
			taskRunning = false;
		}
		if(!MPRunning && !taskRunning) {
			knubbenlied = kNb;
			timeOffset = offs;
			lyr = startMaennleLyrics(kNb);
		}
		
		return lyr;
	}
	 
	/**
	 * start the thread which reads the lyrics and shows it
	 * 
	 * @param kNb
	 * @return play state which encodes if lyrics will be playd 
	 */
	public int startMaennleLyrics(boolean kNb) {
				
		// The lyrics and media arrays are indexed alike: the chosen index is passed on as the file
		// number for KnubbiMedia.
		int resId = lyricsIdList.getResourceId(0, 0); 
		int laIdx = 0;		
		
		if(kNb == false) {
	    	// Time-based pick from indices 1 to length-1. With 5 entries and millis/43 = 1002,
	    	// 1002 % 4 = 2 gives index 3.
	    	laIdx = 1 + (int)((System.currentTimeMillis()/43) % (lyricsIdList.length() - 1));	    	
	    	resId = lyricsIdList.getResourceId(laIdx, 0);	    			    	
	    }    	
	    
	    int lyrics = NOT_STARTED;
	    
	    // A 0 id means the array entry holds no resource, so nothing is started.
	    if(resId == 0) {
			System.out.println("resId ist 0 für index " + laIdx);			
		} else {
			lyrics = getLyrics(resId, laIdx);	
		}
		
	    return lyrics;
		
	}



	/**
	 * Pauses or resumes the lyrics task and the sound together.
	 */
	public void pause(boolean pause) {

		if(asyncTask != null) {
			asyncTask.pause(pause);
		}
		
		if(kMedia != null) {
			kMedia.pause(pause);
		}

	}



	/**
	 * Ends the task and the sound and clears the display, so tryStartMaennleLyrics is no longer
	 * blocked by running flags.
	 */
	public void stop() {


		if(asyncTask != null) {
			asyncTask.stop();
			try {					
				asyncTask.get(333, TimeUnit.MICROSECONDS);						
			} catch (Exception e) {}
			asyncTask = null;
			taskRunning = false;
		}

		if(kMedia != null) {
			if(MPRunning) {
				kMedia.stop();
				MPRunning = false;
			}
		}

		resetText();

	}



	public void release() {
		
		resetText();		
		
		if(kMedia != null) {
			kMedia.release();
		}

	}

	
	/**
	 * True while the lyrics task runs, even if the sound has already finished.
	 */
	public boolean isPlaying() {
		return (taskRunning 
				|| (MPRunning && kMedia.isPlaying()));
	}
	
	
	/**
	 * Called when the sound finishes. The player is released, and the return value tells whether
	 * more verses remain.
	 */
	public boolean onCompletion() {
		
		kMedia.onCompletion();
		return MPReady();
		
	}
	
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		if(kMedia != null) {
			this.kMedia.setOnCompletionListener(listener);
		}
	}
	
	
	private synchronized boolean MPReady() {
		// Measured before advancing, so true means another verse was due even when a still-running
		// task leaves the start to notifyFromTask.
		boolean versesLeft = (verseToShow < anzVerses);
		
		MPRunning = false;
		
		if(!taskRunning) {
			if(versesLeft) {
				shortenText();
				verseToShow++;
				startMaennleLyrics(knubbenlied);
			} else {
				resetText();
			}
		}
		
		return versesLeft;
	}
	
	
	/**
	 * Task-end callback, where a null error means success. If the sound is still playing, MPReady
	 * advances later instead.
	 */
	public synchronized void notifyFromTask(String error) {
				
		taskRunning = false;
		
		if(error == null) {
			if(!MPRunning) {
				if(verseToShow < anzVerses) {
					shortenText();
					verseToShow++;
					startMaennleLyrics(knubbenlied);
				} else {
					resetText();
				}
				
			}			
		} else {
			resetText();
		}
	}

	
	/**
	 * msg.what is the offset within the current verse where the newly highlighted text starts;
	 * msg.obj is the text, with "__" marking line breaks.
	 */
	public void addText(Message msg) {				
		
		int lenTxt = msg.what;		
		String stx = (String) msg.obj;
		stx = stx.replace("__", "\n");
		
		// Single-verse lyrics are bounded by a character count, which shifts the offset whenever a
		// line is dropped. Multi-verse offsets are moved past the text kept from earlier verses.
		if(anzVerses == 1) {
			lenTxt = shortenTextByLen(lenTxt);
		} else {
			lenTxt += lastLengthAtVerseStart;
		}
		
		lyricsText = lyricsText + stx;
		
		if(lyricsView.getVisibility() == View.VISIBLE) {
			// Example: lyricsText "ab\ncd" with offset 3 highlights "cd". The offset is clamped to
			// the text length, so the span never starts past it.
			SpannableString ss = new SpannableString(lyricsText + "\n");
    		int len = ss.length() - 1;
    		lenTxt = (lenTxt > len) ? len : lenTxt;    		
    		ss.setSpan(fgSpan, lenTxt, len, 0);
    		ss.setSpan(ulSpan, lenTxt, len, 0);    		
    				
			lyricsView.setText(ss);			

			lyricsScroll.fullScroll(ScrollView.FOCUS_DOWN);

		} else {
			// While the view is hidden, text is not accumulated.
			resetText();
		}
		
		// The message goes back to the pool, so msg must not be used afterwards.
		msg.recycle();
	}

	
	private int shortenTextByLen(int lenTxt) {
				
		// Over the limit, the oldest line is dropped and the highlight offset is moved back by its
		// length.
		boolean noFree = (lyricsText.length() > (nrVerseDisp * MAX_LYRICS_LENGTH_UNIT)); 
		
		// Runs before the new text is appended. Example: with a limit of 512 and 600 chars whose
		// first newline is at 20, 21 chars are dropped and lenTxt falls by 21. With no newline,
		// indexOf gives -1 and nothing is removed.
		if(noFree) {
			int cutPos = lyricsText.indexOf("\n"); 
			lyricsText = lyricsText.substring(cutPos+1);
			
			lenTxt -= cutPos + 1;			
		}
			
		return 	lenTxt;
		
	}
	
	
	/**
	 * Called between verses. Drops at most one leading line once the text exceeds nrVerseDisp
	 * times the first verse's length (e.g. 2 × 100 = 200 chars), then records the kept length as
	 * the next verse's offset base.
	 */
	private void shortenText() {				
		
		if(verseToShow == 1) {
			laLength = lyricsText.length();
		}
		
		boolean noFree = (lyricsText.length() > ((2 * nrVerseDisp * laLength)/2));
		
		if(noFree) {
			int cutPos = lyricsText.indexOf('\n'); 
			lyricsText = lyricsText.substring(cutPos+1);
		}

		lastLengthAtVerseStart = lyricsText.length();    		
		
	}
	
	
	/**
	 * Setting anzVerses to 1 makes addText use character-based trimming until a vers header sets
	 * the count again.
	 */
	private void resetText() {

		lyricsText = "";
		lyricsView.setText(lyricsText);		
		lyricsTitle.setVisibility(View.GONE);
		verseToShow = 1;
		anzVerses = 1;
		muse = "";
		lastLengthAtVerseStart = 0;
		
	}

	
	public void setNrVerseDisp(int v) {
		
		nrVerseDisp = (float)v /(float)Math.sqrt(res.getConfiguration().fontScale);
		
	}

	/**
	 * Reads the raw lyrics resource, then starts the task and the sound and returns the play
	 * state. Any exception, such as an empty file failing at get(0) or an unparsable verse count,
	 * leaves the state NOT_STARTED.
	 */
	private int getLyrics(int resId, int fileNr) {		        	
		
		int playState = NOT_STARTED;
		InputStream ins = null;
		
		try {
    		
    		ins = context.getResources().openRawResource(resId);    		
    		if(asyncTask != null) {
    			if(taskRunning) {
    				asyncTask.stop();
    				// A still-running earlier task is stopped and briefly awaited, so only one
    				// task feeds addText.
    				asyncTask.get(asyncTask.getWaitTime(), TimeUnit.MICROSECONDS);						
    			}
    			asyncTask = null;
    		}
    		
    		final ArrayList<String> laList = new ArrayList<String>();    		
    		final InputStreamReader isrw = new InputStreamReader(ins);
    		final LineNumberReader lnr = new LineNumberReader(isrw);
    		String line = null;
    		
    		while((line = lnr.readLine()) != null) {
    			if(line.startsWith("muse")) {
    				// The title is the rest of a "muse" line after its first five characters; such
    				// lines are kept out of the lyrics list.
    				this.muse = line.substring(5);
    				lyricsTitle.setVisibility(View.VISIBLE);
    			} else {
    				laList.add(line);
    			}
    		}

    		line = laList.get(0);    		    		
    		
    		// Only a first lyrics line starting with "vers" starts the task; the verse count
    		// follows its first five characters. That line stays in the list handed to the task.
    		if(line.startsWith("vers")) {

    			if((verseToShow == 1) && (lyricsTitle.getVisibility() == View.VISIBLE)) {
        			lyricsTitle.setText(this.muse);    				
    			}    			
    			
    			anzVerses = Integer.parseInt(line.substring(5));
    			
        		asyncTask = new KnubbiLyricsAsyncTask(verseToShow, this, timeOffset);
        		asyncTask.setLyricsArray(laList);

				// The task gets the current uptime in milliseconds, cast to int, as its start
				// time.
				Integer[] msec = new Integer[]{(int)SystemClock.elapsedRealtime()};
        		asyncTask.execute(msec);
        		taskRunning = true;
        		
        		kMedia.prepare(knubbenlied, fileNr);    			

        		// The offset is negated because startMaennleSound sleeps only for positive values.
        		// A timeOffset of -300 delays the sound by 300 ms on this thread, while a positive
        		// offset starts it at once.
        		kMedia.startMaennleSound(knubbenlied, fileNr, - timeOffset);
        		MPRunning = true;
        		
        		playState = WITH_LYRICS;
        		
    		} else {
    			
    			// With no verse header only the sound plays; startMaennleSound prepares the player
    			// if needed.
    			kMedia.startMaennleSound(knubbenlied, fileNr, 0);
        		MPRunning = true;
        		
        		playState = STARTED;
        		
    		}
    		    		
    	} catch (InterruptedException ie) {
    		
        	System.out.println("Lyricsfile interrupt exception: " + ie.getLocalizedMessage());

    	} catch (Exception e) {
    		
	    	System.out.println("Lyricsfile exception: " + e.getLocalizedMessage());

    	} finally {
    		try {
	    		if(ins != null) {
	    			ins.close();
	    		}
    		} catch (Exception e) {
    	    	System.out.println("Lyricsfile exception on close: " + e.getLocalizedMessage());	    			
    		}
    	}
		
		return playState;
	}


}
