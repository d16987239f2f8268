/*
 * Downloads three CSV feeds over HTTPS (a club list, a neighbour list and a realm/password list)
 * and replaces their rows in the local database. loadData fetches clubs, then neighbours, and
 * saves both in one transaction; loadPws fetches and saves the password feed on its own. Each
 * refresh step sends If-Modified-Since from the stored last-modified time and Basic credentials
 * read from the database, parses the body with Commons CSV, and reports a KnubbiAsyncErg whose
 * code is 0 for fresh data, 1 when the server answered 304, and negative on errors, with recs
 * counting rows. The parsed lists, server timestamps and database adapter live in instance fields
 * between fetch and save, so one load call must finish before another starts on the same instance.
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
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class KnubbiNghbDaten {
    private PreferenceData pd;
    /**
     * When true, loadData and loadPws keep the last-modified times at 0, so no If-Modified-Since
     * header is sent and every feed is downloaded in full.
     */
    private boolean force;
    /**
     * Set just before a neighbour or password request and stored as the check time both after a
     * 304 and after a successful save; -1 until a refresh runs.
     */
    private long lastUpdChecked = -1;
    /**
     * Last-Modified of the club feed, or the previously stored value after a 304; saveClubs writes
     * it back to the database.
     */
    private long serverModTimeV = 0;
    /**
     * Last-Modified of whichever neighbour or password feed was fetched last; saveNeighbours and
     * savePasswords each read it right after their own fetch.
     */
    private long serverModTimeP = 0;
    /**
     * Created by loadData or loadPws and set to null when they return; the refresh, load and save
     * methods open and close it themselves and rely on it being set.
     */
    private KnubbiDBAdapter knubbiDB = null;
    /**
     * Rows of three strings from the club feed in feed order, unique by their first value; filled
     * by refreshClubsList or loadClubs and searched by findClub.
     */
    private ArrayList<String[]> lClubNames = null;
    /**
     * Parsed neighbour rows, filled only by a 200 response and written by saveNeighbours.
     */
    private ArrayList<KnubbiNghbItem> lNeighbourList = null;
    /**
     * Realm/password pairs unique by realm, filled by refreshPasswords and written by
     * savePasswords.
     */
    private ArrayList<String[]> lPasswords = null;

    /**
     * Der Konstruktor merkt sich die Applikationsdaten
     *
     * @param pd Objekt, dass die Applikationsdaten enthält
     * @param force true, wenn ohne Rücksicht auf Zeitstempel neu geladen werden soll
     */

    public KnubbiNghbDaten(PreferenceData pd, boolean force) throws Exception {
        // Only stores its arguments; no database or network access happens until a load method
        // runs.
        this.pd = pd;
        this.force = force;
    }

    /**
     * Methode zum Reload der Nachbarn und der Vereinsliste als Ganzes
     *
     */

    public KnubbiAsyncErg loadData() {
        KnubbiAsyncErg ret;

        try {
            knubbiDB = new KnubbiDBAdapter(pd);
            knubbiDB.open();
            long lastModClubs = 0;
            long lastModNghb = 0;
            // Leaving both at 0 under force means neither request carries If-Modified-Since.
            if (!force) {
                lastModClubs = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_NGHB);
                lastModNghb = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_NGHBP);
            }
            // Both feeds use the stored password of realm "Nachbarn"; without one realmAuth stays
            // empty and the refresh methods send no Authorization header.
            String password = knubbiDB.getPasswordForRealm("Nachbarn");
            String realmAuth = "";
            if (password != null) {
                realmAuth = "Nachbarn:" + password;
            }
            // Closed before the network calls; each later step reopens the adapter where it needs
            // it.
            knubbiDB.close();

            // Clubs must be loaded before neighbours because each neighbour row is filtered
            // against lClubNames. Neighbours are fetched only when the club step yields at least
            // one record, either freshly parsed or, after a 304, read back from the database by
            // loadClubs (code 1). A fresh club list is saved only together with the neighbours,
            // so they are then fetched without If-Modified-Since.
            ret = reloadClubsList(lastModClubs, realmAuth);
            if (ret.getRecs() > 0) ret = reloadNeighbourList(ret.getCode() == 1 ? lastModNghb : 0, realmAuth);
        } catch (Exception ioe) {
            // The reload wrappers already turn their own exceptions into results, so this mainly
            // covers the database reads above.
            ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:loadData", 0, ioe);
        }
        // recs is positive only when the neighbour feed returned 200 with at least one stored row;
        // a neighbour 304 (code 1, recs 0) or any error in either step leaves the database
        // unchanged.
        if (ret.getRecs() > 0) {
            try {
                ret = saveNeighbours();
            } catch (Exception ioe) {
                ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:loadData", 0, ioe);
            }
        }

        // Rest wieder freigeben
        if (lClubNames != null) {
            lClubNames.clear();
            lClubNames = null;
        }
        if (lNeighbourList != null) {
            lNeighbourList.clear();
            lNeighbourList = null;
        }
        // From here the refresh and save methods cannot run on their own until a load method sets
        // the adapter again.
        knubbiDB = null;

        return ret;
    }

    /**
     * Methode zum Reload der Passwörter
     *
     */

    public KnubbiAsyncErg loadPws() {
        KnubbiAsyncErg ret;
        String realmAuth, password;

        // Fallback credential used when no password for realm "Passwords" is stored, so this
        // request always carries an Authorization header.
        String defAuth = "Passwords" + ":" + "PASSWORD_PLACEHOLDER";

        try {
            knubbiDB = new KnubbiDBAdapter(pd);
            knubbiDB.open();
            long lastModified = 0;
            // With force, lastModified stays 0 and the password feed is fetched unconditionally.
            if (!force)
                lastModified = knubbiDB.getLastModified(KnubbiDBAdapter.UPDATE_TYPE_PW);
            password = knubbiDB.getPasswordForRealm("Passwords");
            if (password != null) {
                realmAuth = "Passwords:" + password;
            } else {
                realmAuth = defAuth;
            }
            knubbiDB.close();

            ret = reloadPasswords(lastModified, realmAuth);
        } catch (Exception ioe) {
            ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:loadPws", 0, ioe);
        }
        // Only a fresh download with at least one realm is saved; a 304 only stamps the check time
        // inside refreshPasswords.
        if (ret.getRecs() > 0) {
            try {
                ret = savePasswords();
            } catch (Exception ioe) {
                ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:loadPws", 0, ioe);
            }
        }

        // Rest wieder freigeben
        if (lPasswords != null) {
            lPasswords.clear();
            lPasswords = null;
        }
        knubbiDB = null;

        return ret;
    }

    /**
     * Methode zum Reload der Vereinsliste
     *
     */

    public KnubbiAsyncErg reloadClubsList(long lastChange, String realmAuth) {
        KnubbiAsyncErg ret;

        try {
            // Any exception becomes code -1 with recs 0, so callers can test getRecs on the result
            // directly.
            ret = refreshClubsList(lastChange, realmAuth);
        } catch (Exception ioe) {
            ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:reloadClubsList", 0, ioe);
        }

        return ret;
    }

    /**
     * Methode zum Reload der Nachbarn
     *
     */

    public KnubbiAsyncErg reloadNeighbourList(long lastChange, String realmAuth) {
        KnubbiAsyncErg ret;

        try {
            ret = refreshNeighbourList(lastChange, realmAuth);
        } catch (Exception ioe) {
            ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:reloadNeighbourList", 0, ioe);
        }

        return ret;
    }

    /**
     * Methode zum Reload der Passwörter
     *
     */

    public KnubbiAsyncErg reloadPasswords(long lastChange, String realmAuth) {
        KnubbiAsyncErg ret;

        try {
            ret = refreshPasswords(lastChange, realmAuth);
        } catch (Exception ioe) {
            ret = new KnubbiAsyncErg(-1, "KnubbiNghbDaten:reloadPasswords", 0, ioe);
        }

        return ret;
    }

    /**
     * Methode zum Finden des Vereinsnamens in der Vereinsliste
     *
     * @param name Name des Vereins
     * @return true, wenn in der Liste vorhanden
     *
     */

    private boolean findClub(String name) {
        boolean matchFound = false;

        // Linear scan over the first column, called once per CSV row, so parsing cost grows with
        // rows times clubs; lClubNames must be non-null.
        for (int i = 0; i < lClubNames.size(); i++) {
            String[] club = lClubNames.get(i);
            if (name.equals(club[0])) {
                matchFound = true;
                break;
            }
        }
        return matchFound;
    }

    /**
     * Methode zum Finden des Realms in der Passwortliste
     *
     * @param realm Name des Realms
     * @return true, wenn in der Liste vorhanden
     *
     */

    private boolean findRealm(String realm) {
        boolean matchFound = false;

        // Same linear scan as findClub, over realm names in lPasswords.
        for (int i = 0; i < lPasswords.size(); i++) {
            String[] pws = lPasswords.get(i);
            if (realm.equals(pws[0])) {
                matchFound = true;
                break;
            }
        }
        return matchFound;
    }

    /**
     * Methode zum Lesen der Vereinszuordnung
     *
     * @param lastChange Zeitstempel des letzten Wissens für neueinlesen
     *
     */

    private KnubbiAsyncErg refreshClubsList(long lastChange, String realmAuth) throws Exception {
        String status = null;
        HttpsURLConnection con = null;
        KnubbiAsyncErg ret = null;

        try {
            // The query string is app_name=app_version from string resources, appended to the
            // configured feed address.
            String feed = pd.appContext.getString(R.string.knubbi_feednghbV)
                    + "?" + pd.appContext.getString(R.string.app_name)
                    + "=" + pd.appContext.getString(R.string.app_version);

            URL cnf = new URL(feed);
            // The cast needs an https address; any other scheme throws ClassCastException, which
            // the last catch reports as a connection error.
            con = (HttpsURLConnection)cnf.openConnection();

            // A 0 time (forced, or never stored) sends no If-Modified-Since, so the server answers
            // with the full list.
            if (lastChange > 0) con.setIfModifiedSince(lastChange);
            if (realmAuth.length() > 0) {
                // The header value is Base64 of "realm:password"; NO_WRAP keeps line breaks out of
                // the header, and getBytes uses the platform default charset.
                con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(realmAuth.getBytes(), Base64.NO_WRAP));
            }

            // Sends the request; connection and TLS failures surface here as exceptions handled
            // below.
            int resp = con.getResponseCode();

            if (resp == HttpURLConnection.HTTP_OK) {
                // HttpURLConnection.getLastModified gives 0 when the header is missing; saveClubs
                // then stores 0 and the next run fetches unconditionally.
                serverModTimeV = con.getLastModified();

                InputStream httpStream = con.getInputStream();
                InputStreamReader pReader = new InputStreamReader(httpStream);
                BufferedReader bReader = new BufferedReader(pReader);

                // Now parse the RFC 4180 CSV file

                lClubNames = new ArrayList<String[]>();
                // CSVFormat.DEFAULT has no header mapping, so the header line arrives in the loop
                // like any data row.
                CSVParser parser = CSVFormat.DEFAULT.parse(bReader);
                int count = 0;
                boolean isFirst = true;

                for (CSVRecord record : parser) {
                    // One row with other than three fields aborts the parse; the generic catch
                    // turns its message into a code -1 result and loadData then saves nothing.
                    if (record.size() != 3 || ! record.isConsistent())
                        throw new Exception("In den Daten von " + feed + " befindet sich ein Fehler. Bitte kontakt@verein.example informieren.");

                    String vnam = record.get(0);
                    // Rows before the first "Kürzel" row are skipped, because data is taken only
                    // once isFirst is false; a feed without that header therefore yields count 0.
                    // A later "Kürzel" row is treated as data.
                    if (isFirst && vnam.equals("Kürzel")) {
                        isFirst = false;
                        continue;
                    } else if (!isFirst) {
                        // A repeated first value keeps the first row; the repeat is neither stored
                        // nor counted.
                        if (!findClub(vnam)) {
                            String[] club = new String[3];
                            club[0] = vnam;
                            club[1] = record.get(1);
                            club[2] = record.get(2);
                            lClubNames.add(club);
                            count++;
                        }
                    }
                }
                bReader.close();
                pReader.close();
                httpStream.close();

                // Hat es trotzdem nicht geklappt?
                if (count == 0) {
                    // Setting status also makes the finally block rebuild the same code -1 result.
                    status = "keine Vereine";
                    ret = new KnubbiAsyncErg(-1, status, "refreshClubsList", 0);
                } else {
                    ret = new KnubbiAsyncErg(0, null, "refreshClubsList", count);
                }
            } else if (resp == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // This result is replaced by loadClubs, which returns code 1 with recs equal to
                // the stored club count, or -1 on a database error; recs 0 stops loadData before
                // the neighbour feed.
                ret = new KnubbiAsyncErg(1, null, ":refreshClubsList", 0);
                // The stored Last-Modified stays valid; saveClubs writes it back.
                serverModTimeV = lastChange;
                ret = loadClubs();
            } else {
                // Any other status becomes minus that status as code; for example 401 gives code
                // -401 and the text "HTTP Response: 401" plus the server's message.
                String message = con.getResponseMessage();
                if (message == null) message = "ohne/without Response Message";
                ret = new KnubbiAsyncErg(-resp, "HTTP Response: " + resp + "\n" + message, "refreshClubsList", 0);
            }
        } catch (MalformedURLException urle) {
            // Each handler builds a localized message from an error prefix, the exception text and
            // the trystoreddata suffix; the finally block turns it into a code -1 result.
            status = pd.appContext.getString(R.string.errconfurl) + urle.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch(CertPathValidatorException cpve) {
            status = pd.appContext.getString(R.string.errintcertpath) + cpve.getLocalizedMessage()+ pd.appContext.getString(R.string.trystoreddata);
        } catch(CertificateException cert) {
            status = pd.appContext.getString(R.string.errintcert) + cert.getLocalizedMessage()+ pd.appContext.getString(R.string.trystoreddata);
        } catch(NoSuchAlgorithmException authe) {
            status = pd.appContext.getString(R.string.errintsslalgo) + authe.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (IOException ioe) {
            status = pd.appContext.getString(R.string.errintconn) + ioe.getLocalizedMessage()  + pd.appContext.getString(R.string.trystoreddata);
        } catch (Exception ioe) {
            status = pd.appContext.getString(R.string.errintconn) + ioe.getLocalizedMessage()  + pd.appContext.getString(R.string.trystoreddata);
        } finally {
            // Runs on every path; a non-null status (empty list or any caught exception) overrides
            // whatever ret held.
            if (con != null) con.disconnect();
            if (status != null) ret = new KnubbiAsyncErg(-1, status, "refreshClubsList", 0);
        }
        return ret;
    }

    /**
     * Methode zum Lesen der Nachbarvereine
     *
     * @param lastChange Zeitstempel des letzten Wissens für neueinlesen
     *
     */

    private KnubbiAsyncErg refreshNeighbourList(long lastChange, String realmAuth) throws Exception {
        String status = null;
        HttpsURLConnection con = null;
        KnubbiAsyncErg ret = null;

        // Taken before the request, so the stored check time marks when the check began.
        lastUpdChecked = System.currentTimeMillis();

        try {
            // Same query string and authentication as the club feed, with a different feed
            // resource.
            String feed = pd.appContext.getString(R.string.knubbi_feednghbTP)
                    + "?" + pd.appContext.getString(R.string.app_name)
                    + "=" + pd.appContext.getString(R.string.app_version);

            URL cnf = new URL(feed);
            con = (HttpsURLConnection)cnf.openConnection();

            if (lastChange > 0) con.setIfModifiedSince(lastChange);
            if (realmAuth.length() > 0) {
                con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(realmAuth.getBytes(), Base64.NO_WRAP));
            }

            int resp = con.getResponseCode();

            if (resp == HttpURLConnection.HTTP_OK) {
                // saveNeighbours stores this under UPDATE_TYPE_NGHBP.
                serverModTimeP = con.getLastModified();

                InputStream httpStream = con.getInputStream();
                InputStreamReader pReader = new InputStreamReader(httpStream);
                BufferedReader bReader = new BufferedReader(pReader);

                // Now parse the RFC 4180 CSV file

                lNeighbourList = new ArrayList<KnubbiNghbItem>();
                CSVParser parser = CSVFormat.DEFAULT.parse(bReader);
                int count = 0;
                boolean isFirst = true;

                for (CSVRecord record : parser) {
                    // Neighbour rows need exactly eight fields; a mismatch aborts the parse as in
                    // the club feed.
                    if (record.size() != 8 || ! record.isConsistent())
                        throw new Exception("In den Daten von " + feed + " befindet sich ein Fehler. Bitte kontakt@verein.example informieren.");

                    String vnam = record.get(0);
                    // As with clubs, rows before the first "Verein" header row are ignored.
                    if (isFirst && vnam.equals("Verein")) {
                        isFirst = false;
                        continue;
                    } else if (!isFirst) {
                        // Only rows whose first value matches a loaded club are stored, which is
                        // why lClubNames must be filled first; unmatched rows are not counted, and
                        // repeated rows are not filtered here.
                        if (findClub(vnam)) {
                            KnubbiNghbItem nis = new KnubbiNghbItem(vnam,
                                                                    record.get(1),
                                                                    record.get(2),
                                                                    record.get(3),
                                                                    record.get(4),
                                                                    record.get(5),
                                                                    record.get(6),
                                                                    record.get(7));
                            lNeighbourList.add(nis);
                            count++;
                        } else {
                            ret = new KnubbiAsyncErg(-1, "Fehlender Verein: " + vnam, "refreshNeighbourList", 0);
                        }

                    }
                }
                bReader.close();
                pReader.close();
                httpStream.close();

                // Hat es trotzdem nicht geklappt?
                if (count == 0) {
                    // Also reached when every data row named a club missing from lClubNames.
                    status = "keine Vereinsdaten";
                    ret = new KnubbiAsyncErg(-1, status, "refreshNeighbourList", 0);
                } else {
                    ret = new KnubbiAsyncErg(0, null, "refreshNeighbourList", count);
                }
            } else if (resp == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Nothing new to save: only the check time is stamped, under the same
                // UPDATE_TYPE_NGHB key saveNeighbours uses, and recs 0 makes loadData skip saving.
                ret = new KnubbiAsyncErg(1, null, "refreshNeighbourList", 0);
                knubbiDB.open();
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_NGHB, lastUpdChecked);
                knubbiDB.close();
            } else {
                String message = con.getResponseMessage();
                if (message == null) message = "ohne/without Response Message";
                ret = new KnubbiAsyncErg(-resp, "HTTP Response: " + resp + "\n" + message, "refreshNeighbourList", 0);
            }
        } catch (MalformedURLException urle) {
            status = pd.appContext.getString(R.string.errconfurl) + urle.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch(CertPathValidatorException cpve) {
            status = pd.appContext.getString(R.string.errintcertpath) + cpve.getLocalizedMessage()+ pd.appContext.getString(R.string.trystoreddata);
        } catch(CertificateException cert) {
            status = pd.appContext.getString(R.string.errintcert) + cert.getLocalizedMessage()+ pd.appContext.getString(R.string.trystoreddata);
        } catch(NoSuchAlgorithmException authe) {
            status = pd.appContext.getString(R.string.errintsslalgo) + authe.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (IOException ioe) {
            status = pd.appContext.getString(R.string.errintconn) + ioe.getLocalizedMessage()  + pd.appContext.getString(R.string.trystoreddata);
        } catch (Exception ioe) {
            status = pd.appContext.getString(R.string.errintconn) + ioe.getLocalizedMessage()  + pd.appContext.getString(R.string.trystoreddata);
        } finally {
            if (con != null) con.disconnect();
            if (status != null) ret = new KnubbiAsyncErg(-1, status, "refreshNeighbourList", 0);
        }
        return ret;
    }

    /**
     * Methode zum Lesen der Passwortliste
     *
     * @param lastChange Zeitstempel des letzten Wissens für neueinlesen
     *
     */

    private KnubbiAsyncErg refreshPasswords(long lastChange, String realmAuth) throws Exception {
        String status = null;
        HttpsURLConnection con = null;
        KnubbiAsyncErg ret = null;

        // Taken before the request, like in refreshNeighbourList, and stored under UPDATE_TYPE_PW.
        lastUpdChecked = System.currentTimeMillis();

        try {
            String feed = pd.appContext.getString(R.string.knubbi_feedPW)
                    + "?" + pd.appContext.getString(R.string.app_name)
                    + "=" + pd.appContext.getString(R.string.app_version);

            URL cnf = new URL(feed);
            con = (HttpsURLConnection)cnf.openConnection();

            if (lastChange > 0) con.setIfModifiedSince(lastChange);
            if (realmAuth.length() > 0) {
                con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(realmAuth.getBytes(), Base64.NO_WRAP));
            }

            int resp = con.getResponseCode();

            if (resp == HttpURLConnection.HTTP_OK) {
                // This shares serverModTimeP with the neighbour feed; savePasswords reads it right
                // after this call, before any other fetch can change it.
                serverModTimeP = con.getLastModified();

                InputStream httpStream = con.getInputStream();
                InputStreamReader pReader = new InputStreamReader(httpStream);
                BufferedReader bReader = new BufferedReader(pReader);

                // Now parse the RFC 4180 CSV file

                lPasswords = new ArrayList<String[]>();
                CSVParser parser = CSVFormat.DEFAULT.parse(bReader);
                int count = 0;
                boolean isFirst = true;

                for (CSVRecord record : parser) {
                    // Password rows need exactly two fields, realm and password.
                    if (record.size() != 2 || ! record.isConsistent())
                        throw new Exception("In den Daten von " + feed + " befindet sich ein Fehler. Bitte kontakt@verein.example informieren.");

                    String realm = record.get(0);
                    // Rows before the first "Realm" header row are ignored, as in the other feeds.
                    if (isFirst && realm.equals("Realm")) {
                        isFirst = false;
                        continue;
                    } else if (!isFirst) {
                        // A realm listed twice keeps its first password.
                        if (!findRealm(realm)) {
                            String[] pws = new String[2];
                            pws[0] = realm;
                            pws[1] = record.get(1);
                            lPasswords.add(pws);
                            count++;
                        }
                    }
                }
                bReader.close();
                pReader.close();
                httpStream.close();

                // Hat es trotzdem nicht geklappt?
                if (count == 0) {
                    status = "keine Passwörter";
                    ret = new KnubbiAsyncErg(-1, status, "refreshPasswords", 0);
                } else {
                    ret = new KnubbiAsyncErg(0, null, "refreshPasswords", count);
                }
            } else if (resp == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Only the check time is stored; the existing passwords and their last-modified
                // time stay.
                ret = new KnubbiAsyncErg(1, null, "refreshPasswords", 0);
                knubbiDB.open();
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_PW, lastUpdChecked);
                knubbiDB.close();
            } else {
                String message = con.getResponseMessage();
                if (message == null) message = "ohne/without Response Message";
                ret = new KnubbiAsyncErg(-resp, "HTTP Response: " + resp + "\n" + message, "refreshPasswords", 0);
            }
        } catch (MalformedURLException urle) {
            status = pd.appContext.getString(R.string.errconfurl) + urle.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch(CertPathValidatorException cpve) {
            status = pd.appContext.getString(R.string.errintcertpath) + cpve.getLocalizedMessage()+ pd.appContext.getString(R.string.trystoreddata);
        } catch(CertificateException cert) {
            status = pd.appContext.getString(R.string.errintcert) + cert.getLocalizedMessage()+ pd.appContext.getString(R.string.trystoreddata);
        } catch(NoSuchAlgorithmException authe) {
            status = pd.appContext.getString(R.string.errintsslalgo) + authe.getLocalizedMessage() + pd.appContext.getString(R.string.trystoreddata);
        } catch (IOException ioe) {
            status = pd.appContext.getString(R.string.errintconn) + ioe.getLocalizedMessage()  + pd.appContext.getString(R.string.trystoreddata);
        } catch (Exception ioe) {
            status = pd.appContext.getString(R.string.errintconn) + ioe.getLocalizedMessage()  + pd.appContext.getString(R.string.trystoreddata);
        } finally {
            if (con != null) con.disconnect();
            if (status != null) ret = new KnubbiAsyncErg(-1, status, "refreshPasswords", 0);
        }
        return ret;
    }

    /**
     * Methode zum Laden der Vereinsliste aus der Datenbank
     */

    private KnubbiAsyncErg loadClubs () {
        KnubbiAsyncErg ret;

        // Reuses an existing list after clearing it, so getClubs always fills an empty list.
        if (lClubNames == null) {
            lClubNames = new ArrayList<String[]>();
        } else {
            lClubNames.clear();
        }

        try {
            knubbiDB.open();
            knubbiDB.getClubs(lClubNames);
            // Code 1 marks data read from the database; loadData then keeps If-Modified-Since for
            // the neighbour feed, and an empty table gives recs 0, which skips that feed.
            ret = new KnubbiAsyncErg(1, null, "loadClubs", lClubNames.size());
            knubbiDB.close();
        } catch(Exception ioe) {
            // The adapter is closed on failure too, and recs 0 stops loadData from fetching
            // neighbours.
            knubbiDB.close();
            ret = new KnubbiAsyncErg(-1, pd.appContext.getString(R.string.loaderror) + ioe.getLocalizedMessage() + pd.appContext.getString(R.string.errinstadv), "loadClubs", 0);
        }

        return ret;
    }

    /**
     * Methode zum Sichern der Vereinsliste
     */

    private KnubbiAsyncErg saveClubs () throws Exception {
        KnubbiAsyncErg ret;

        boolean sucess = true;
        int count = lClubNames.size();

        // Runs inside the transaction opened by saveNeighbours and does not open the adapter
        // itself; emptying the table first makes the list replace it, even after a 304 when the
        // same rows were just read back.
        knubbiDB.removeAllClubs();

        for (int i=0; i< count; i++) {
            String[] club = lClubNames.get(i);
            // The list index is passed as position, keeping feed order; a negative row id marks a
            // failed insert, the loop continues, and the result becomes -1 so the caller rolls
            // back.
            long rowid = knubbiDB.insertClub(i, club);
            if (rowid < 0 ) sucess = false;
        }

        if (sucess) {
            // Holds the new Last-Modified value, or after a 304 the previously stored one.
            knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_NGHB, serverModTimeV);
            ret = new KnubbiAsyncErg(0, null, "saveClubs", count);
        } else {
            String ss = pd.appContext.getString(R.string.errinsert) + pd.appContext.getString(R.string.nghbliste) + pd.appContext.getString(R.string.trystoreddata);
            ret = new KnubbiAsyncErg(-1, ss, "saveClubs", 0);
        }

        return ret;
    }

    /**
     * Methode zum Sichern der Nachbarchliste
     */

    private KnubbiAsyncErg saveNeighbours () throws Exception {
        KnubbiAsyncErg ret;

        boolean sucess = true;
        int count = lNeighbourList.size();

        // Opened here rather than in loadData, since the refresh steps closed it.
        knubbiDB.open();

        // A read-only database ends with code -1 before anything is changed.
        if (! knubbiDB.getWriteable()) {
            String ss = pd.appContext.getString(R.string.locmemerr) + pd.appContext.getString(R.string.trystoreddata) + pd.appContext.getString(R.string.resfreeadv);
            ret = new KnubbiAsyncErg(-1, ss, "saveNeighbours", 0);
            knubbiDB.close();
            return ret;
        }

        // Clubs and neighbours are replaced together between here and commit or rollback, so a
        // failed insert leaves the previous data in place.
        knubbiDB.startTransaction();

        knubbiDB.removeAllClubData();

        // A club failure is returned unchanged after the rollback below.
        ret = saveClubs();
        if (ret.getCode() == 0) {

            for (int i = 0; i < count; i++) {
                KnubbiNghbItem n = lNeighbourList.get(i);
                // The list index is passed as position, as in saveClubs.
                long rowid = knubbiDB.insertNeighbour(i, n);
                if (rowid < 0) sucess = false;
            }

            if (sucess) {
                knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_NGHBP, serverModTimeP);
                // The check time goes under UPDATE_TYPE_NGHB while the neighbour timestamp uses
                // UPDATE_TYPE_NGHBP, matching the key the 304 branch of refreshNeighbourList
                // stamps.
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_NGHB, lastUpdChecked);
                knubbiDB.commitTransaction();
                ret = new KnubbiAsyncErg(0, null, "saveNeighbours", count);
            } else {
                knubbiDB.rollbackTransaction();
                String ss = pd.appContext.getString(R.string.errinsert) + pd.appContext.getString(R.string.nghbliste) + pd.appContext.getString(R.string.trystoreddata);
                ret = new KnubbiAsyncErg(-1, ss, "saveNeighbours", 0);
            }
        } else {
            knubbiDB.rollbackTransaction();
        }
        knubbiDB.close();

        return ret;
    }

    /**
     * Methode zum Sichern der Passwortliste
     */

    private KnubbiAsyncErg savePasswords () throws Exception {
        KnubbiAsyncErg ret = null;

        boolean sucess = true;
        int count = lPasswords.size();

        knubbiDB.open();

        // A read-only database skips straight to the code -1 result, leaving the stored passwords
        // untouched.
        if (knubbiDB.getWriteable()) {

            knubbiDB.startTransaction();
            // Old realms are removed inside the transaction, so a rollback restores them.
            knubbiDB.removeAllPasswords();

            for (int i = 0; i < count; i++) {
                String[] pws = lPasswords.get(i);
                // A negative row id marks a failed insert; the remaining rows are still tried
                // before the rollback decision.
                long rowid = knubbiDB.insertPassword(pws[0], pws[1]);
                if (rowid < 0) sucess = false;
            }

            if (sucess) {
                // serverModTimeP was just set by refreshPasswords, so it holds the password feed's
                // Last-Modified.
                knubbiDB.setLastModified(KnubbiDBAdapter.UPDATE_TYPE_PW, serverModTimeP);
                knubbiDB.setLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_PW, lastUpdChecked);
                knubbiDB.commitTransaction();
                ret = new KnubbiAsyncErg(0, null, "savePasswords", count);
            } else {
                knubbiDB.rollbackTransaction();
                String ss = pd.appContext.getString(R.string.errinsert) + pd.appContext.getString(R.string.nghbliste) + pd.appContext.getString(R.string.trystoreddata);
                ret = new KnubbiAsyncErg(-1, ss, "savePasswords", 0);
            }
        } else {
            String ss = pd.appContext.getString(R.string.locmemerr) + pd.appContext.getString(R.string.trystoreddata) + pd.appContext.getString(R.string.resfreeadv);
            ret = new KnubbiAsyncErg(-1, ss, "savePasswords", 0);
        }

        // Closed on both the writable and read-only paths.
        knubbiDB.close();

        return ret;
    }
}
