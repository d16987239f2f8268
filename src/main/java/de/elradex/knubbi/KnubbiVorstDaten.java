/*
 * Downloads the board list as a CSV feed over HTTP, parses it into KnubbiVorstItem objects and
 * replaces the stored list in the local database. loadData drives the flow: unless forced, it
 * reads the last stored modification time and passes it to refreshKnubbiVorstList as
 * If-Modified-Since, and it calls saveVorst only when records were parsed. The parsed list and the
 * server time are held in fields between those two calls. The list and the database adapter are
 * released before loadData returns.
 */
package de.elradex.knubbi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class KnubbiVorstDaten {
	private PreferenceData pd = null;
	/**
	 * Set at the start of each refresh and written to the database as the time of the last check,
	 * both on a 200 and on a 304 answer.
	 */
	private long lastUpdChecked = -1;		// System.currentTimeMillis()
	/**
	 * Last-Modified of the 200 response; HttpURLConnection gives 0 when the header is absent, and
	 * saveVorst stores it for the next conditional request.
	 */
	private long serverModTime = 0;
	private KnubbiDBAdapter knubbiDB = null;
	/**
	 * Filled by refreshKnubbiVorstList, consumed by saveVorst, cleared at the end of loadData.
	 */
	private ArrayList<KnubbiVorstItem> lKnubbiVorstList = null;
	private boolean force;
	
	public KnubbiVorstDaten (PreferenceData pd, boolean force) throws Exception {
		this.pd = pd;
		this.force = force;
	}
	
	public KnubbiAsyncErg loadData() {
		// Schalte Datenbankzugriff an
		knubbiDB = new KnubbiDBAdapter(pd);
		KnubbiAsyncErg erg;
		
		// The key argument is ifModifiedSince
		// (get only if modified after this time).
		// With force everything is loaded.
		long lastModified = 0;
		// lastModified stays 0 when forced, so no If-Modified-Since header is sent and the full
		// feed comes back.
		if (!force) {
			knubbiDB.open();
			lastModified = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_VORST);
			knubbiDB.close();
		}
		try {
			erg = refreshKnubbiVorstList(lastModified);
		} catch (Exception ex) {
			erg = new KnubbiAsyncErg(-1, "KnubbiVorstDaten:loadData", 0, ex);
		}
		// Only a nonzero record count replaces stored data; a 304, an empty feed or an error keeps
		// what is already in the database, and the save result then replaces the refresh result.
		if (erg.getRecs() > 0) {
			try {
				erg = saveVorst();
			} catch (Exception ex) {
				erg = new KnubbiAsyncErg(-1, "KnubbiVorstDaten:loadData", 0, ex);
			}
		}
		if (lKnubbiVorstList != null) {
			lKnubbiVorstList.clear();
			lKnubbiVorstList = null;
		}
		knubbiDB = null;
		return erg;
	}

	/**
	 * Returns 0 with the record count on success and 1 when nothing new arrived (a 304 or no
	 * usable rows). Any other HTTP code gives its negated status, so 404 gives -404. Exceptions
	 * give -1 with a localized message, which includes the exception thrown here for malformed
	 * rows.
	 */
	private KnubbiAsyncErg refreshKnubbiVorstList (long lastModified) throws Exception {
		KnubbiAsyncErg resErg = null;
    	InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader in = null;
        URLConnection c;
        HttpURLConnection h = null;
        int responseCode;
        Iterator<CSVRecord> rit;
        int recs;
        boolean headerword = true;

    	lastUpdChecked = System.currentTimeMillis();
        
        try {
        	String feedID = pd.appContext.getString(R.string.knubbi_feedvorstcsv);
        	c = new URL(feedID).openConnection();
        	
        	// Important: Set last updated time in MILLISECONDS !!!
        	if (lastModified > 0) c.setIfModifiedSince(lastModified);
        	
        	h = (HttpURLConnection) c; 
        	responseCode = h.getResponseCode();
        	switch (responseCode) {
        		case HttpURLConnection.HTTP_OK: {
        			serverModTime = h.getLastModified();
                    is = h.getInputStream();
                    isr = new InputStreamReader(is);
                    in = new BufferedReader(isr);

                    // Liste erzeugen
        			lKnubbiVorstList = new ArrayList<KnubbiVorstItem>();
        			recs = 0;
        			int l;
        			rit = CSVFormat.DEFAULT.parse(in).iterator();
        			CSVRecord csv;
        			String role;
        			while (rit.hasNext()) {
        				csv = rit.next();
        				l = csv.size();
        				// Every row must have exactly nine consistent columns; any other row, even
        				// one before the header, aborts parsing through the exception below.
        				if (l == 9 && csv.isConsistent()) {
        					role = csv.get(0);
        					// alles bis einschliesslich der Kopfzeile "Rolle" überspringen
        					if (headerword && role.equals("Rolle")) {
        						headerword = false;
        						continue;
        					} else if (headerword) {
        						continue;
        					}
        					// Column 2 comes before column 1, so a row with Smith in column 1 and
        					// Anna in column 2 gives Anna Smith.
        					String vName = csv.get(2) + " " + csv.get(1);
        					String part1 = csv.get(3);
        					String adress = "";
        					// The address is columns 3 and 4, then a newline and columns 5 and 6.
        					// If column 3 is empty but column 5 is set, the text starts with the
        					// newline, e.g. "\n12345 Town".
        					if (part1.length()>0) {
        						adress =  csv.get(3) + " " + csv.get(4);
        					}
        					part1 = csv.get(5);
        					if (part1.length()>0) {
        						adress = adress + "\n" + csv.get(5) + " " + csv.get(6);
        					}
        					String telefon = csv.get(7);
        					String bild = csv.get(8);
        					
        					// Rows with an empty or one-character role are dropped and not
        					// counted.
        					if (role.length()>1) {
        						KnubbiVorstItem kvi = new KnubbiVorstItem(role, vName, adress, telefon, bild);
        						lKnubbiVorstList.add(kvi);
        						++recs;
        					}
        				} else {
        					// Fehler
        					throw new Exception ("In den Daten von " + feedID + " befindet sich ein Fehler. Bitte vorstand@verein.example informieren.");
        				}
        			}
        			in.close();
        			isr.close();
        			is.close();
        			
        			if (recs == 0) {
        				resErg = new KnubbiAsyncErg(1, null, "refreshKnubbiVorstList", 0);
        			} else {
        				resErg = new KnubbiAsyncErg(0, null, "refreshKnubbiVorstList", recs);
        			}
        			
        			// Zeit des letzten Zugriffs immer aktualisieren
                    knubbiDB.open();
                    knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_VORST, lastUpdChecked);
                    knubbiDB.close();
        			break;}
        		case HttpURLConnection.HTTP_NOT_MODIFIED: {
        			resErg = new KnubbiAsyncErg(1, null, "refreshKnubbiVorstList", 0);
                    // Zeit des letzten Zugriffs immer aktualisieren
                    knubbiDB.open();
                    knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_VORST, lastUpdChecked);
                    knubbiDB.close();
        			break;}
        		default: {
        			String msg = h.getResponseMessage();
        			if (msg==null) msg = "ohne/without Response Message";
        			resErg = new KnubbiAsyncErg(-responseCode, "HTTP Response: " + responseCode + "\n" + msg, "refreshKnubbiVorstList", 0);
        			break;}
        	}
       	
	    } catch (MalformedURLException mue) {
	    	String eMsg = pd.appContext.getString(R.string.errconfurl) +
	    			mue.getLocalizedMessage() +
	    			pd.appContext.getString(R.string.trystoreddata);
	    	
	    	if (eMsg != null)
	        	resErg = new KnubbiAsyncErg(-1, eMsg, "refreshKnubbiVorstList", 0);
	    	
	    } catch (IOException ioe) {
	    	String eMsg = pd.appContext.getString(R.string.errintconn) +
	    			ioe.getLocalizedMessage() +
	    			pd.appContext.getString(R.string.trystoreddata);

	    	if (eMsg != null)
	        	resErg = new KnubbiAsyncErg(-1, eMsg, "refreshKnubbiVorstList", 0);
	    	
	    } catch (Exception e) {
        	String eMsg = pd.appContext.getString(R.string.errintconn) +
        			e.getLocalizedMessage() +
        			pd.appContext.getString(R.string.trystoreddata);
        	
        	if (eMsg != null)
            	resErg = new KnubbiAsyncErg(-1, eMsg, "refreshKnubbiVorstList", 0);

        } finally {
        	// Runs on every path, including errors, to release the connection.
        	if (h != null) h.disconnect();
        }
        return resErg;
    }

	/**
	 * Replaces all stored entries inside one transaction: it deletes them, then inserts each item
	 * with its list index as position. If any insert returns a negative row id, the rollback
	 * restores the previous list. The check time and server time are stored only on success, so a
	 * failed save keeps the old lastModified and the next run fetches the full feed again.
	 */
	private KnubbiAsyncErg saveVorst() throws Exception {
 		KnubbiVorstItem akt;
  		KnubbiAsyncErg resErg;
 		int i;
		boolean ok;
		long rowID;
		
		int recs = lKnubbiVorstList.size();
		knubbiDB.open();
       	// When the database is not writable nothing is changed, and -1 is returned with a storage
       	// hint.
       	if (knubbiDB.getWriteable()) {
    		knubbiDB.startTransaction();

			// 1. Alte Daten löschen
       		knubbiDB.removeAllVorst();

			// 2. neue Daten speichern
       		i = 0;
			ok = true;
			while (i < recs) {
				akt = lKnubbiVorstList.get(i);
				rowID = knubbiDB.insertVorst(i,akt);
				if (rowID < 0) ok = false;
				i++;
			}

			// 3.1 Festschreiben
	 		if (ok) {
	 			knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_VORST, lastUpdChecked);
	 			knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_VORST, serverModTime);
	 			knubbiDB.commitTransaction();
				resErg = new KnubbiAsyncErg(0, null, "saveVorst", recs);
	 		}
			else {
				// 3.2 Wiederherstellen
				knubbiDB.rollbackTransaction();
				String eMsg = pd.appContext.getString(R.string.errinsert) + 
						pd.appContext.getString(R.string.vorstliste) +
						pd.appContext.getString(R.string.trystoreddata);
				resErg = new KnubbiAsyncErg(-1, eMsg, "saveVorst", 0);
			}
		} else {
			String eMsg = pd.appContext.getString(R.string.locmemerr) +
					pd.appContext.getString(R.string.trystoreddata) +
					pd.appContext.getString(R.string.resfreeadv);
			resErg = new KnubbiAsyncErg(-1, eMsg, "saveVorst", 0);
		}
		knubbiDB.close();
		return resErg;
	    
	}
}
