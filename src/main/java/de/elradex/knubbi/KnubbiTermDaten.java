/*
 * Downloads the term list as CSV and, when enabled, the keyword list as XML from the configured
 * web server, and replaces the stored copies in the local database when the server sends new data.
 * loadData is the single entry point: it reads stored last-modified times and realm passwords,
 * runs the keyword refresh and save, then the term refresh and save, and finally hands the terms
 * to the selected device calendar. Each refresh fills instance lists and server timestamps that
 * its save method then consumes, so a save must follow its refresh within the same loadData call.
 * Results travel as KnubbiAsyncErg objects whose code is negative on error, 0 with a record count
 * when new data arrived, and 1 for a not-modified reply.
 */
package de.elradex.knubbi;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class KnubbiTermDaten {

    /**
     * Settings source for the keyword flag, debug mode, app context strings, calendar selection
     * and database adapters.
     */
    private PreferenceData pd;
    private boolean loadKeyws;
    private boolean force;
    /**
     * Wall-clock time taken at the start of each refresh; the keyword refresh and the term refresh
     * overwrite it in turn, and saveTermine stores the value left by the term refresh.
     */
    private long lastUpdChecked = -1;
    /**
     * Last-Modified of the term feed from the last 200 reply; 0 when the header is absent, which
     * later suppresses If-Modified-Since.
     */
    private long serverModTime = 0;
    private long serverKModTime = 0;
    /**
     * Created in loadData and reset to null at its end, so refreshKnubbiTermList,
     * refreshKnubbiKeywords and saveTermine work only while loadData runs.
     */
    private KnubbiDBAdapter knubbiDB = null;
    private KnubbiFilter kf = null;
    /**
     * Filled by refreshKnubbiTermList, written by saveTermine, passed to the calendar step, then
     * cleared by loadData.
     */
    private ArrayList<KnubbiTermItem> lKnubbiTermList = null;
    private ArrayList<KnubbiKeyword> lKnubbiKeywList = null;

    /**
     * Only copies settings and fetches the shared filter; no database or network work happens
     * until loadData.
     */
    public KnubbiTermDaten(PreferenceData pdin, boolean isForce) throws Exception {

        pd = pdin;
        loadKeyws = pd.loadKeywords;
        force = isForce;
        kf = KnubbiFilter.getInstance(pd);

    }  // constructor


    /**
     * Keyword failures outside debug mode do not stop the run: res is overwritten by the term
     * result, so the caller then sees only the term outcome.
     */
    public KnubbiAsyncErg loadData() {

        KnubbiAsyncErg res;
        long lastmod;
        long klastmod;

        knubbiDB = new KnubbiDBAdapter(pd);
        knubbiDB.open();
        // Zero timestamps make both refreshes omit If-Modified-Since, so the server must send the
        // full lists.
        if ( force ) {
            lastmod = 0;
            klastmod = 0;
        } else {
            // The term feed's and the keyword feed's timestamps are read under the same update
            // types that setLastUpdChecked and setLastModified use below.
            lastmod = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_TERM);
            klastmod = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_KEYW);
        }

        // beide PW holen
        String passwdN;
        String userpwN = "";
        String userpwK = "";

        // A realm without a stored password leaves its credential string empty.
        passwdN = knubbiDB.getPasswordForRealm("Nachbarn");
        if (passwdN != null)
            userpwN = "Nachbarn:" + passwdN;

        // passwdN is reused for the Keywords realm; only userpwK is passed on, and an empty value
        // means the keyword request carries no Authorization header.
        passwdN = knubbiDB.getPasswordForRealm("Keywords");
        if (passwdN != null)
            userpwK = "Keywords:" + passwdN;

        // The adapter is closed here and each later step reopens it around its own writes.
        knubbiDB.close();


        // Stichwörter/Keywords holen und abspeichern
        if ( loadKeyws ) {
            try {
                res = refreshKnubbiKeywords(klastmod, userpwK);
                // Records are counted only on a 200 reply with at least one keyword, so 304, empty
                // lists and errors leave stored keywords untouched.
                if (res.getRecs() > 0) {
                    res = saveKeywords();
                    // Runs after the save attempt whether that save succeeded or failed.
                    kf.reloadKeywords();
                }
            } catch (Exception e) {
                res = new KnubbiAsyncErg(-1, "KnubbiTermDaten:loadData", 0, e);
            }
            if (lKnubbiKeywList != null) {
                lKnubbiKeywList.clear();
                lKnubbiKeywList = null;
            }

            // Only in debug mode does a keyword error end the run before the terms are fetched.
            if ( pd.debugMode ) {
                if (res.getCode() < 0)
                    return res;
            }
        }


        // live Termine holen
        try {
            res = refreshKnubbiTermList(lastmod);
        } catch (Exception e) {
            res = new KnubbiAsyncErg(-1, "KnubbiTermDaten:loadData", 0, e);
        }

        // getRecs is above zero only after a 200 reply with at least one usable row; a 304 or an
        // empty feed keeps the previously stored terms.
        if (res.getRecs() > 0) {
            try {
                res = saveTermine();
            } catch (Exception e) {
                res = new KnubbiAsyncErg(-1, "KnubbiTermDaten:loadData", 0, e);
            }
            // The calendar step runs only after a successful save; its message or exception is
            // attached as an extra message and never changes the result code.
            if ( res.getCode() >= 0 ) {
                KalenderInfo ki = pd.getSelectedKalender( 'a' );
                if ( ki != null && ki.getId() > 0 ) {
                    try {
                        res.setExtraMessage( pd.checkSaveTermineToKal( lKnubbiTermList ) );
                    } catch (Exception e) {
                        res.setExtraMessage( "Kalender", e );
                    }
                }
            }
        }

        // The list is released only here because the calendar step above still needs it.
        if ( lKnubbiTermList != null ) {
            lKnubbiTermList.clear();
            lKnubbiTermList = null;
        }

        knubbiDB = null;
        return res;

    } // loadData()


    // It connects to knubbi Web Server, On Success startdate(Langtext) is in CSV-Format

    private KnubbiAsyncErg refreshKnubbiTermList(long lastmod) throws Exception {

        // Captured before the request so the stored check time reflects when the check started,
        // not when it finished.
        lastUpdChecked = System.currentTimeMillis();

        HttpURLConnection con = null;
        String strConfUrl;
        String errmsg = null;
        KnubbiAsyncErg res = null;
        int cnt = 0;

        try {

            // von R.string holen
            strConfUrl = pd.appContext.getString(R.string.knubbi_feedtermcsv);
            // The app name and version are appended as one query parameter, for example
            // "?name=version".
            strConfUrl += "?" + pd.appContext.getString(R.string.app_name) + "="
                    + pd.appContext.getString(R.string.app_version);

            URL url = new URL(strConfUrl);
            con = (HttpURLConnection) url.openConnection();
            // With lastmod 0 no header is sent; otherwise the server may answer 304 and send no
            // body.
            if (lastmod > 0)
                con.setIfModifiedSince(lastmod);

            // Open Streams
            int respcode = con.getResponseCode();
            switch (respcode) {

                case HttpURLConnection.HTTP_OK:

                    // Datum der Änderung auf Server: fd_termin in meiner DB
                    // steht pro Zeile
                    // heisst: Termine werden immer komplett neu geschrieben
                    serverModTime = con.getLastModified();

                    InputStream instream = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(instream);
                    BufferedReader bfr = new BufferedReader(isr);

                    lKnubbiTermList = new ArrayList<>();

                    // Rows are ignored until a row whose first field is exactly "Date" appears;
                    // that header row itself is skipped too.
                    boolean mitKopf = true; // 1. Zeile: Kopf [Date,SubDate,Duration,ShortText,LongText,Location
                    CSVParser pars = CSVFormat.DEFAULT.parse( bfr );
                    Iterator<CSVRecord> itrCSVR = pars.iterator();
                    while ( itrCSVR.hasNext() ) {

                        CSVRecord csvrec = itrCSVR.next();
                        // Every record must have exactly six fields; any other shape becomes an
                        // exception, which the generic catch below turns into an errintwork result
                        // with code -1.
                        if ( (csvrec.size() != 6) || ( csvrec.isConsistent() == false ) )
                            throw  new Exception("In den Daten von " + strConfUrl +
                             " befindet sich ein Fehler. Bitte support@mail.example informieren.");

                        String stmp1 = csvrec.get(0);
                        if ( mitKopf == true && stmp1.equals("Date") ) {
                            mitKopf = false;
                            continue;  // Kopf unterdrücken;
                        }
                        if ( mitKopf )
                            continue;

                        // A row is kept only if its date or its following-date field has more than
                        // one character, so rows with both fields empty are dropped.
                        if ( stmp1.length() > 1 || csvrec.get(1).length() > 1 ) {
                            KnubbiTermItem entry = new KnubbiTermItem( stmp1,
                                    csvrec.get(1), csvrec.get(2), csvrec.get(3), csvrec.get(4), csvrec.get(5));
                            lKnubbiTermList.add( entry );
                            cnt += 1;
                        }

                    } // itrCSVR.hasNext()


                    bfr.close();
                    isr.close();
                    instream.close();

                    // A feed with no usable rows is treated as an error with zero records, so
                    // loadData does not wipe the stored terms.
                    if (cnt == 0) {
                        res = new KnubbiAsyncErg(-1, "keine Termine", "refreshKnubbiTermListCVS", 0);
                    } else {
                        res = new KnubbiAsyncErg(0, null, "refreshKnubbiTermListCVS", cnt);

                        knubbiDB.open();
                        knubbiDB.setLastUpdChecked( KnubbiDBAdapter.UPDATE_TYPE_TERM, lastUpdChecked);
                        knubbiDB.close();
                    }

                    break;

                case HttpURLConnection.HTTP_NOT_MODIFIED:

                    // Code 1 with zero records: nothing to save, only the check time is recorded.
                    res = new KnubbiAsyncErg(1, null, "refreshKnubbiTermListCVS", 0);

                    knubbiDB.open();
                    knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_TERM, lastUpdChecked);
                    knubbiDB.close();
                    break;

                default:
                    String rmsg = con.getResponseMessage();
                    if ( rmsg == null )
                        rmsg = "ohne/without Response Message";
                    // The HTTP status becomes the negative code, for example 500 gives -500.
                    res = new KnubbiAsyncErg(-respcode, "HTTP Response: " + respcode + "\n" + rmsg, "refreshKnubbiTermListCVS", 0);
                    break;
            }  // switch

        } catch (MalformedURLException e) {
            // MalformedURLException is caught before IOException, its superclass, so a bad
            // configured URL gets its own message; each message ends with the trystoreddata text.
            errmsg = pd.appContext.getString(R.string.errconfurl) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (IOException e) {
            errmsg = pd.appContext.getString(R.string.errintconn) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (Exception e) {
            errmsg = pd.appContext.getString(R.string.errintwork) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } finally {
            // The connection is released on every path, including thrown errors.
            if (con != null)
                con.disconnect();
        }


        // Any caught error replaces whatever result the switch had set, giving code -1 with the
        // built message.
        if (errmsg != null)
            res = new KnubbiAsyncErg(-1, errmsg, "refreshKnubbiTermListCVS", 0);


        return res;

    } // refreshKnubbiTermList()


    // Da hier deleteAll erst nach erfolgreichem Netzwerk-Zugiff gemacht wird, kann ich mit Transaction
    // arbeiten. Fehlermeldung wird erst beim Weitermachen der function angezeigt

    private KnubbiAsyncErg saveTermine() throws Exception {

        // Requires refreshKnubbiTermList to have filled lKnubbiTermList and serverModTime, and
        // knubbiDB to have been created by loadData.
        boolean ok;
        KnubbiAsyncErg res;
        KnubbiTermItem entry;

        int cnt = lKnubbiTermList.size();

        knubbiDB.open();
        if (knubbiDB.getWriteable()) {

            // Deletion and inserts share one transaction, so on a rollback the previous terms stay
            // in the database.
            knubbiDB.startTransaction();

            knubbiDB.removeAllTermine();
            ok = true;
            for (int i = 0; i < cnt; i++ ) {
                entry = lKnubbiTermList.get(i);
                // The list index i is passed with each term; any negative insert result marks the
                // whole batch as failed, but the loop still tries the remaining entries.
                if (knubbiDB.insertTermin( i, entry ) < 0) {
                    ok = false;
                }
            }

            if (ok) {
                // Both timestamps are written inside the transaction, so they only advance
                // together with a committed term list.
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_TERM, lastUpdChecked);
                knubbiDB.setLastModified( KnubbiDBAdapter.UPDATE_TYPE_TERM, serverModTime);
                knubbiDB.commitTransaction();
                res = new KnubbiAsyncErg(0, null, "saveTermine", cnt);
            } else {
                knubbiDB.rollbackTransaction();
                String smsg = pd.appContext.getString(R.string.errinsert)
                        + pd.appContext.getString(R.string.termliste)
                        + pd.appContext.getString(R.string.trystoreddata);
                res = new KnubbiAsyncErg(-1, smsg, "saveTermine", 0);
            }
        } else {
            // A database that cannot be written leaves all stored data unchanged and reports code
            // -1.
            String smsg = pd.appContext.getString(R.string.locmemerr) + pd.appContext.getString(R.string.trystoreddata)
                        + pd.appContext.getString(R.string.resfreeadv);
            res = new KnubbiAsyncErg(-1, smsg, "saveTermine", 0);
        }

        knubbiDB.close();

        return res;

    } // saveTermine()


    /**
     * Mirrors refreshKnubbiTermList but parses XML through the filter and may send Basic
     * authentication.
     */
    private KnubbiAsyncErg refreshKnubbiKeywords(long lastmod, String userpw) {

        // Taken before the request and stored as the keyword check time on 304 or an empty list;
        // the term step runs later.
        lastUpdChecked = System.currentTimeMillis();

        HttpURLConnection con = null;
        String strConfUrl;
        String errmsg = null;

        KnubbiAsyncErg res = null;

        try {

            // von R.string holen
            strConfUrl = pd.appContext.getString(R.string.knubbi_feedkeyw);
            strConfUrl += "?" + pd.appContext.getString(R.string.app_name) + "="
                    + pd.appContext.getString(R.string.app_version);

            URL url = new URL(strConfUrl);
            con = (HttpURLConnection) url.openConnection();
            if (lastmod > 0)
                con.setIfModifiedSince(lastmod);
            // The credential string is sent Base64-encoded with NO_WRAP so the header value
            // contains no line break; an empty string sends no header.
            if (userpw.length() > 0)
                con.addRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(userpw.getBytes(), Base64.NO_WRAP) );

            // Open Streams
            InputStream instream;
            int respcode = con.getResponseCode();
            switch (respcode) {

                case HttpURLConnection.HTTP_OK:

                    // Datum der Änderung auf Server
                    serverKModTime = con.getLastModified();

                    instream = con.getInputStream();
                    // The filter instance is fetched again here and also replaces the field, so
                    // the later reloadKeywords in loadData uses this instance.
                    kf = KnubbiFilter.getInstance( pd );
                    lKnubbiKeywList = kf.parseKeywordXmlData( instream );
                    int cnt = lKnubbiKeywList.size();
                    // An empty keyword list is reported like a 304, code 1 with the check time
                    // stored, so saveKeywords is skipped and serverKModTime is not stored.
                    if (cnt > 0) {
                        res = new KnubbiAsyncErg(0, null, "refreshKnubbiKeywords", cnt);
                    } else {
                        res = new KnubbiAsyncErg(1, null, "refreshKnubbiKeywords", 0);

                        knubbiDB.open();
                        knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KEYW, lastUpdChecked);
                        knubbiDB.close();
                    }

                    instream.close();

                    break;

                case HttpURLConnection.HTTP_NOT_MODIFIED:

                    res = new KnubbiAsyncErg(1, null, "refreshKnubbiKeywords", 0);
                    knubbiDB.open();
                    knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_KEYW, lastUpdChecked);
                    knubbiDB.close();

                    break;

                default:
                    String rmsg = con.getResponseMessage();
                    if ( rmsg == null )
                        rmsg = "ohne/without Response Message";
                    // The HTTP status becomes the negative code, for example 401 gives -401.
                    res = new KnubbiAsyncErg(-respcode, "HTTP Response: " + respcode + "\n" + rmsg, "refreshKnubbiKeywords", 0);
                    break;
            } // switch

        } catch (MalformedURLException e) {
            errmsg = pd.appContext.getString(R.string.errconfurl) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (IOException e) {
            errmsg = pd.appContext.getString(R.string.errintconn) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (Exception e) {
            errmsg = pd.appContext.getString(R.string.errintwork) + e.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } finally {
            if (con != null)
                con.disconnect();
        }

        // Any caught error overrides the switch result with code -1.
        if (errmsg != null)
            res = new KnubbiAsyncErg(-1, errmsg, "refreshKnubbiKeywords", 0);

        return res;

    } // refreshKnubbiKeywords()


    /**
     * Uses its own adapter instead of knubbiDB and needs lKnubbiKeywList and serverKModTime from a
     * preceding refreshKnubbiKeywords.
     */
    private KnubbiAsyncErg saveKeywords() throws Exception {

        boolean ok;
        KnubbiAsyncErg res;

        int cnt = lKnubbiKeywList.size();

        KnubbiDBAdapter db = new KnubbiDBAdapter( pd );
        db.open();

        if (db.getWriteable()) {

            // All keywords are removed and reinserted in one transaction; a failed insert rolls
            // back and keeps the previous set.
            db.startTransaction();
            db.removeAllKeywords();
            ok = true;
            for (int i = 0; i < cnt; i++ ) {
                KnubbiKeyword key = lKnubbiKeywList.get(i);
                if (db.insertKeyword( i, key ) < 0) {
                    ok = false;
                }
            }

            if (ok) {
                // Only the last-modified time is written here; the keyword check time is stored
                // only on the 304 and empty-list paths.
                db.setLastModified( KnubbiDBAdapter.UPDATE_TYPE_KEYW, serverKModTime);
                db.commitTransaction();
                res = new KnubbiAsyncErg(0, null, "saveKeywords", cnt);
            } else {
                db.rollbackTransaction();
                String smsg = pd.appContext.getString(R.string.errinsert)
                        + pd.appContext.getString(R.string.termliste)
                        + pd.appContext.getString(R.string.trystoreddata);
                res = new KnubbiAsyncErg(-1, smsg, "saveKeywords", 0);
            }

        } else {
            String smsg = pd.appContext.getString(R.string.locmemerr) + pd.appContext.getString(R.string.trystoreddata)
                    + pd.appContext.getString(R.string.resfreeadv);
            res = new KnubbiAsyncErg(-1, smsg, "saveKeywords", 0);
        }

        db.close();

        return res;

    } // saveKeywords()


} // class KnubbiTermDaten
