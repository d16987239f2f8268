/*
 * Shows a grid of pictures stored in the local database, each paired with the Nachbar, Offizier or
 * Vorstand record that matches its type. getData builds imageItems and dataItems side by side, and
 * the grid adapter draws dataItems. Tapping a cell stores selectedIndex and opens a detail dialog
 * through myShowDialog, which calls createDialog and then prepareDialog before showing it. From
 * the detail dialog the user can delete the picture or request a reload; a reload that completes
 * later arrives in notifyNewBild, which rebuilds the data. Open-dialog state is kept in
 * activeDialogId and activeDialog, and messages raised while the activity is paused wait in
 * pendingMessage until onResume.
 */
package de.elradex.knubbi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class GalerieGActivity extends Activity implements KnubbiCallerInterface, KnubbiBildListener {

    /**
     * One grid entry: the picture item plus the record found for its type. getData sets at most
     * one of nghbItem, offzItem and vorstItem, and sets clubItem only for a "Nachbar" entry whose
     * record was found.
     */
    public static class DataHolder {
        KnubbiBildItem bildItem;
        KnubbiNghbItem nghbItem;
        KnubbiOffzItem offzItem;
        KnubbiVorstItem vorstItem;
        /**
         * Array returned by getClub; prepareGalDialog uses element 1 as the club name it displays.
         */
        String[] clubItem;
    }

    private Context appContext = null;

    private GridView gridView;
    private ImageView galImageView;
    private GalGridViewAdapter gridAdapter;

    private static final int DEFAULT_VIEW = 1;
    private SharedPreferences mPrefs;
    private Configuration config = null;
    private ImageView galDetailImage = null;
    /**
     * Read from a boolean resource; when false, the footer picture is hidden while the screen is
     * in landscape.
     */
    private boolean showFooterImageWhenLandscape = false;

    /**
     * Dialog ids passed to myShowDialog, createDialog and prepareDialog. createDialog returns null
     * for LASTUPD_DIALOG, so nothing is shown for it.
     */
    public static final int MESSAGE_DIALOG = 1;
    public static final int LASTUPD_DIALOG = 2;
    public static final int GALWEB_DIALOG = 3;
    public static final int FIN_DIALOG = 4;
    public static final int FEHLER_DIALOG = 5;
    public static final int GAL_DIALOG = 6;

    /**
     * Sort order from 0 to 3, set by the options menu and passed to getBilderWoPics. It defaults
     * to 3 and is persisted in onStop.
     */
    private int galSortValue;

    /**
     * When spezCode equals spezPassword, getData also requests inactive pictures.
     */
    private String spezPassword = null;
    private String spezCode = null;
    private String debugCode = null;
    private KnubbiDBAdapter knubbiDB = null;
    private KnubbiPasswd kpwd = null;

    /**
     * Parallel lists: index i in both refers to the same picture. Removals must hit both lists at
     * the same index to keep them aligned.
     */
    private ArrayList<KnubbiBildItem> imageItems = null;
    private ArrayList<DataHolder> dataItems = null;

    private int galDialogNr = 1;

    /**
     * -1 means no dialog is open. The dismiss listener set in prepareGalDialog resets it.
     */
    private int activeDialogId = -1;
    private Dialog activeDialog = null;

    /**
     * Grid position last tapped, or -1. It is kept across recreation through the saved instance
     * state.
     */
    private int selectedIndex = -1;
    /**
     * Pixel sizes from dimension resources, used to scale the picture shown in the detail dialog.
     */
    private float dstWidth;
    private float dstHeight;

    /**
     * True between onPause and onResume; it decides whether a message is shown now or deferred.
     */
    private boolean paused = false;
    /**
     * Text read by prepareDialog for the MESSAGE and FEHLER dialogs. When it is null, the
     * messwomess string is shown instead.
     */
    private String message = null;
    private String pendingMessage = null;
    private String pendingMessTitle = null;

    private PreferenceData pd = null;
    /**
     * Parallel arrays loaded from the At_keys and At_values resources on first use by
     * getBeiWithWort.
     */
    private ArrayAdapter<CharSequence> keysAdapter = null;
    private ArrayAdapter<CharSequence> valuesAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setContentView(R.layout.galerieg);

        appContext = getApplicationContext();

        config = getResources().getConfiguration();

        // getDimension converts the resource to pixels for the current display density.
        dstWidth = appContext.getResources().getDimension(R.dimen.pers_pic_width);
        dstHeight = appContext.getResources().getDimension(R.dimen.pers_pic_height);

        pd = PreferenceData.getInstance(appContext);

        // parse pd.spezDebug
        String tmpString = pd.spezDebug;
        // Only the first comma splits the string. "abc,def" gives spezCode "abc" and debugCode
        // "def"; with no comma the whole string becomes spezCode and debugCode stays null.
        int commaIdx = tmpString.indexOf(',');
        if (commaIdx < 0) {
            spezCode = tmpString;
        } else {
            spezCode = tmpString.substring(0, commaIdx);
            debugCode = tmpString.substring(commaIdx + 1);
        }

        // kpwd must exist before getSpezPasswd reads from it. A failed update check is reported
        // only in debug mode; otherwise onCreate carries on.
        kpwd = new KnubbiPasswd(this, pd);
        kpwd.setUpdateFreq(pd.updFreq);
        try {
            kpwd.checkForUpdates(pd.debugMode);
        } catch (Exception e) {
            if (pd.debugMode)
                showErrorDialog("passwd chk for updates: " + e.getLocalizedMessage());
        }

        // Must come before getData, which compares spezCode against this password to decide
        // whether inactive pictures are listed.
        spezPassword = getSpezPasswd();

        // galSortValue has to be loaded before getData, because the database query uses it as the
        // sort order.
        updateFromPreferences();

        // Fills dataItems before the adapter is created, so the adapter starts with the loaded
        // list.
        getData();

        gridView = (GridView) findViewById(R.id.galerieGridView);
        gridAdapter = new GalGridViewAdapter(this, R.layout.galitemg, dataItems);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(itemClickListener);

        galImageView = (ImageView) findViewById(R.id.galerieBild);

        showFooterImageWhenLandscape =
                appContext.getResources().getBoolean(R.bool.showFooterImageWhenLandscape);

        // Restores the tapped position and the last message after the activity is recreated.
        if (savedInstance != null) {
            selectedIndex = savedInstance.getInt("SELECTED_INDEX", -1);
            message = savedInstance.getString("MESSAGE");
        }

        // The footer picture may not exist in every layout, hence the null check. Tapping it opens
        // the GALWEB dialog.
        if (galImageView != null) {
            if (appContext.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    && !showFooterImageWhenLandscape) {
                galImageView.setVisibility(View.GONE);
            }
            galImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    myShowDialog(GALWEB_DIALOG, null);
                }
            });
        }
    }

    /**
     * Applies the same landscape rule as onCreate. In portrait, if no footer view was found
     * earlier, it looks up knubbenBild and wires the same tap handler.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                && !showFooterImageWhenLandscape) {
            if (galImageView != null) {
                galImageView.setVisibility(View.GONE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (galImageView == null) {
                galImageView = (ImageView) findViewById(R.id.knubbenBild);
                if (galImageView != null) {
                    galImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            myShowDialog(GALWEB_DIALOG, null);
                        }
                    });
                }
            }
            if (galImageView != null) {
                galImageView.setVisibility(View.VISIBLE);
            }
        }
        int oldOrientation = config.orientation;
        super.onConfigurationChanged(newConfig);
        config = newConfig;
        // An open detail dialog is closed on any configuration change; its dismiss listener then
        // clears activeDialogId and activeDialog.
        if (activeDialogId == GAL_DIALOG && activeDialog != null) {
            // close galDetail if open
            activeDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        savedInstance.putInt("SELECTED_INDEX", selectedIndex);
        savedInstance.putString("MESSAGE", message);
    }

    @Override
    public void onStop() {
        // Persists the sort order chosen in the menu, so the next start uses it.
        savePreferences();
        super.onStop();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A message raised while paused is shown here, prefixed by the pending string on its own
        // line. Each paused call overwrites the previous one, so only the latest message is shown.
        if (pendingMessage != null) {
            showMessageDialog(getString(R.string.pending) + "\n" + pendingMessage,
                    pendingMessTitle);
            pendingMessage = null;
            pendingMessTitle = null;
        }
    }

    private void updateFromPreferences() {
        mPrefs = getPreferences(MODE_PRIVATE);
        // Uses this activity's private preferences; the default 3 matches the mnu_sortn menu
        // choice.
        galSortValue = mPrefs.getInt("GAL_SORT_VALUE", 3);
    }

    private void savePreferences() {
        if (mPrefs == null) {
            mPrefs = getPreferences(MODE_PRIVATE);
        }
        // commit writes synchronously before onStop continues.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("GAL_SORT_VALUE", galSortValue);
        editor.commit();
    }

    private void getData() {
        // Fresh lists are built on every call, so updateData replaces the contents rather than
        // merging into them.
        imageItems = new ArrayList<KnubbiBildItem>();
        dataItems = new ArrayList<DataHolder>();
        boolean showInactive = spezCode.equals(spezPassword);

        knubbiDB = new KnubbiDBAdapter(pd);
        try {
            knubbiDB.open();
            // Fills imageItems in galSortValue order; the loop below then fetches each entry's
            // bitmap separately with getBild.
            knubbiDB.getBilderWoPics(imageItems, showInactive, galSortValue);

            int numberImages = imageItems.size();
            for (int i = 0; i < numberImages; i++) {
                KnubbiBildItem bildItem = imageItems.get(i);
                Bitmap bmp = knubbiDB.getBild(bildItem.getType(), bildItem.getClub(),
                        bildItem.getRole(), bildItem.getName()).getBitmap();
                bildItem.setBitmap(bmp);
                DataHolder dh = new DataHolder();
                dh.bildItem = bildItem;
                // The type string decides which record is looked up. An entry is marked inactive
                // when its record is missing or its role differs from the picture's; for "Nachbar"
                // a differing club also counts. Any other type is always inactive.
                if (bildItem.getType().equals("Nachbar")) {
                    KnubbiNghbItem nghbItem = knubbiDB.getNeighbour(
                            bildItem.getClub(), bildItem.getRole(), bildItem.getName());
                    dh.nghbItem = nghbItem;
                    dh.offzItem = null;
                    dh.vorstItem = null;
                    dh.clubItem = null;
                    if (nghbItem == null) {
                        bildItem.setActive(false);
                    } else {
                        // The club is looked up by the record's club, not the picture's, so the
                        // display name follows the record.
                        dh.clubItem = knubbiDB.getClub(nghbItem.getClub());
                        if (!bildItem.getRole().equals(nghbItem.getRole()) ||
                                !bildItem.getClub().equals(nghbItem.getClub())) {
                            bildItem.setActive(false);
                        }
                    }
                } else if (bildItem.getType().equals("Offizier")) {
                    KnubbiOffzItem offzItem = knubbiDB.getOffz(
                            bildItem.getRole(), bildItem.getName());
                    dh.nghbItem = null;
                    dh.offzItem = offzItem;
                    dh.vorstItem = null;
                    dh.clubItem = null;
                    if (offzItem == null) {
                        bildItem.setActive(false);
                    } else if (!bildItem.getRole().equals(offzItem.getRole())) {
                        bildItem.setActive(false);
                    }
                } else if (bildItem.getType().equals("Vorstand")) {
                    KnubbiVorstItem vorstItem = knubbiDB.getVorst(bildItem.getRole(),
                            bildItem.getName());
                    dh.nghbItem = null;
                    dh.offzItem = null;
                    dh.vorstItem = vorstItem;
                    dh.clubItem = null;
                    if (vorstItem == null) {
                        bildItem.setActive(false);
                    } else if (!bildItem.getRole().equals(vorstItem.getRole())) {
                        bildItem.setActive(false);
                    }
                } else {
                    dh.nghbItem = null;
                    dh.offzItem = null;
                    dh.vorstItem = null;
                    dh.clubItem = null;
                    bildItem.setActive(false);
                }
                dataItems.add(dh);
            }
        } catch (Exception e) {
            showErrorDialog("Error loading data for Gallery: " + e.getLocalizedMessage());
        } finally {
            // The database is closed in every case, including after an exception.
            knubbiDB.close();
        }
    }

    private void updateData() {
        // getData assigns a new list instance, so the adapter has to be handed it via newData;
        // selectedIndex now points into the new list.
        getData();
        gridAdapter.newData(dataItems);
    }

    private void deleteSelectedPic() {
        // An out-of-range index, including -1, makes this a no-op.
        if (selectedIndex >= 0 && selectedIndex < dataItems.size()) {
            KnubbiBildItem bildItem = dataItems.get(selectedIndex).bildItem;

            knubbiDB = new KnubbiDBAdapter(pd);
            try {
                knubbiDB.open();
                long ret = knubbiDB.delBild(bildItem.getType(), bildItem.getClub(),
                        bildItem.getRole(), bildItem.getName());
                // A negative return is treated as failure and both lists are left untouched.
                if (ret < 0) {
                    showErrorDialog("Error deleting data for Gallery: Return Code from DB: " + ret);
                } else {
                    // Removing from both lists at the same index keeps them parallel. The adapter
                    // holds dataItems, so notifying it redraws the grid without the entry.
                    dataItems.remove(selectedIndex);
                    imageItems.remove(selectedIndex);
                    gridAdapter.notifyDataSetChanged();
                    selectedIndex = -1;
                }
            } catch (Exception e) {
                showErrorDialog("Error loading data for Gallery: " + e.getLocalizedMessage());
            } finally {
                knubbiDB.close();
            }
        } // else we just ignore it
    }

    /**
     * Requests the picture from the Nachbar record's URL, passing this activity as the listener. A
     * non-null result is applied at once: its bitmap is copied into the entry, the grid is
     * refreshed and true is returned. A null result returns false.
     */
    private boolean loadNghbBild(DataHolder dh, ImageView di) throws Exception {
        boolean ret = false;
        KnubbiBildItem bildItem = dh.bildItem;
        KnubbiNghbItem nghbItem = dh.nghbItem;
        KnubbiNghbListe nl = new KnubbiNghbListe(null, pd, this);
        bildItem = nl.getNghbBild(bildItem.getType(), bildItem.getClub(),
                bildItem.getRole(), bildItem.getName(), nghbItem.getBildURL());
        if (bildItem != null) {
            dh.bildItem.setBitmap(bildItem.getBitmap());
            gridAdapter.notifyDataSetChanged();
            galDetailImage = di;
            ret = true;
        }
        return ret;
    }

    /**
     * Same flow as loadNghbBild, using the Offizier record's URL.
     */
    private boolean loadOffzBild(DataHolder dh, ImageView di) throws Exception {
        boolean ret = false;
        KnubbiBildItem bildItem = dh.bildItem;
        KnubbiOffzItem offzItem = dh.offzItem;
        KnubbiOffzListe ol = new KnubbiOffzListe(null, pd, this);
        bildItem = ol.getOffzBild(bildItem.getType(), bildItem.getClub(),
                bildItem.getRole(), bildItem.getName(), offzItem.getBildURL());
        if (bildItem != null) {
            dh.bildItem.setBitmap(bildItem.getBitmap());
            gridAdapter.notifyDataSetChanged();
            galDetailImage = di;
            ret = true;
        }
        return ret;
    }

    /**
     * Same flow as loadNghbBild, using the Vorstand record's URL.
     */
    private boolean loadVorstBild(DataHolder dh, ImageView di) throws Exception {
        boolean ret = false;
        KnubbiBildItem bildItem = dh.bildItem;
        KnubbiVorstItem vorstItem = dh.vorstItem;
        KnubbiVorstListe vl = new KnubbiVorstListe(null, pd, this);
        bildItem = vl.getVorstBild(bildItem.getType(), bildItem.getClub(),
                bildItem.getRole(), bildItem.getName(), vorstItem.getBildURL());
        if (bildItem != null) {
            dh.bildItem.setBitmap(bildItem.getBitmap());
            gridAdapter.notifyDataSetChanged();
            galDetailImage = di;
            ret = true;
        }
        return ret;
    }

    /**
     * The loader is chosen by whichever record is set. An entry with no record (record not found
     * or unknown type) is left alone, and so is an invalid index.
     */
    private void reloadSelectedPic(ImageView di) {
        if (selectedIndex >= 0 && selectedIndex < dataItems.size()) {
            DataHolder dh = dataItems.get(selectedIndex);
            boolean done = false;
            // get*Bild only starts the load and returns null, so notifyNewBild refreshes the detail.
            galDetailImage = di;
            try {
                if (dh.nghbItem != null) {
                    done = loadNghbBild(dh, di);
                } else if (dh.offzItem != null) {
                    done = loadOffzBild(dh, di);
                } else if (dh.vorstItem != null) {
                    done = loadVorstBild(dh, di);
                }
                // done is true only when the picture came back immediately.
                if (done) {
                    gridAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                showErrorDialog("Error loading data for Gallery: " + e.getLocalizedMessage());
            }
        }
    }

    private String getSpezPasswd() {
        return kpwd.getPassword("SpezialMenue");
    }

    /**
     * Builds the club phrase appended to the detail text. The default is " bei " plus the name; if
     * the name contains a key from At_keys, the value at the same index in At_values replaces
     * "bei". With value "am" and name "X", the result is " am X".
     */
    private String getBeiWithWort(String clubName) {
        String ret = " bei " + clubName;
        // Both arrays are read from resources once and then reused.
        if (keysAdapter == null) {
            keysAdapter = ArrayAdapter.createFromResource(
                    pd.appContext, R.array.At_keys, 0);
            valuesAdapter = ArrayAdapter.createFromResource(
                    pd.appContext, R.array.At_values, 0);
        }

        // The break makes the first matching key win, so the order of the resource arrays decides
        // between overlapping keys.
        for (int i = 0; i < keysAdapter.getCount(); i++) {
            CharSequence key = keysAdapter.getItem(i);
            if (clubName.contains(key)) {
                String value = String.valueOf(valuesAdapter.getItem(i));
                // A value starting with '.' means: drop the dot and lowercase the name's first
                // word. With value ".im" and name "Foo Bar", the result is " im foo Bar"; a name
                // without a blank is its first word.
                if (value.charAt(0) == '.') {
                    int pos = clubName.indexOf(" ");
                    if (pos < 0) pos = clubName.length();
                    String tmp = clubName.substring(0, pos);
                    tmp = tmp.toLowerCase();
                    tmp += clubName.substring(pos);
                    ret = " " + value.substring(1) + " " + tmp;
                } else {
                    ret = " " + value + " " + clubName;
                }
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.galmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);
        // Each sort item sets galSortValue and rebuilds the grid. Unhandled items return false.
        switch (item.getItemId()) {

            case R.id.mnu_sortt:
                galSortValue = 0;
                updateData();
                return true;

            case R.id.mnu_sortc:
                galSortValue = 1;
                updateData();
                return true;

            case R.id.mnu_sortr:
                galSortValue = 2;
                updateData();
                return true;

            case R.id.mnu_sortn:
                galSortValue = 3;
                updateData();
                return true;

            default:
                return false;
        }
    }

    /**
     * Builds a cancelable dialog without a title bar from layoutRes, fills the title view and
     * makes the textId view dismiss the dialog when tapped. It also records the dialog as the
     * active one.
     */
    private Dialog createGalDialog(String title, int layoutRes,
                                   int titleId, int textId, int dialogId) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(layoutRes, null);

        Dialog dlg = new Dialog(GalerieGActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(v);
        dlg.setCancelable(true);

        TextView tv = (TextView) v.findViewById(titleId);
        tv.setText(title);

        TextView butv = (TextView) v.findViewById(textId);
        // The dialog is stored as the view's tag so the click listener can reach it.
        butv.setTag(dlg);
        butv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialog tdlg = (Dialog) v.getTag();
                if (tdlg != null) {
                    tdlg.dismiss();
                }
            }
        });

        activeDialogId = dialogId;
        activeDialog = dlg;

        return dlg;
    }

    // General message dialog box
    public Dialog createDialog(int id, String title){
        // A null title falls back to a default string for MESSAGE and GAL. LASTUPD and unknown ids
        // return null. A new Dialog is built on every call.
        switch(id) {

            case MESSAGE_DIALOG:
                return createGalDialog(title == null ? getString(R.string.message) : title, R.layout.knubbimess,
                        R.id.knubbi_title_text, R.id.knubbiMessageView, id);

            case LASTUPD_DIALOG:
                return null;

            case GALWEB_DIALOG:
                return createGalDialog(getString(R.string.titleknubbiweb), R.layout.knubbilastupd,
                        R.id.knubbi_title_text, R.id.knubbiLastUpdView, id);

            case FIN_DIALOG:
                return createGalDialog(getString(R.string.question), R.layout.knubbiask,
                        R.id.knubbi_title_text, R.id.knubbiAskView, id);

            case FEHLER_DIALOG:
                return createGalDialog(getString(R.string.message), R.layout.knubbimess,
                        R.id.knubbi_title_text, R.id.knubbiMessageView, id);

            case GAL_DIALOG:
                return createGalDialog(title == null ? getString(R.string.question) : title,
                        R.layout.galdetail, R.id.nghb_title_text, R.id.galDetailText, id);

            default:
                return null;
        }
    }


    /**
     * Fills the text view with defMess, or, when defMess is null, builds the detail text and
     * picture from the selected entry. It also resets the active-dialog state when the dialog is
     * dismissed.
     */
    private void prepareGalDialog(int id, Dialog dialog,
                                  int titleId, int textId, int imageId, String defMess) {
        String message;

        TextView tv = (TextView) dialog.findViewById(titleId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dlg) {
                if (activeDialogId >= 0) {
                    activeDialogId = -1;
                    activeDialog = null;
                }
            }
        });

        // Only the GAL_DIALOG path passes null, and it relies on selectedIndex pointing at a valid
        // entry.
        if (defMess == null) {

            DataHolder dh = dataItems.get(selectedIndex);

            KnubbiBildItem bildItem = dh.bildItem;
            String club = bildItem.getClub();    // original club
            String clubName = club;              // default
            if (dh.clubItem != null)
                clubName = dh.clubItem[1];

            // The war or ist string is chosen by the entry's active flag, so the text reads as
            // past or present.
            String warOrIst = getString(R.string.war);
            if (bildItem.isActive())
                warOrIst = getString(R.string.ist);

            String role = bildItem.getRole();
            if (dh.nghbItem != null)
                role = dh.nghbItem.getLongRole();

            BitmapDrawable bd = bildItem.getScaledBild(appContext, dstWidth, dstHeight);
            ImageView iv = (ImageView) dialog.findViewById(imageId);
            iv.setImageDrawable(bd);
            // With name "N", an active entry, role "R" and club "C" matching no key, the text is
            // "N", the ist string, "R", and then " bei C".
            message = bildItem.getName() + " " + warOrIst
                    + " " + role + getBeiWithWort(clubName);

        } else {
            message = defMess;
        }

        TextView butv = (TextView) dialog.findViewById(textId);
        butv.setText(message);

        // The scroll area, when the layout has one, is always hidden here.
        ScrollView sv = (ScrollView) dialog.findViewById(R.id.knubbiNghbDetailScroll);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }
        // the following should have been set when creating the dialog, but
        // if screen orientation changes, creating will be done again
        activeDialogId = id;
        activeDialog = dialog;
    }

    // prepare Dialog anew before showing
    public void prepareDialog(int id, Dialog dialog) {
        // Each case hands prepareGalDialog the view ids of the layout chosen in createDialog; the
        // two must stay in step.
        switch(id) {

            case MESSAGE_DIALOG:
                // Falls back to messwomess when no message was set.
                String defMess = this.message;
                if (defMess == null)
                    defMess = getString(R.string.messwomess);
                prepareGalDialog(id, dialog, R.id.knubbi_title_text,
                        R.id.knubbiMessageView, -1, defMess);
                activeDialogId = MESSAGE_DIALOG;
                break;

            case LASTUPD_DIALOG:
                break;

            case GALWEB_DIALOG:
                prepareGalDialog(id, dialog, R.id.knubbi_title_text,
                        R.id.knubbiLastUpdView, -1,
                        getString(R.string.knubbiinfo) + getString(R.string.knubbi_base));
                activeDialogId = GALWEB_DIALOG;
                break;

            case FIN_DIALOG:
                prepareGalDialog(id, dialog, R.id.knubbi_title_text,
                        R.id.knubbiAskView, -1, getString(R.string.quitmessage));

                // The OK button ends the activity. Tapping the text view, wired in
                // createGalDialog, only closes the dialog.
                Button butv = (Button) dialog.findViewById(R.id.knubbiOkButton);
                butv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
                activeDialogId = FIN_DIALOG;
                break;

            case FEHLER_DIALOG:
                defMess = this.message;
                if (defMess == null)
                    defMess = getString(R.string.messwomess);
                prepareGalDialog(id, dialog, R.id.knubbi_title_text,
                        R.id.knubbiMessageView, -1, defMess);
                activeDialogId = FEHLER_DIALOG;
                break;

            case GAL_DIALOG:
                prepareGalDialog(id, dialog, R.id.knubbi_title_text,
                        R.id.galDetailText, R.id.galDetailImage, null);
                // Deletes the picture and then closes the dialog, whether or not the deletion
                // succeeded.
                Button tv = (Button) dialog.findViewById(R.id.galDetailDel);
                tv.setTag(dialog);
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteSelectedPic();
                        Dialog dlg = (Dialog) v.getTag();
                        if (dlg != null) {
                            dlg.dismiss();
                        }
                    }
                });
                // Keeps the dialog open so the reloaded picture can appear in its ImageView.
                tv = (Button) dialog.findViewById(R.id.galDetailUpd);
                tv.setTag(dialog);
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Dialog dlg = (Dialog) v.getTag();
                        ImageView iv = (ImageView) dlg.findViewById(R.id.galDetailImage);
                        reloadSelectedPic(iv);
                    }
                });
                tv = (Button) dialog.findViewById(R.id.galDetailLeave);
                tv.setTag(dialog);
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Dialog dlg = (Dialog) v.getTag();
                        if (dlg != null) {
                            dlg.dismiss();
                        }
                    }
                });
                activeDialogId = GAL_DIALOG;
                break;

            default:
                break;
        }
    }

    // Overrides KnubbiBildListener
    @Override
    public void notifyNewBild(KnubbiAsyncErg asyncErg, String type, String club,
                              String role, String name) {

        // When update of the gridView was successful:
        if (asyncErg.getRecs() >= 0) {
            // Update the item in the dataItems list and update the view
            updateData();

            // reload the detailImage, if necessary
            if (galDetailImage != null) {
                // Runs after updateData has rebuilt dataItems, so selectedIndex picks the entry at
                // the same position in the new list.
                DataHolder dh = dataItems.get(selectedIndex);
                KnubbiBildItem bildItem = dh.bildItem;
                BitmapDrawable bd = bildItem.getScaledBild(appContext, dstWidth, dstHeight);
                galDetailImage.setImageDrawable(bd);
                // Cleared so that later notifications leave the detail view alone.
                galDetailImage = null;
            }
        }

        // Checked separately from the record count, so both branches can run for one result. In
        // debug mode the function name is appended to the message.
        if (asyncErg.getCode() < 0) {
            String pendingText = asyncErg.getMessage();
            if (pd.debugMode) {
                pendingText += " (" + asyncErg.getFunktion() + ")";
            }
            showErrorDialog(pendingText);
        }
    }

    // Overrides KnubbiCallerInterface
    public Context getAppContext() {
        return appContext;
    }

    // Overrides KnubbiCallerInterface
    public boolean getLoadKeywords() {
        return pd.loadKeywords;
    }

    // Overrides KnubbiCallerInterface
    public int getUpdateFreq() {
        return pd.updFreq;
    }

    // Overrides KnubbiCallerInterface
    public boolean getDebugMode() {
        return pd.debugMode;
    }

    // Overrides KnubbiCallerInterface
    public void myShowDialog(int id, String title) {
        // Dialogs always go through create, then prepare, then show. The back key can still cancel
        // them, but a touch outside cannot.
        Dialog dlg = createDialog(id, title);
        if (dlg != null) {
            prepareDialog(id, dlg);
            dlg.setOwnerActivity(this);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    // Overrides KnubbiCallerInterface
    public void showMessageDialog(String mess, String title) {
        // While paused, the text and title are kept for onResume; otherwise message is set first,
        // because prepareDialog reads it.
        if (paused) {
            pendingMessage = mess;
            pendingMessTitle = title;
        } else {
            message = mess;
            myShowDialog(MESSAGE_DIALOG, title);
        }
    }

    // Overrides KnubbiCallerInterface
    public void showErrorDialog(String mess) {
        // While paused, only the text is stored; onResume later shows it in a message dialog
        // rather than the error dialog.
        if (paused) {
            pendingMessage = mess;
        } else {
            message = mess;
            myShowDialog(FEHLER_DIALOG, null);
        }
    }

    // Click listener for items in Gridview...

    final AdapterView.OnItemClickListener itemClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View v, int position, long rowid) {
            // selectedIndex must be set before the dialog opens, because prepareGalDialog reads
            // it. The title is built from the picture's club and role.
            selectedIndex = position;
            DataHolder dh = dataItems.get(selectedIndex);
            String title = dh.bildItem.getClub() + ": " + dh.bildItem.getRole();
            myShowDialog(GAL_DIALOG, title);
        }
    };
}
