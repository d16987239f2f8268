/*
 * Plays timed lyrics for one verse. The background thread walks a copied list of tagged lines,
 * sleeps until each matching line's timestamp plus an offset, and publishes the line as a Message
 * that the UI thread passes to KnubbiLyricsPlayer.addText. stop, pause and cancellation let the
 * player interrupt playback, and onPostExecute or onCancelled tells the player how playback ended.
 * setLyricsArray must be called before execute.
 */
package de.elradex.knubbi;

import android.os.AsyncTask;
import android.os.Message;

import java.util.ArrayList;

public class KnubbiLyricsAsyncTask extends AsyncTask<Integer, Message, String> {

	/**
	 * Only lines tagged with this verse digit are published.
	 */
	private int verseToShow = 0;
	private KnubbiLyricsPlayer lyricsPlayer = null;
	private volatile boolean stopTask = false;
	private boolean running = false;
	private volatile boolean paused = false;
	private long time = 0;
	private long prevTime = 0;
	/**
	 * Milliseconds added to every line timestamp before the thread sleeps.
	 */
	private int timeOffset = 0;
	private ArrayList<String> lyricsArray = null;

	public KnubbiLyricsAsyncTask (int verseTS, KnubbiLyricsPlayer lyricsPlayer, int lyricsOffset) {
		verseToShow = verseTS;
		this.lyricsPlayer = lyricsPlayer;
		timeOffset = lyricsOffset;
	}
	
	public void setLyricsArray (ArrayList<String> lyrx) {
		// This is a shallow copy, so clearing it after playback leaves the caller's list intact.
		lyricsArray = (ArrayList<String>) lyrx.clone();
	}
	
	public void stop () {
		stopTask = true;
	}

	/**
	 * Span between the current and previous line times, plus the offset.
	 */
	public long getWaitTime () {
		return (time - prevTime + timeOffset);
	}
	
	public boolean isRunning () {
		return running;
	}
	
	public boolean isPaused () {
		return paused;
	}

	public void pause (boolean p) {
		paused = p;
	}
	
	@Override
	protected void onProgressUpdate(Message... updates) {
		super.onProgressUpdate(updates[0]);
		if (stopTask) this.cancel(true);
		else lyricsPlayer.addText(updates[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		running = false;
		lyricsArray.clear();
		lyricsArray = null;
		lyricsPlayer.notifyFromTask(result);
	}

	@Override
	protected String doInBackground(Integer... params) {
		String errx = null;
		running = true;
		
		try {
			errx = getAndPostLyrics();
		} catch (Exception e) {
			errx = e.getLocalizedMessage();
		}
		return errx;
	}

	/**
	 * After cancellation, AsyncTask calls this instead of onPostExecute, so the player gets
	 * "Canceled" rather than the background result.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		running = false;
		lyricsArray.clear();
		lyricsArray = null;
		lyricsPlayer.notifyFromTask("Canceled");
	}

	/**
	 * Entry 0 must start with "vers" and entry 1 has the form "vlen N", giving the lines per
	 * verse. Each later "text" line carries an 8-digit time at positions 5 to 12, the verse digit
	 * at 14 and the text from 16, and a "none" line ends playback. Without the "vers" header
	 * nothing is played and null is returned.
	 */
	private String getAndPostLyrics () {
		try {
			if (lyricsArray.get(0).startsWith("vers")) {
				String str = lyricsArray.get(1);
				// Zeilen je Vers
				int linesPerVerse = -1;
				if (str.startsWith("vlen")) linesPerVerse = Integer.parseInt(str.substring(5));
			
				// Parsen
				time = 0L;
				prevTime = 0L;
				int elapsed = 0;
				int nLine = 2;		// Textzeilen ab Index 2
				int sL = 0;
				int vLine = 0;
				int iStop = 0;
				int vCount = 0;
			
				for (int i = 2; i < lyricsArray.size(); i++) {
					while (paused && !stopTask) Thread.sleep(1000);
					String nZeile = lyricsArray.get(i);
					if (nZeile.startsWith("none")) break;
					if (nZeile.startsWith("text")) {
						// For "text 00012000 1 Hello" the time is 12000 ms; with offset 500 and
						// prevTime 10000, the thread sleeps 2500 ms before posting "Hello".
						time = Integer.parseInt(nZeile.substring(5,13));
						// Vers-Nummer zu Zeile
						int iVers = Integer.parseInt(nZeile.substring(14,15));
						long lastElapsed = elapsed;
						int stopStep;
					
						if (lastElapsed < time + timeOffset) {
							// stopStep is the text length of the line at nLine plus the suffix
							// length sL of the previously formatted line. It is added to iStop
							// only after publishing, so each message carries the position before
							// its own line.
							stopStep = (iVers == verseToShow) ? lyricsArray.get(nLine).substring(16).length() + sL : 0;
							nLine++;
						}
						else stopStep = 0;
					
						if (iVers == verseToShow) {
							String aZeile = nZeile.substring(16);
							time += timeOffset;
							long timeDiff = time - prevTime;
							if (timeDiff > 0) {
								Thread.sleep(timeDiff);
								prevTime = time;
								elapsed = (int) (lastElapsed + timeDiff);
							}
							if (this.isCancelled()) break;
							// The first line gets "N. " in front (sL 4 counts those three
							// characters and the trailing space). The last line of a verse ends
							// with a newline, and every other line ends with a space.
							if (vLine == 0) {		// Nummer am Anfang
								aZeile = iVers + ". " + aZeile +" ";
								sL = 4;
							}
							else if (vLine == linesPerVerse-1) {
								aZeile = aZeile +"\n";
								sL = 0;
							}
							else {
								aZeile = aZeile +" ";
								sL = 1;
							}
							vCount += aZeile.length();
							// what carries iStop, arg1 the lines per verse, arg2 the running
							// character count, and obj the formatted line.
							publishProgress(Message.obtain(null, iStop, linesPerVerse, vCount, aZeile));
							iStop += stopStep;
							vLine++;
						}
					}
				}

				Thread.sleep(300);
				return null;
			}
		}
		catch (InterruptedException e) {
			// A sleep interrupted, for example by cancel(true), returns "Abbruch"; any other
			// exception returns its own message.
			System.out.println("Lyricstask interrupt exception");
			return "Abbruch";
		}
		catch (Exception e) {
			return e.getLocalizedMessage();
		}
		finally {
			lyricsArray.clear();
		}
		return null;
	}

}
