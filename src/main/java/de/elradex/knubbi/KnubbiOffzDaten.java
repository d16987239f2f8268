/*
 * Downloads the official list as CSV from a URL held in a string resource and replaces the copy
 * stored in the local database. loadData is the entry point: unless forced, it reads the stored
 * modification time, then refreshKnubbiOffzList makes a conditional HTTP request and parses the
 * rows, and saveOffz writes them in one transaction. The parsed list, the server time, the check
 * time and the database adapter are shared fields, so both private steps only work inside a
 * loadData call. Results come back as KnubbiAsyncErg: negative codes for errors, 0 with a record
 * count, 1 when nothing new arrived.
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
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

// übernimmt die Laden der Offizellen Datenliste
// force = true: immer, force = false = nur wenn Server aktueller ist

public class KnubbiOffzDaten {

    private PreferenceData pd = null;
    /**
     * Filled by the refresh, written by saveOffz and emptied again at the end of loadData.
     */
    private ArrayList<KnubbiOffzItem> lKnubbiOffzList = null;
    /**
     * Time the check started; it is stored after a 200 with rows, after a 304, and again on a
     * successful save.
     */
    private long lastUpdChecked = -1;
    /**
     * Last-Modified value of the last 200 response, stored with the data under the key that the
     * next non-forced loadData reads.
     */
    private long serverModTime = 0;
    /**
     * Exists only during loadData, which creates it first and nulls it last.
     */
    private KnubbiDBAdapter knubbiDB = null;

    private boolean force;

    public KnubbiOffzDaten(PreferenceData prefData, boolean aForce) throws Exception {
        pd = prefData;
        this.force = aForce;
    }

    public KnubbiAsyncErg loadData() {
        KnubbiAsyncErg erg = null;

        knubbiDB = new KnubbiDBAdapter(pd);
        long modTime = 0;
        // With force the stored time is not read, so modTime stays 0 and the request has no
        // If-Modified-Since header, which means a full download.
        if (!force) {
            knubbiDB.open();
            // This is the same key under which refresh and save later store their timestamps.
            modTime = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_OFFZ); // aktuelles Datum
            knubbiDB.close();
        }
        try {
            erg = refreshKnubbiOffzList(modTime);
        } catch (Exception e) {
            erg = new KnubbiAsyncErg(-1, "KnubbiOffzDaten:loadData", 0, e);
        }

        // Saving runs only when rows were parsed; a 304, an empty file or any error leaves the
        // stored list untouched.
        if (erg.getRecs() > 0)
            try {
                erg = saveOffz();
            } catch (Exception e) {
                erg = new KnubbiAsyncErg(-1, "KnubbiOffzDaten:loadData", 0, e);
            }

        // Drops the parsed rows once saved, so each call starts with an empty list.
        if (lKnubbiOffzList != null) {
            lKnubbiOffzList.clear();
            lKnubbiOffzList = null;
        }
        knubbiDB = null;

        return erg;
    }

    private KnubbiAsyncErg refreshKnubbiOffzList(long requestModifiedTime) throws Exception {

        // Taken before the request so the stored check time marks when this check began.
        lastUpdChecked = System.currentTimeMillis();

        KnubbiAsyncErg erg = null;
        HttpURLConnection httpConn = null;

        try {
            String knubbiCSVURLString = pd.appContext.getString(R.string.knubbi_feedoffzcsv);

            URL knubbiCSVURL = new URL(knubbiCSVURLString);

            URLConnection cn = knubbiCSVURL.openConnection();
            // A positive time becomes an If-Modified-Since header, letting the server answer 304
            // instead of sending the file again.
            if (requestModifiedTime > 0) // dh. nur neu Daten
                cn.setIfModifiedSince(requestModifiedTime);

            httpConn = (HttpURLConnection) cn;
            // Reading the response code sends the request.
            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // OK: Daten vom Server Laden

                // Feed erfolgreich gelesen

                serverModTime = httpConn.getLastModified(); // zeitstempel der Serverdaten

                InputStream in = httpConn.getInputStream();

                // Open the CSV file

                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(reader);

                lKnubbiOffzList = new ArrayList<KnubbiOffzItem>(); // hier kommen alle Offz-Objekte hin

                // Iterate through CSV records

                CSVParser csvParser = CSVFormat.DEFAULT.parse(br);
                Iterator<CSVRecord> csvRecordIterator = csvParser.iterator();

                int nrRec = 0;
                boolean headerOn = true;

                while (csvRecordIterator.hasNext()) {
                    // Read and parse the CSV row
                    CSVRecord csvRow = csvRecordIterator.next();

                    // Every row, header included, needs exactly 9 fields; one bad row aborts the
                    // whole parse, the general catch turns it into code -1 with 0 records, and
                    // nothing is saved.
                    if (csvRow.size() != 9 || !csvRow.isConsistent())
                        throw new Exception("In den Daten von " + knubbiCSVURLString + " befindet sich ein Fehler. Bitte kontakt@verein.example informieren.");

                    String rolle = csvRow.get(0);
                    // Rows before the first one whose first column is "Rolle" are skipped along
                    // with that row; a file without it yields no records.
                    if (headerOn && rolle.equals("Rolle")) {
                        headerOn = false;
                        continue;
                    }
                    if (headerOn) continue; // headerabfrage

                    // interpretiere Daten

                    String vName = csvRow.get(2) + ' ' + csvRow.get(1);
                    String strasse = csvRow.get(3);
                    String adress = "";
                    if (strasse.length() > 0)
                        adress = strasse + ' ' + csvRow.get(4);
                    String ort = csvRow.get(5);
                    if (ort.length() > 0)
                        adress = adress + "\n" + ort + ' ' + csvRow.get(6);

                    String telefon = csvRow.get(7);
                    String bildURL = csvRow.get(8);

                    // KnubbiOffzItem -> Arraylist

                    if (rolle.length() > 1) {
                        KnubbiOffzItem koi = new KnubbiOffzItem(rolle, vName, adress, telefon, bildURL);

                        lKnubbiOffzList.add(koi);

                        nrRec++;
                    }
                }

                br.close();
                reader.close();
                in.close();

                // A file with only a header or skipped rows is a notice, code 1, not an error.
                if (nrRec == 0) // keine Sätze in der gelesenen Liste
                    erg = new KnubbiAsyncErg(1, null, "refreshKnubbiOffzList", 0); // kein Fehler, aber Hinweis
                else {
                    erg = new KnubbiAsyncErg(0, null, "refreshKnubbiOffzList", nrRec);

                    knubbiDB.open();
                    knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_OFFZ, lastUpdChecked);
                    knubbiDB.close();
                }
            }
            // 304: keine neuen Daten auf dem Server
            else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                erg = new KnubbiAsyncErg(1, null, "refreshKnubbiOffzList", 0);

                knubbiDB.open();
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_OFFZ, lastUpdChecked);
                knubbiDB.close();
            } else {
                String rcMessage = httpConn.getResponseMessage();
                if (rcMessage == null)
                    rcMessage = "ohne/without Response Message";
                // Other HTTP codes become their negative, for example a 404 gives code -404 with
                // "HTTP Response: 404" and the server's message on a second line.
                erg = new KnubbiAsyncErg(-responseCode, "HTTP Response: " + responseCode + '\n' + rcMessage, "refreshKnubbiOffzList", 0);
            }
        } catch (MalformedURLException e) {
            // Each handler builds a message that ends with the hint that stored data will be used,
            // and reports code -1 with 0 records.
            String errMessage = pd.appContext.getString(R.string.errconfurl) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
            erg = new KnubbiAsyncErg(-1, errMessage, "refreshKnubbiOffzList", 0);
        } catch (IOException e) {
            String errMessage = pd.appContext.getString(R.string.errintconn) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
            erg = new KnubbiAsyncErg(-1, errMessage, "refreshKnubbiOffzList", 0);
        } catch (Exception e) {
            String errMessage = pd.appContext.getString(R.string.errintwork) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);

            erg = new KnubbiAsyncErg(-1, errMessage, "refreshKnubbiOffzList", 0);
        } finally {
            // Disconnects on every path, including after a thrown exception.
            if (httpConn != null)
                httpConn.disconnect();
        }
        return erg;
    }

    /**
     * All or nothing: every stored entry is deleted and the new ones are inserted at positions 0,
     * 1, 2, ... inside one transaction. ok stays true only while every insert returns a
     * non-negative value, and only then is the transaction committed.
     */
    private KnubbiAsyncErg saveOffz() throws Exception {

        int nrRec = lKnubbiOffzList.size();
        KnubbiAsyncErg erg = null;

        knubbiDB.open();
        // A read-only database leaves the stored list untouched and reports an error with a hint
        // to free resources.
        if (knubbiDB.getWriteable()) {
            knubbiDB.startTransaction();
            knubbiDB.removeAllOffz();

            boolean ok = true;
            // A failed insert does not stop the loop; it only clears ok, and the rollback below
            // then restores the deleted entries.
            for (int i = 0; i < nrRec; i++) {
                KnubbiOffzItem oi = lKnubbiOffzList.get(i);
                long dbret = knubbiDB.insertOffz(i, oi); // 0,1,2, ...
                if (dbret < 0)
                    ok = false;
            }

            if (ok) {
                // Both timestamps are written before the commit, so the next non-forced load
                // compares against this download's server time.
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_OFFZ, lastUpdChecked);
                knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_OFFZ, serverModTime);
                knubbiDB.commitTransaction();
                erg = new KnubbiAsyncErg(0, null, "saveOffz", nrRec);
            } else {
                knubbiDB.rollbackTransaction();
                String errMessage = pd.appContext.getString(R.string.errinsert) + pd.appContext.getString(R.string.offzliste) + pd.appContext.getString(R.string.trystoreddata);
                erg = new KnubbiAsyncErg(-1, errMessage, "saveOffz", 0);
            }
        } else {
            String errMessage = pd.appContext.getString(R.string.locmemerr) + pd.appContext.getString(R.string.trystoreddata) + pd.appContext.getString(R.string.resfreeadv);
            erg = new KnubbiAsyncErg(-1, errMessage, "saveOffz", 0);
        }
        // Closed in every branch that returns normally.
        knubbiDB.close();
        return erg;
    }
}
