package de.elradex.knubbi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * ReleaseNotes
 * Gets the release notes stored with app
 *
 */

public class KnubbiRNotes {

	private KnubbiCallerInterface caller = null;

	private ArrayList<String> notesArray = null;
	private String fileRelease = null;
	
	public KnubbiRNotes(KnubbiCallerInterface caller, String appRelease) {
		this.caller = caller;
		
		// Read the notes file
		readNotes(appRelease);
	}

	
	/**
	 * Reads notes file from res/raw/rnotes
	 * @param appRelease currently used release 
	 */
	private void readNotes(String appRelease) {
		InputStream in = null;
		try {
        	notesArray = new ArrayList<String>();
    	    in = caller.getAppContext().getResources().openRawResource(R.raw.rnotes);
            InputStreamReader stream = new InputStreamReader(in);
            LineNumberReader reader = new LineNumberReader(stream);
            String line = "";
            while((line = reader.readLine()) != null) {
            	// Read release date from file
            	if (line.startsWith("Release")) {
            		// Skips the "Release" prefix and one separator character, e.g. "Release 1.2"
            		// gives "1.2".
            		fileRelease = line.substring(8);
            		continue;
            	}
            	// Just append the line
            	notesArray.add(line);
            }
            
            // Make sure that the appRelease and fileRelease match
            if (fileRelease == null || !appRelease.equals(fileRelease)) {
            	notesArray.clear();
            	notesArray = null;
            }
        }
        catch(Exception e) {
            // Errors are only logged; the notes read so far stay in place.
            System.out.println("Notesfile exception: " + e.getLocalizedMessage());
        }
        finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
	}
	
	public String getFileRelease() {
		return fileRelease;
	}
	
	/**
	 * Get the whole text from the notes file
	 * In case of error, return null
	 * @return release notes text
	 */
	public String getNotesText() {
		String text = null;
		StringBuilder sb = new StringBuilder();
		if (notesArray != null) {
			for(int i = 0; i < notesArray.size(); i++) {
				sb.append(notesArray.get(i));
				// Lines are joined with "\n" and no trailing newline; an empty list gives "".
				if (i < notesArray.size()-1)
					sb.append("\n");
			}
			text = sb.toString();
		}
		
		return text;
	}


}
