/*
 * Keeps the club list and the neighbour entries of one current club in memory, filled from the
 * local database and refreshed through a background data service. A refresh starts the service by
 * intent, and the answer comes back as a broadcast to onReceive, which hands it to notifyFromTask
 * for list data or notifyNewBild for pictures. notifyFromTask reloads clubs and neighbours from
 * the database and reports to the task listener whether the neighbour list was reloaded and
 * whether the club list changed. Selection state (selectedNeighbour) feeds the title, text and
 * picture lookups used by the screen.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;

/**
 * List of clubs plus the neighbours of the current club. The update type passed to super is also
 * used for getLastUpdChecked, so the two must stay equal.
 */
public class KnubbiNghbListe extends KnubbiListe {
    /**
     * The task listener is replaced on each activateListe; the picture listener is set only in the
     * constructor and receives every notifyNewBild.
     */
    KnubbiTaskListener ktl = null;
    KnubbiBildListener kbl = null;

    // die Listen der Daten: clubNames mit Kurzname, Langname und Zusatz (clubNames.get(x)[0..2])
    private ArrayList<String []> clubNames = new ArrayList<String []>();
    /**
     * Club count taken when a refresh starts; notifyFromTask compares it with the count after
     * reloading to tell whether the club list changed.
     */
    private int oldClubListLength = 0;
    /**
     * Short name of the current club, which is the key passed to getNeighbours when the neighbour
     * list is loaded.
     */
    private String actClub = null;

    /**
     * This list object is returned by getListe and changed in place (cleared and refilled), so a
     * holder of the reference sees each reload.
     */
    private ArrayList<KnubbiNghbItem> neighbourList = new ArrayList<KnubbiNghbItem>();

    /**
     * Reset at the start of each checkForUpdates and set to whether that call started a load.
     */
    private boolean newLoad = false;

    /**
     * Requires getClubs to return at least one club, because the first entry is read right after
     * loading.
     */
    public KnubbiNghbListe(KnubbiTaskListener ktlx, PreferenceData pdx, KnubbiBildListener kblx) {
        super(ktlx, pdx, KnubbiDBAdapter.UPDATE_TYPE_NGHB);

        ktl = ktlx;
        kbl = kblx;

        knubbiDB.open();
        knubbiDB.getClubs(clubNames);
        knubbiDB.close();

        actClub = clubNames.get(0)[0];  // erster Club in der neu erstellten Gesamtliste
    }

    // Activity meldet sich ab und neu an
    public void activateListe(KnubbiTaskListener ktlx, int nextClub) {
        // The new listener must be set before super is activated, since super receives it as well.
        ktl = ktlx;

        super.activateKnubbiListe(ktl, KnubbiDBAdapter.UPDATE_TYPE_NGHB);

        knubbiDB.open();
        // Clubs are loaded only if the list is still empty; an existing list is kept as is.
        if (clubNames.isEmpty())
            knubbiDB.getClubs(clubNames);
        // nextClub must be a valid index; a null name or the placeholder "keiner" falls back to
        // the first club.
        actClub = clubNames.get(nextClub)[0];
        if ((actClub == null) || (actClub.equals("keiner")))
            actClub = clubNames.get(0)[0];
        // Cleared before loading so the neighbours of the previous club do not remain in the list.
        neighbourList.clear();
        knubbiDB.getNeighbours(neighbourList, actClub);
        knubbiDB.close();
    }


    /**
     * Registers for both response actions that onReceive handles.
     */
    private void registerReceivers() {
        super.registerReceivers("de.elradex.knubbi.getNghbResp", "de.elradex.knubbi.getBildResp");
    }

    /**
     * Empfänger für unterschiedliche Intent-Filter
     * de.elradex.knubbi.getNghbResp  --> Ergebnis beim getData
     * de.elradex.knubbi.getBildResp  --> Ergebnis beim getBild
     */
    @Override
    public void onReceive(Context c, Intent i) {
        // The result object is read for both actions; for any other action it is only passed on to
        // super.
        String action = i.getAction();
        KnubbiAsyncErg erg = (KnubbiAsyncErg) i.getParcelableExtra("de.elradex.knubbi.KnubbiAsyncErg");

        // asynchroner Call von getNghbData Task
        if (action.equals("de.elradex.knubbi.getNghbResp")) {
            // Neighbour data answer: reloads from the database and informs the task listener.
            notifyFromTask(erg);
        // asynchroner Call vom getBild Task
        } else if (action.equals("de.elradex.knubbi.getBildResp")) {
            // Picture answer: the extras echo the request fields that getNghbBild put into the
            // service intent.
            notifyNewBild(erg, i.getStringExtra("de.elradex.knubbi.TYPE"), i.getStringExtra("de.elradex.knubbi.CLUB"), i.getStringExtra("de.elradex.knubbi.ROLE"), i.getStringExtra("de.elradex.knubbi.NAME"));
        }
        // super.onReceive runs after the local handling, whatever the action.
        super.onReceive(c, i);
    }


    /**
     * Can differ from the club shown after switchClub, which does not update actClub.
     */
    public String getActClubName() { return actClub; }
    /**
     * With an empty club list a fixed text is returned; otherwise nr must be in range.
     */
    public String getShortClubName(int nr) {
        if (clubNames.size() > 0)
            return clubNames.get(nr)[0];
        else
            return "keine Nachbarn";
    }
    /**
     * Same pattern as getShortClubName, using the long name at index 1.
     */
    public String getLongClubName(int nr) {
        if (clubNames.size() > 0)
            return clubNames.get(nr)[1];
        else
            return "keine Nachbarn";
    }
    /**
     * Same pattern, using the addon at index 2.
     */
    public String getClubAddon(int nr) {
        if (clubNames.size() > 0)
            return clubNames.get(nr)[2];
        else
            return "keine Nachbarn";
    }
    /**
     * Builds a new array on each call, in club list order, e.g. for a selection control.
     */
    public String[] getShortClubNames()  {
        String[] shortNames = new String[clubNames.size()];
        for (int i=0; i<clubNames.size(); i++)
            shortNames[i] = clubNames.get(i)[0];
        return shortNames;
    }

    // lädt die Nachbarn des Clubs an Position clubPos und liefert den Club des ersten Eintrags
    public String switchClub(int clubPos) {
        // Without clubs there is nothing to load, and the text is returned in place of a club
        // name.
        if (clubNames.size() == 0)
            return "keine Nachbarn";

        // Loads the neighbours of clubNames[clubPos]; actClub stays unchanged.
        neighbourList.clear();
        knubbiDB.open();
        knubbiDB.getNeighbours(neighbourList, clubNames.get(clubPos)[0]);
        knubbiDB.close();

        // The return value is the club of the first loaded entry, or a text when no entry was
        // found.
        if (neighbourList.isEmpty())
            return "keine Personen zu Nachbarn";
        else
            return neighbourList.get(0).getClub();
    }

    // Zugriff auf die Liste, z.B. für Adapter der Oberfläche
    public ArrayList<KnubbiNghbItem> getListe() { return neighbourList; }
    /**
     * Direct changes to the list; they are overwritten by the next database load.
     */
    public void clearListe() { neighbourList.clear(); }
    public void addListe(KnubbiNghbItem mq) { neighbourList.add(mq); }
    public int getSize() { return neighbourList.size(); }
    /**
     * Number of clubs, not of neighbours.
     */
    public int getNrClubs() { return clubNames.size(); }

    // privates Member aus Liste
    public KnubbiNghbItem getNeighbour(int i) { return ((i < neighbourList.size()) ? neighbourList.get(i) : null); }

    /**
     * Set by setSelectedItem; null means no selection, and the getters below then return null.
     */
    public KnubbiNghbItem selectedNeighbour = null;
    public KnubbiNghbItem getSelectedNeighbour() { return selectedNeighbour; }
    /**
     * Besides returning the picture, this updates the selected neighbour's picture flag, so the
     * flag tracks the outcome of the last lookup.
     */
    public KnubbiBildItem getSelectedBild(String t) {
        KnubbiBildItem bsb =  null;
        if (selectedNeighbour != null) {
            bsb = findBild(t, selectedNeighbour.getClub(),
                    selectedNeighbour.getRole(), selectedNeighbour.getVName());
            // setzt das Bild-Flag passend dazu, ob ein Bild gefunden wurde
            if (bsb != null)
                selectedNeighbour.setBildFlag(true);
            else
                selectedNeighbour.setBildFlag(false);
        }
        return bsb;
    }

    /**
     * Looks only in the local database; any exception closes the database and yields null, the
     * same as no picture found.
     */
    public KnubbiBildItem findBild(String q_Typ, String q_Club, String q_Rolle, String q_Name) {
        KnubbiBildItem bild = null;

        // in lokaler DB nachschlagen
        try {
            // Closing is needed on both paths so the database is not left open after an error.
            knubbiDB.open();
            bild = knubbiDB.getBild(q_Typ, q_Club, q_Rolle, q_Name);
            knubbiDB.close();
        }
        catch (Exception e) {
            knubbiDB.close();
        }

        return bild;
    }

    /**
     * Example: current club "ABC" and role "Kassierer" give "ABC: Kassierer".
     */
    public String getSelectedTitle() {  // für die Titelzeile
        if (selectedNeighbour != null) {
            return getActClubName() + ": " + selectedNeighbour.getRole();
        }
        else
            return null;
    }
    /**
     * Starts with the name and appends each non-empty field on its own line, so empty address or
     * phone values leave no blank lines.
     */
    public String getSelectedText() {  // Name, Rolle, Adresse, Telefon und Zusatz, zeilenweise
        String text = null;

        if (selectedNeighbour != null) {
            text = selectedNeighbour.getVName();

            // An empty or null long role falls back to the short role.
            String longRole = selectedNeighbour.getLongRole();
            if ((longRole == null) || (longRole.length() == 0))
                longRole = selectedNeighbour.getRole();
            if (longRole.length() > 0)
                text = text + "\n" + longRole;

            // Address, phone and addon are used without a null check, so their getters must not
            // return null.
            String adress = selectedNeighbour.getAdress();
            if (adress.length() > 0)
                text = text + "\n" + adress;

            String telefon = selectedNeighbour.getTelefon();
            if (telefon.length() > 0)
                text = text + "\n" + telefon;

            String addon = selectedNeighbour.getAddon();
            if (addon.length() > 0)
                text = text + "\n" + selectedNeighbour.getAddon();
        }

        return text;
    }
    /**
     * An index past the end clears the selection rather than throwing.
     */
    public void setSelectedItem(int selPos) {
        if (selPos < neighbourList.size())
            selectedNeighbour = neighbourList.get(selPos);
        else
            selectedNeighbour = null;
    }


    /**
     * Decides by updateFreq whether to start a refresh: 0 always, 9998 only on WLAN after a
     * period, other values below 9998 after that many days; larger values start nothing.
     */
    public void checkForUpdates() throws Exception {
        // getActiveNetworkInfo returns null when there is no active network.
        ConnectivityManager cm = (ConnectivityManager)pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        newLoad = false;

        // freq == 0: immer neu laden
        if (updateFreq == 0) {
            // With updateFreq 0, refreshNeighbourListe shows the no-network toast itself when
            // there is no connection.
            newLoad = refreshNeighbourListe(networkInfo, false);
        }

        // 9998: nur über WLAN laden, ohne Netz gespeicherte Daten nutzen
        else if (updateFreq == 9998) {
            // Without a network the stored data is loaded and the exception then reports that
            // stored data is in use.
            if (networkInfo == null) {
                loadNeighbours();
                throw new Exception(pd.appContext.getString(R.string.errnonet) + pd.appContext.getString(R.string.trystoreddata));
            }
            // On a non-WLAN network nothing is loaded and newLoad stays false.
            if (networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {

                // Never checked before (0 or less) means load at once.
                if (lastUpdChecked <= 0)
                    newLoad = refreshNeighbourListe(networkInfo, false);
                else {
                    // Integer division: 9998 / 1999 = 5, so the cutoff is now minus 5 * 86,400,000
                    // = 432,000,000 ms, i.e. reload when the last check is older than five days.
                    long oldQ = (System.currentTimeMillis() - (long)(((updateFreq / 1999) * 24 * 60 * 60 * 1000)));
                    if (lastUpdChecked < oldQ)
                        newLoad = refreshNeighbourListe(networkInfo, false);
                }
            }
        }

        // sonst: neu laden, wenn noch nie geprüft oder updateFreq Tage vergangen sind
        else if (updateFreq < 9998) {
            // Example: updateFreq 7 gives 604,800,000 ms, so a check older than seven days, or
            // none at all, triggers the load.
            if ( (lastUpdChecked <= 0) || (lastUpdChecked < (System.currentTimeMillis() - (long)(((updateFreq * 24 * 60 * 60 * 1000)))) ) ) {
                newLoad = refreshNeighbourListe(networkInfo, false);
            }
        }
    }

    /**
     * Manual reload that skips the frequency rules and passes forceLoad on to the service.
     */
    public boolean reloadNeighbourListe(boolean forceLoad) throws Exception {
        ConnectivityManager cm = (ConnectivityManager)pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return refreshNeighbourListe(networkInfo, forceLoad);
    }


    // startet bei bestehender Netzverbindung den Datendienst zum Laden der Nachbarliste;
    // das Ergebnis kommt asynchron über onReceive zurück
    private boolean refreshNeighbourListe(NetworkInfo networkInfo, boolean forceLoad) throws Exception {
        // Recorded before the service starts so notifyFromTask can compare club counts afterwards.
        oldClubListLength = clubNames.size();
        boolean dataload = false;
        String infoString = pd.appContext.getString(R.string.toaststart)+pd.appContext.getString(R.string.nghbliste);
        if (networkInfo != null && networkInfo.isConnected()) {
            dataload = true;

            // Receivers are registered on first use so the asynchronous answer can reach
            // onReceive.
            if (!receiverOk) registerReceivers();

            Intent dataIntent = new Intent(pd.appContext, KnubbiDataService.class);
            dataIntent.setAction("de.elradex.knubbi.getNghbData");
            dataIntent.putExtra("de.elradex.knubbi.FORCE", forceLoad);
            // The call returns at once; true means only that the service was started, not that
            // data arrived.
            pd.appContext.startService(dataIntent);
        } else {
            dataload = false;
            infoString =   pd.appContext.getString(R.string.toastready0)
                    + pd.appContext.getString(R.string.nghbliste)
                    + pd.appContext.getString(R.string.toasterror)
                    + pd.appContext.getString(R.string.toastnonet);
        }
        // A toast is shown in both cases: a start notice, or the no-network error.
        super.showKnubbiToast(infoString, true);

        return dataload;
    }

    /**
     * Builds the result toast, reloads from the database according to the result code, then
     * reports to the task listener.
     */
    public void notifyFromTask(KnubbiAsyncErg result) {
        int errCode = result.getCode();
        String toastInfoString = pd.appContext.getString(R.string.toastready0)
                + pd.appContext.getString(R.string.nghbliste);
        // A non-negative code reports the record count; a negative one reports an error, plus the
        // failing function in debug mode.
        if (errCode >= 0) {
            toastInfoString += (pd.appContext.getString(R.string.toastready1)
                    + result.getRecs()
                    + pd.appContext.getString(R.string.toastready2));
        } else {
            toastInfoString += (pd.appContext.getString(R.string.toasterror));
            if (pd.debugMode)
                toastInfoString += (" (" + result.getFunktion() +")");
        }
        super.showKnubbiToast(toastInfoString, true);

        boolean neighbourListe = false;
        boolean clubListeGeaendert = false;

        // Only codes 1 and 0 touch the database; any other code leaves both lists as they are and
        // reports no reload.
        try {
            // Code 1: nur lastUpdChecked neu setzen
            if (errCode == 1) {
                knubbiDB.open();
                // Code 1 refreshes the last-check time without reloading lists.
                lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_NGHB);
                knubbiDB.close();
                clubListeGeaendert = false;
            } else if (errCode == 0) {
                // Code 0: Clubs und Nachbarn neu aus der DB laden
                loadClubs();

                // No valid current club: take the first one and count that as a club list change.
                if ((actClub == null) || (actClub.equals("keiner"))) {
                    actClub = clubNames.get(0)[0];
                    clubListeGeaendert = true;
                } else {
                    // nachschauen, ob actClub noch da ist, sonst ersten Club nehmen
                    boolean istNoch = false;
                    // Linear search by short name; if the current club was removed, the first club
                    // is taken.
                    for (int cS = 0; cS < clubNames.size(); cS++) {
                        if (actClub.equals(clubNames.get(cS)[0]))
                            istNoch = true;
                    }
                    if (!istNoch)
                        actClub = clubNames.get(0)[0];
                    clubListeGeaendert = false;
                }

                // Neighbours are loaded only after actClub is settled, so they match the chosen
                // club.
                loadNeighbours();
                neighbourListe = true;
            }

        } catch (Exception e) {
            // Any exception, including an empty club list after reload, turns the result into an
            // error code -1, keeping an earlier message if the result was already an error.
            if (result.getCode()  >= 0)
                result = new KnubbiAsyncErg(-1, "KnubbiNghbListe:notifyFromTask", 0, e);
            else
                result = new KnubbiAsyncErg(-1, result.getMessage(), "KnubbiNghbListe:notifyFromTask", 0, e);
        }

        // A different club count marks the club list as changed even when the code above did not.
        if (oldClubListLength != clubNames.size()) {
            clubListeGeaendert = true;
        }

        // meldet Ergebnis, ob Nachbarliste neu geladen wurde und ob sich die Clubliste geändert hat
        ktl.notifyFromTask(result, neighbourListe, clubListeGeaendert);
    }

    // laedt Clubs und setzt clubNames neu
    private void loadClubs() throws Exception {
        // Cleared first, so a failed load leaves the list empty rather than mixed.
        clubNames.clear();
        try {
            knubbiDB.open();
            knubbiDB.getClubs(clubNames);
        } catch (Exception e) {
            // On failure the database is closed and the error is rethrown with a readable message.
            knubbiDB.close();
            throw new Exception(pd.appContext.getString(R.string.loaderror)+e.getLocalizedMessage()+pd.appContext.getString(R.string.errinstadv));
        }
        // The last-check time is read while the database is still open.
        lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_NGHB);
        knubbiDB.close();
    }

    // laedt Neighbours und setzt neighbourList neu
    private void loadNeighbours() throws Exception {
        // Cleared first, so a failed load leaves no stale neighbours.
        neighbourList.clear();
        try {
            knubbiDB.open();
            knubbiDB.getNeighbours(neighbourList, actClub);
        } catch (Exception e) {
            knubbiDB.close();
            throw new Exception(pd.appContext.getString(R.string.loaderror)+e.getLocalizedMessage()+pd.appContext.getString(R.string.errinstadv));
        }
        // Same pattern as loadClubs, keeping lastUpdChecked current.
        lastUpdChecked = knubbiDB.getLastUpdChecked(KnubbiDBAdapter.UPDATE_TYPE_NGHB);
        knubbiDB.close();
    }


    /**
     * Always returns null; the picture arrives later through onReceive and notifyNewBild, which
     * forwards it to the picture listener.
     */
    public KnubbiBildItem getNghbBild(String q_Typ, String q_Club, String q_Rolle, String q_Name, String q_Bild) throws Exception {
        // Bild über den Datendienst nachladen
        ConnectivityManager cm = (ConnectivityManager)pd.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        String infoString = pd.appContext.getString(R.string.toaststartpict)+pd.appContext.getString(R.string.nghbpict);
        // Without a connection no service is started and only the error toast is shown.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (!receiverOk) registerReceivers();

            Intent dataIntent = new Intent(pd.appContext, KnubbiDataService.class);
            // The feed address comes from a string resource, and the request fields are sent as
            // extras.
            dataIntent.setData(Uri.parse(pd.appContext.getString(R.string.knubbi_feedpics)));
            dataIntent.setAction("de.elradex.knubbi.getBildData");
            dataIntent.putExtra("de.elradex.knubbi.TYPE", q_Typ);
            dataIntent.putExtra("de.elradex.knubbi.CLUB", q_Club);
            dataIntent.putExtra("de.elradex.knubbi.ROLE", q_Rolle);
            dataIntent.putExtra("de.elradex.knubbi.NAME", q_Name);
            dataIntent.putExtra("de.elradex.knubbi.BILD", q_Bild);
            pd.appContext.startService(dataIntent);
            // Ergebnis kommt asynchron über onReceive und notifyNewBild zurück
        } else {
            infoString =   pd.appContext.getString(R.string.toastreadypict0)
                    + pd.appContext.getString(R.string.nghbpict)
                    + pd.appContext.getString(R.string.toasterror)
                    + pd.appContext.getString(R.string.toastnonet);
        }
        super.showKnubbiToast(infoString, false);

        return null;
    }

    /**
     * Builds the toast for a picture answer and always passes the result on to the picture
     * listener, success or not.
     */
    public void notifyNewBild(KnubbiAsyncErg erg, String typ, String club, String rolle, String name) {
        int errCode = erg.getCode();
        String toastInfoString = pd.appContext.getString(R.string.toastreadypict0)
                + pd.appContext.getString(R.string.nghbpict);
        if (errCode >= 0) {
            toastInfoString += (pd.appContext.getString(R.string.toastready1));
        }
        else
            toastInfoString += (pd.appContext.getString(R.string.toasterror));

        // Zero records adds a line saying no picture address was available.
        if (erg.getRecs() == 0) {
            toastInfoString += "\n" + pd.appContext.getString(R.string.pictnourl);
        }
        super.showKnubbiToast(toastInfoString, false);
        kbl.notifyNewBild(erg, typ, club, rolle, name);
    }

}
