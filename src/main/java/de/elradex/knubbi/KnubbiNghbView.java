/*
 * Shows one club's neighbour list in a ListView and a detail dialog with an optional picture for
 * the selected neighbour. The data and the club queries live in a KnubbiNghbListe, which this
 * class creates with itself as argument and to which it delegates; the class also implements both
 * callback interfaces. Call activateView first, because it binds the ListView to the adapter.
 * fillDetails then records the open dialog, and notifyNewBild later updates that dialog when a
 * picture result for the shown neighbour arrives. Errors from the list are not thrown on but shown
 * through the activity's error dialog.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiNghbView implements KnubbiTaskListener, KnubbiBildListener {

    /**
     * Holds the neighbour data for all clubs; activateView creates a new one if this is null.
     */
    public KnubbiNghbListe nghbList;
    /**
     * Owning activity, used for its application context, error dialogs and title/button updates.
     */
    private KnubbiNeighbours kn = null;
    private ListView nghbView;
    /**
     * Created only once, on the first activateView, over the list object returned by getListe();
     * later activations reuse it, so the list must change in place for rows to follow.
     */
    private KnubbiNghbItemAdapter aa = null;
    private PreferenceData pd = null;
    /**
     * One-based view number from activateView; the list gets nr - 1 as its club index, and
     * notifyFromTask passes this value back to setTitleAndButtons.
     */
    private int activeViewNr = 0;
    private boolean firstCall = true;

    /**
     * Dialog currently showing a neighbour, set by fillDetails or setDialogView; picture callbacks
     * do nothing while it is null.
     */
    private Dialog neighbourDialog = null;

    // Zielgröße des Bildes, wird im Konstruktor aus den Ressourcen gesetzt

    private float dstWidth = 180;
    /**
     * The constructor always replaces both 180 defaults with the resource dimensions, which
     * getDimension returns in pixels for the current display.
     */
    private float dstHeight = 180;

    /**
     * Formats the date of an older stored picture in fillDetails, for example a picture stored on
     * the 3rd of March 2021 shows as 03.03.2021.
     */
    private SimpleDateFormat sdfo = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public KnubbiNghbView(KnubbiNeighbours knubbiNeighboursActivity, PreferenceData pD) {
        kn = knubbiNeighboursActivity;
        pd = pD;
        nghbList = new KnubbiNghbListe(this, pd, this);
        dstWidth = pd.appContext.getResources().getDimension(R.dimen.pers_pic_width);
        dstHeight = pd.appContext.getResources().getDimension(R.dimen.pers_pic_height);
        sdfo.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Binds the given ListView and selects club nr - 1; only the firstCall parameter, not the
     * field of the same name, decides whether an update check starts.
     */
    public void activateView(ListView nachbarn, int nr, int wannSynch, boolean firstCall) {

        nghbView = nachbarn;
        activeViewNr = nr;

        // A fresh list is switched to the club, an existing one is re-activated for it; for nr = 2
        // both paths select club index 1.
        if (nghbList == null) {
            nghbList = new KnubbiNghbListe(this, pd, this);
            nghbList.switchClub(nr - 1);
        } else
            nghbList.activateListe(this, nr - 1);

        // A failure while building the adapter is shown to the user instead of being thrown.
        if (aa == null) {
            try {
                aa = new KnubbiNghbItemAdapter(kn.appContext, R.layout.nghbitem, nghbList.getListe());
            } catch (Exception e) {
                kn.showErrorDialog(e.getLocalizedMessage());
            }
        }
        nghbView.setAdapter(aa);
        nghbList.setUpdateFreq(wannSynch);
        if (firstCall)
            checkForUpdates();
    }

    /**
     * Redraws the rows after the list data changed in place.
     */
    public void notifyDataSetChanged() {
        aa.notifyDataSetChanged();
    }

    /**
     * Any exception from the update check ends in the error dialog, so activateView always returns
     * normally.
     */
    private void checkForUpdates() {
        try {
            nghbList.checkForUpdates();
        } catch (Exception e) {
            kn.showErrorDialog(e.getLocalizedMessage());
        }
    }

    public void setUpdateFreq(int wann) {
        nghbList.setUpdateFreq(wann);
    }

    public void setSelectedItem(int pos) {
        nghbList.setSelectedItem(pos);
    }

    public int getAnzClubs() {
        return nghbList.getNrClubs();
    }

    /**
     * Each club method below passes its argument unchanged to the list and returns the list's
     * result.
     */
    public String switchClub(int clubNr) {
        return nghbList.switchClub(clubNr);
    }

    public String getActClubName() {
        return nghbList.getActClubName();
    }

    public String getShortClubName(int clubNr) {
        return nghbList.getShortClubName(clubNr);
    }

    public String getLongClubName(int clubNr) {
        return nghbList.getLongClubName(clubNr);
    }

    public String getClubAddon(int clubNr) {
        return nghbList.getClubAddon(clubNr);
    }

    public String[] getShortClubNames() {
        return nghbList.getShortClubNames();
    }

    // Nachbarnliste neu laden und die Anzeige aktualisieren

    public void reloadNeighbourList(boolean reload) throws Exception {
        // The adapter is told about new data only when the reload returned normally; any exception
        // is shown in the error dialog.
        try {
            nghbList.reloadNeighbourListe(reload);
            aa.notifyDataSetChanged();
        } catch (Exception e) {
            kn.showErrorDialog(e.getLocalizedMessage());
        }
    }

    // handle callback from async task

    @Override
    public void notifyFromTask(KnubbiAsyncErg erg, boolean reloadNghbViewList, boolean clubListeGeaendert) {
        // Titel und Buttons setzen

        if (clubListeGeaendert)
            kn.setTitleAndButtons(activeViewNr, clubListeGeaendert);

        // Fehlermeldung anzeigen wenn in ExecTask eine aufgetreten ist

        if (erg.getCode() < 0) {
            // A negative code marks a failed task; in debug mode the failing function is appended,
            // so "No connection" becomes "No connection (refreshKnubbiOffzList)".
            String nachricht = erg.getMessage();
            if (pd.debugMode)
                nachricht += " (" + erg.getFunktion() + ')';
            kn.showErrorDialog(nachricht);
        }
        // Rows are redrawn only when the task reports that the displayed list changed.
        if (reloadNghbViewList)
            aa.notifyDataSetChanged();
    }

    // per "fillDetails" setzte Dialogview mit Callback übergeben - für Nachladefall der Person

    public void setDialogView(Dialog personDialog) {
        // Lets later picture callbacks find the dialog they must update.
        neighbourDialog = personDialog;
    }

    // handle callback from async bild task (catch all)

    @Override
    public void notifyNewBild(KnubbiAsyncErg erg, String mitgliederArt, String club, String rolle, String vname) {

        if (neighbourDialog != null) {
            // Concatenating with "" turns the CharSequence from getText into a String for the
            // prefix test below.
            String dialogName = "" + ((TextView) neighbourDialog.findViewById(R.id.nghbDetailsTextView)).getText();

            // Results for other member types, or for a neighbour other than the one whose details
            // text the dialog starts with, are ignored.
            if (!mitgliederArt.equals("Nachbar") || !dialogName.startsWith(vname))
                return; // ist nicht für den angezeigten Nachbarn

            // A non-negative code means the picture is now stored, so it is looked up again by
            // type, club, role and name.
            if (erg.getCode() >= 0)     // ok: daten da - anfordern
            {
                KnubbiBildItem bildByName = nghbList.findBild(mitgliederArt, club, rolle, vname);
                ImageView iv = (ImageView) neighbourDialog.findViewById(R.id.nghbDetailsImage);

                // Nothing found under that key falls back to the placeholder drawable.
                if (bildByName == null)
                    iv.setImageResource(R.drawable.peye80);
                else {
                    iv.setImageDrawable(bildByName.getScaledBild(pd.appContext, dstWidth, dstHeight));
                    TextView infoText = (TextView) neighbourDialog.findViewById(R.id.nghbDetailsImageInfo);
                    String infoHead = pd.appContext.getString(R.string.pictjustloaded);
                    if (pd.debugMode)
                        infoHead += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
                    infoText.setText(infoHead);
                }
            } else      // kein bild da
            {
                // On failure the user gets the error dialog and the picture info line switches to
                // the error text.
                String nachricht2 = erg.getMessage();
                if (pd.debugMode)
                    nachricht2 += " (" + erg.getFunktion() + ')';
                kn.showErrorDialog(nachricht2);
                ((TextView) neighbourDialog.findViewById(R.id.nghbDetailsImageInfo)).setText(pd.appContext.getString(R.string.pictwitherr));
            }
        }
    }

    /**
     * Fills the dialog for the list's selected neighbour; with a null titleText the dialog's own
     * title is used instead of that view.
     */
    public void fillDetails(Dialog neighbourDialog, TextView titleText) {
        this.neighbourDialog = neighbourDialog;

        // Without a selection the details fall back to the no-neighbour text and the title to
        // "???".
        String detailedText = nghbList.getSelectedText();
        if (detailedText == null)
            detailedText = pd.appContext.getString(R.string.txtnonghb);
        String title = nghbList.getSelectedTitle();
        if (title == null)
            title = "???";
        KnubbiBildItem bild = null;
        String infoHead = "";
        // Final because the click listener below reads it after this method has returned.
        final KnubbiNghbItem selectedNghb = nghbList.getSelectedNeighbour();

        if (selectedNghb != null) {
            bild = nghbList.getSelectedBild("Nachbar"); // existiert das Bild schon
            if (bild != null) { // es gibt Bild
                long picDate = bild.getDate();
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; a picture stored 30 hours ago fails this
                // test and gets the dated text plus the warning instead of the today text.
                if (picDate > System.currentTimeMillis() - (24 * 60 * 60 * 1000)) // ist das Bild Age < 24 Stunden?

                    infoHead += pd.appContext.getString(R.string.picttoday);    // heutiges bild

                else // älteres Bild
                    infoHead = pd.appContext.getString(R.string.pictatdate0) + sdfo.format(picDate) + pd.appContext.getString(R.string.pictatdate1)
                            + pd.appContext.getString(R.string.pictintwarn);
            } else if (selectedNghb.getBildURL().length() == 0) // kein url - gesetzt
                infoHead = infoHead + pd.appContext.getString(R.string.pictnourl);
            else    // es gibt noch kein Bild - d.h. aus dem Web holen
                infoHead = pd.appContext.getString(R.string.pictgetright) + pd.appContext.getString(R.string.pictintwarn);
        }

        // persoendliche daten in die Dialogbox

        if (titleText == null)
            neighbourDialog.setTitle(title);
        else
            titleText.setText(title);

        // The details text is set before the picture area because notifyNewBild later matches the
        // neighbour by this text's start.
        TextView details = neighbourDialog.findViewById(R.id.nghbDetailsTextView);
        details.setText(detailedText);

        // holen der ScrollView welche dann komplett versteckt wird falls es kein Bild gibt

        ScrollView sv = neighbourDialog.findViewById(R.id.knubbiNghbDetailScroll);

        // bild bereitstellen

        if (selectedNghb == null || selectedNghb.getBildURL().length() == 0) // kein Bild

            sv.setVisibility(View.GONE);    // ganze scrollview ist weg
        else {
            // The picture area appears only when the neighbour has a picture URL, even if no
            // picture is stored yet.
            sv.setVisibility(View.VISIBLE);
            ImageView iv = neighbourDialog.findViewById(R.id.nghbDetailsImage);
            TextView infoText = neighbourDialog.findViewById(R.id.nghbDetailsImageInfo);

            // Without a stored picture the placeholder shows and infoHead keeps the URL-based text
            // chosen above.
            if (bild == null)
                iv.setImageResource(R.drawable.peye80);
            else {
                iv.setImageDrawable(bild.getScaledBild(pd.appContext, dstWidth, dstHeight));
                if (pd.debugMode)
                    infoHead += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
            }
            infoText.setText(infoHead);

            // falls man das Bild anclickt

            iv.setOnClickListener(new View.OnClickListener() {
                // A tap requests the picture by club, role, name and URL; when the request returns
                // null, the hasBild flag decides between the placeholder and the already stored
                // picture.
                @Override
                public void onClick(View view) {
                    String detailedText;
                    try {
                        KnubbiBildItem nghbBild = nghbList.getNghbBild("Nachbar", selectedNghb.getClub(), selectedNghb.getRole(), selectedNghb.getVName(), selectedNghb.getBildURL());
                        if (nghbBild == null) {
                            if (!selectedNghb.hasBild()) // kein Bild verfügbar
                                ((ImageView) view).setImageResource(R.drawable.peye80);
                            else { // Bild ist verfügbar, daher aus der Liste holen und anwenden

                                // hasBild being true is taken to mean the selected picture is
                                // already stored in the list.
                                KnubbiBildItem bign = nghbList.getSelectedBild("Nachbar");
                                ((ImageView) view).setImageDrawable(bign.getScaledBild(pd.appContext, dstWidth, dstHeight));
                            }
                        } else

                            ((ImageView) view).setImageDrawable(nghbBild.getScaledBild(pd.appContext, dstWidth, dstHeight));

                        // letzte Detaillangtext neu setzen vor der Anforderung

                        nghbList.getSelectedTitle();
                        detailedText = nghbList.getSelectedText();
                        if (detailedText == null)
                            detailedText = pd.appContext.getString(R.string.txtnonghb);
                        // persoendliche daten in die Dialogbox

                        ((TextView) (KnubbiNghbView.this.neighbourDialog.findViewById(R.id.nghbDetailsTextView))).setText(detailedText);

                        // The field, not the fillDetails parameter, is read here, so a tap updates
                        // whichever dialog was set most recently; notifyNewBild replaces this
                        // loading text when a matching result arrives.
                        TextView infoText = (TextView) KnubbiNghbView.this.neighbourDialog.findViewById(R.id.nghbDetailsImageInfo);
                        String infoHead = "" + pd.appContext.getString(R.string.pictisloading);
                        if (pd.debugMode)
                            infoHead += "\ndstWidth: " + dstWidth + ", dstHeigth: " + dstHeight;
                        infoText.setText(infoHead);

                    } catch (Exception e) {
                        kn.showErrorDialog(e.getLocalizedMessage());
                    }
                }
            });
        }
    }
}
