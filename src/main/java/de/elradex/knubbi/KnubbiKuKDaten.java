/*
 * Downloads a CSV list of yearly title holders and, when it has changed, replaces the stored copy
 * in the local database. loadData drives the process: it reads the last server modification time
 * unless forced, then refreshKnubbiKuKList fetches and parses the file into lKnubbiKuKList and
 * records serverModTime. saveKuks then writes that list in one transaction. The list and
 * serverModTime are only valid between these two calls, and saveKuks runs only when the refresh
 * reported records. Each step returns a KnubbiAsyncErg whose code is 0 on success, 1 when nothing
 * new arrived, and negative on failure.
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class KnubbiKuKDaten	{
	private PreferenceData pd = null;
	/**
	 * lastUpdChecked holds the time of the latest check; serverModTime holds the Last-Modified
	 * header of the latest 200 response.
	 */
	private long lastUpdChecked = -1, serverModTime = 0;
	private KnubbiDBAdapter knubbiDB = null;
	private ArrayList <KnubbiKuKItem> lKnubbiKuKList = null;
	private boolean force;

//	Konstruktor
	public KnubbiKuKDaten(PreferenceData pd, boolean force) throws Exception 	{
		this.pd = pd;
    	this.force = force;
	}

	public KnubbiAsyncErg loadData() 	{
		long lastModTime;
		KnubbiAsyncErg kaErg;
		
		knubbiDB = new KnubbiDBAdapter (pd);
		// A forced load uses 0, so no If-Modified-Since header is sent and the full file is always
		// fetched.
		if (force == true)
			lastModTime = 0;
		else	{
			knubbiDB.open ();
			lastModTime = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_KUK);
			knubbiDB.close();
		}

		try	{
			kaErg = refreshKnubbiKuKList (lastModTime);
		}
		catch (Exception e)	{
			kaErg = new KnubbiAsyncErg (-1, "KnubbiKuKDaten:loadData", 0, e);
		}
		
		// Only a 200 response with at least one data row reports records, so a 304 or an error
		// leaves the stored list untouched.
		if (kaErg.getRecs() > 0)	{
			try	{
				kaErg = saveKuks ();
			}
			catch (Exception e)	{
				kaErg = new KnubbiAsyncErg (-1, "KnubbiKuKDaten:loadData", 0, e);
			}
		}
		
		// The parsed list is dropped after each load, so every call starts from a fresh fetch.
		if (lKnubbiKuKList != null)	{
			lKnubbiKuKList.clear();
			lKnubbiKuKList = null;
		}

		knubbiDB = null;
		return kaErg;
	}

	private KnubbiAsyncErg refreshKnubbiKuKList (long lastModTime) throws Exception
	{
		InputStream      inputstream = null;
		URL                     feed = null;
		URLConnection connection = null;
		KnubbiAsyncErg kaErg = null;
		String errMsg = null;
		lastUpdChecked = System.currentTimeMillis();


		try	{
			String s = pd.appContext.getString (R.string.knubbi_feedkukcsv);
			feed = new URL (s);
			connection = feed.openConnection ();
			// With a stored time, the server may answer 304, which is handled below without
			// reading a body.
			if (lastModTime > 0)
				connection.setIfModifiedSince(lastModTime);

			int responseCode = ((HttpURLConnection)connection).getResponseCode();
			switch (responseCode)	{
				case HttpURLConnection.HTTP_OK:
					serverModTime = connection.getLastModified();

					InputStreamReader reader = null;
					inputstream = connection.getInputStream ();
					reader = new InputStreamReader (inputstream);
					BufferedReader in = new BufferedReader (reader);

					lKnubbiKuKList = new ArrayList<KnubbiKuKItem> ();

					Iterable<CSVRecord> records = CSVFormat.DEFAULT.parse(in);
					boolean firstRec = true;
					int recIndex = 0;
					for (CSVRecord record : records)	{
						// Every record must have seven consistent fields, including rows before
						// the header. Any other record throws, and the generic catch below turns
						// that into a -1 result.
						if (record.size() == 7 && record.isConsistent())	{
							String jahr       = record.get(0);
							// alle Zeilen bis einschliesslich der Kopfzeile "Jahr" ueberspringen
							if (firstRec == true && jahr.equals("Jahr"))	{
								firstRec = false;
								continue;
							}
							// Rows are counted only after the first row whose first field is
							// "Jahr".
							if (firstRec == true)	{
								continue;
							}
							String kaiMName    = record.get(1);
							String kaiWName    = record.get(2);
							String mName       = record.get(3);
							String wName       = record.get(4);
							String kName       = record.get(5) + ", " + record.get(6);
							// Title precedence: a male König name gives "König", else a male
							// Kaiser name gives "Kaiser", else "Krawall". Empty König names fall
							// back to the Kaiser names, and if those are empty too, to "Leo" and
							// "".
							String koeKa       = "Krawall";

							if (kaiMName.length() > 0)
								koeKa = "Kaiser";
							else	{
								kaiMName = "Leo";
								kaiWName = "";
							}

							if (mName.length() > 0)
								koeKa = "König";
							else	{
								mName = kaiMName;
								wName = kaiWName;
							}

							KnubbiKuKItem item = new KnubbiKuKItem (jahr, mName, wName, kName, koeKa);

							lKnubbiKuKList.add(item);
							recIndex++;
						}
						else	{
							throw new Exception ("In den Daten von " + s + " befindet sich ein Fehler. Bitte kontakt@mail.example informieren.");
						} // endif
					} // endfor

					// A file holding only a header yields code 1 with zero records, the same as
					// "not modified".
					if (recIndex == 0)
						kaErg = new KnubbiAsyncErg (1, null, "KnubbiKuKDaten:refreshKnubbiKuKList", 0);
					else	{
						kaErg = new KnubbiAsyncErg (0, null, "KnubbiKuKDaten:refreshKnubbiKuKList", recIndex);
						
						knubbiDB.open ();
						knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KUK, lastUpdChecked);
						knubbiDB.close ();
					}

		        	inputstream.close();
		        	break;
		    	// A 304 still stores the check time, so callers can see when the server was last
		    	// asked.
		    	case HttpURLConnection.HTTP_NOT_MODIFIED:	knubbiDB.open ();
		    		        knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KUK, lastUpdChecked);
		    		        knubbiDB.close ();
		    		    	kaErg = new KnubbiAsyncErg (1, null, "KnubbiKuKDaten:refreshKnubbiKuKList", 0);
		    		    	break;
		    	default:	String rsMsg = ((HttpURLConnection)connection).getResponseMessage();
		                    errMsg = "HTTP Response: " + responseCode + "\n" + (rsMsg != null ? rsMsg : "ohne/without Response Message");
							// Other HTTP statuses return the negated status code, e.g. -404.
							kaErg = new KnubbiAsyncErg (-responseCode, errMsg, "KnubbiKuKDaten:refreshKnubbiKuKList", 0);
			}
		}
		catch (MalformedURLException mue)	{
			errMsg = pd.appContext.getString (R.string.errconfurl) + mue.getLocalizedMessage() + pd.appContext.getString (R.string.trystoreddata);
			kaErg = new KnubbiAsyncErg (-1, errMsg, "KnubbiKuKDaten:refreshKnubbiKuKList", 0);
		}
		catch (IOException ioe)	{
			errMsg = pd.appContext.getString (R.string.errintconn) + ioe.getLocalizedMessage() + pd.appContext.getString (R.string.trystoreddata);
			kaErg = new KnubbiAsyncErg (-1, errMsg, "KnubbiKuKDaten:refreshKnubbiKuKList", 0);
		}
		catch (Exception e)	{
			errMsg = pd.appContext.getString (R.string.errintwork) + e.getLocalizedMessage() + pd.appContext.getString (R.string.trystoreddata);
			kaErg = new KnubbiAsyncErg (-1, errMsg, "KnubbiKuKDaten:refreshKnubbiKuKList", 0);
		}
		finally	{
			// Runs on every path, including exceptions, so the connection is always released.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
		}
		return kaErg;
	}

	private KnubbiAsyncErg saveKuks () throws Exception {
		int recid;
		int	noRecs = lKnubbiKuKList.size();
		KnubbiKuKItem item;
		boolean ok = true;
		KnubbiAsyncErg kaErg;
		
		knubbiDB.open ();

		// If the database is not writable, nothing is deleted and the old list stays.
		if (knubbiDB.getWriteable() == true)	{
			knubbiDB.startTransaction();

			// Delete and inserts share one transaction, so the old list is replaced entirely or
			// not at all.
			knubbiDB.removeAllKuks ();
			
			// recid is the list position, so stored order follows the CSV row order.
			for (recid = 0; recid < noRecs; recid++) {
				item  = lKnubbiKuKList.get (recid);
				if (knubbiDB.insertKuk (recid, item) < 0)	{
					ok = false;
				}
			} // endfor

			if (ok == true)	{
				lastUpdChecked = System.currentTimeMillis();
				knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KUK, lastUpdChecked);
				// Storing the server's Last-Modified value here makes the next unforced load send
				// it as If-Modified-Since.
				knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_KUK, serverModTime);
				knubbiDB.commitTransaction ();
				kaErg = new KnubbiAsyncErg (0, null, "KnubbiKuKDaten:saveKuks", noRecs);
			}
			else	{
				knubbiDB.rollbackTransaction();
				String se = pd.appContext.getString (R.string.errinsert) + pd.appContext.getString (R.string.kukliste) + pd.appContext.getString (R.string.trystoreddata);
				kaErg = new KnubbiAsyncErg (-1, se, "KnubbiKuKDaten:saveKuks", 0);
			}
		}
		else	{
			String se = pd.appContext.getString (R.string.locmemerr) + pd.appContext.getString (R.string.trystoreddata) + pd.appContext.getString (R.string.resfreeadv);
			kaErg = new KnubbiAsyncErg (-1, se, "KnubbiKuKDaten:saveKuks", 0);
		}

		knubbiDB.close();
		return kaErg;
	}
}
