/*
 * Shows the club member list that KnubbiMtglView binds into a ListView, and opens a detail dialog
 * when a row or the footer image is tapped. The options menu reloads or re-sorts the list, or
 * opens the gallery or the preferences screen. Every dialog goes through myShowDialog:
 * createDialog builds it from a layout, and prepareDialog fills its text. activeDialogNr records
 * the open dialog so that it can be reopened after the activity is recreated. Messages that arrive
 * while the activity is paused are held in pendingMessage until onResume, and the chosen sort
 * field is written to activity preferences in onStop.
 */
package de.elradex.knubbi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiMitglieder extends Activity {
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; they are
	 * separate from the dialog ids, so sharing the value 5 with FIN_DIALOG causes no clash.
	 */
	private static final int		SHOW_PREFERENCESWH	= 101;
	private static final int		SHOW_GALLERY		= 5;

	/**
	 * Dialog ids passed to myShowDialog and stored in activeDialogNr; NEXT_DIALOG has no case in
	 * createDialog, so it yields no dialog.
	 */
	public static final int			MESSAGE_DIALOG		= 1;
	public static final int			LASTUPD_DIALOG		= 2;
	public static final int			MTGLWEB_DIALOG		= 3;
	public static final int			MITGLIED_DIALOG		= 4;
	public static final int			FIN_DIALOG			= 5;
	public static final int			FEHLER_DIALOG		= 6;
	public static final int			NEXT_DIALOG			= 7;


	private static final int		DIRECTIONLEFT		= 0;
	private static final int		DIRECTIONRIGHT		= 1;
	private static final int		DEFAULT_VIEW = DIRECTIONRIGHT;

	/**
	 * True only when onCreate received a saved state; createDialog then refuses any dialog other
	 * than the restored one while that one is still marked active.
	 */
	private boolean					startedFromSIS		= false;
	public Context					appContext			= null;
	public Resources				res					= null;
	public Configuration			config				= null;
	private ActionBar				actionBar			= null;

	/**
	 * true: show footer image even when in landscape mode.
	 */
	private boolean					showFooterImageWhenLandscape = false;

	private KnubbiMtglView			mtglView			= null;
	public ListView					mtglListView		= null;
	private ImageView				mtglImageView		= null;

	/**
	 * Position of the tapped row, or -1 when nothing is selected; it is saved across recreation
	 * and reapplied in onStart.
	 */
	private int						selectedIndex		= -1;
	private Menu					optMenu				= null;
	/**
	 * Id of the dialog in use, or -1 for none; it is set when a dialog is built and prepared,
	 * cleared by the dismiss listener, and saved in the instance state.
	 */
	private int						activeDialogNr		= -1;
	/**
	 * Starts true so that any message raised before the first onResume is deferred instead of
	 * being shown on an inactive window.
	 */
	private boolean					paused				= true;
	/**
	 * Set once the preferences screen has returned, and later turned into the activity result by
	 * onBackPressed.
	 */
	private boolean					prefsCalled			= false;
	private String					message				= null;
	/**
	 * Holds only one deferred text; a second message while paused overwrites the first.
	 */
	private String					pendingMessage		= null;
	/**
	 * Last dialog shown, used by onStart so that a dialog still on screen is not opened twice.
	 */
	Dialog							mtglDialog			= null;

	private String					mtglSortValue;

	// Standard Preferences...
	private SharedPreferences		mPrefs				= null;

	private PreferenceData			pd					= null;

	/**
	 * Font scale in effect when the activity was created, compared after the preferences screen
	 * returns to detect a change.
	 */
	private float					selectedFontscaleFactor = 1.0f;

	// Create an anonymous implementation of OnClickListener
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Records the row, marks it in the list view, and opens the detail dialog, which mtglView
        // fills for that selection.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		selectedIndex = position;
    		mtglView.setSelected(position);
        	myShowDialog(MITGLIED_DIALOG);
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        res        = appContext.getResources();
        actionBar  = getActionBar();
        config     = res.getConfiguration();
    	setContentView(R.layout.mtgl);

    	// Adjust position and margins of the app icon:
        ImageView refImageView = (ImageView)findViewById(android.R.id.home);
        if(refImageView != null){
        	FrameLayout.LayoutParams refLayout = (FrameLayout.LayoutParams)(refImageView.getLayoutParams());
        	// getDimension returns pixels as a float; intValue truncates, so 4.7 becomes 4.
        	Float refParam = res.getDimension(R.dimen.text_padding_between);
            int dropMargins = refParam.intValue();
            // With a margin of 4 the icon gets 4 above and below and -16 on the left, pulling it
            // towards the edge.
            refLayout.topMargin = refLayout.bottomMargin = dropMargins;
            int leftDrop        = -4 * dropMargins;
            refLayout.leftMargin= leftDrop;
            refImageView.setLayoutParams(refLayout);
    		// Tapping the app icon opens the web info dialog instead of navigating up.
    		refImageView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	        	   	myShowDialog(MTGLWEB_DIALOG);
            	}
	        });
        }

        mtglListView= (ListView) findViewById(R.id.mtglListView);
       	// pd must be loaded before the font scale snapshot below, or the later comparison would
       	// start from stale values.
       	pd = PreferenceData.getInstance(appContext);

		// Load the user's preferences:
    	updateFromSharedPreferences(false);
    	selectedFontscaleFactor = pd.fontScaleFactor;
    	// Reads the sort field before mtglView is built, since the view receives it in its
    	// constructor; the default is "vorname".
    	updateFromPreferences();

    	mtglView = new KnubbiMtglView(this,pd,mtglSortValue);
        mtglImageView    = (ImageView) findViewById(R.id.mtglBild);
        showFooterImageWhenLandscape = res.getBoolean(R.bool.showFooterImageWhenLandscape);

        if(mtglImageView != null){
        	// In landscape the footer image is hidden unless the boolean resource allows it.
        	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && !showFooterImageWhenLandscape) {
        		mtglImageView.setVisibility(View.GONE);
        	}
    		mtglImageView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	        		myShowDialog(MITGLIED_DIALOG);
            	}
	        });        	
        }

        // Restores the row, dialog and message under the same keys that onSaveInstanceState
        // writes.
        if(savedInstanceState != null) {
    		selectedIndex = savedInstanceState.getInt("SELECTED_INDEX",-1);
    		activeDialogNr = savedInstanceState.getInt("ACTIVE_DIALOG_NR", -1);
    		message = savedInstanceState.getString("MESSAGE");
    		startedFromSIS = true;
        }else
        	startedFromSIS = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
		// Runs only when the activity handles configuration changes itself rather than being
		// recreated, so the image visibility must be adjusted by hand here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !showFooterImageWhenLandscape) {
        	if (mtglImageView != null) {
        		mtglImageView.setVisibility(View.GONE);
        	}
		}
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// If no image was found at creation, a lookup by the knubbenBild id is tried, and the
			// tap listener is attached to what it finds.
			if(mtglImageView == null){
	        	mtglImageView= (ImageView) findViewById(R.id.knubbenBild);
	        	if (mtglImageView != null) {
	        		mtglImageView.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			        		   myShowDialog(MITGLIED_DIALOG);
		            	}
			        });		        	
	        	}	
			}
			if (mtglImageView != null) {
				mtglImageView.setVisibility(View.VISIBLE);
			}
		}

		// Clears and re-inflates the kept menu so that its items follow the new configuration.
		if(this.optMenu != null){
			optMenu.clear();
			onCreateOptionsMenu(optMenu);
		}

			super.onConfigurationChanged(newConfig);

		// update the stored configuration
		this.config = newConfig;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The keys must match those read in onCreate.
    	outState.putInt("SELECTED_INDEX", selectedIndex);
    	outState.putInt("ACTIVE_DIALOG_NR", activeDialogNr);
        outState.putString("MESSAGE", message);
    }

	private void setMyTitle(String theTitle) {
	      actionBar.setTitle(theTitle);
	}

    @SuppressWarnings("deprecation")
	@Override
    public void onStart() {
    	super.onStart();

    	setMyTitle(getString(R.string.app_name));
		// Binds the member list to the ListView before it is made visible; the title ends as the
		// member list title.
		mtglView.activateKnubbiView(mtglListView);
		setMyTitle(getString(R.string.mtglliste));
		mtglListView.setVisibility(View.VISIBLE);	
		// The listener is attached only once, even though onStart runs on every return to the
		// activity.
		if(mtglListView.getOnItemClickListener() == null){
			mtglListView.setOnItemClickListener(itemClickListener);
		}

		if (selectedIndex >= 0) {
			mtglView.setSelected(selectedIndex);
		}
		// A dialog still showing since onStop is not opened a second time.
		if (activeDialogNr > 0 && (mtglDialog == null || !mtglDialog.isShowing())) {
			myShowDialog(activeDialogNr);
		}
    }

    @Override
    public void onStop() {
        // The sort field is persisted on every stop, so a sort change survives even if the
        // activity is destroyed afterwards.
        savePreferences();
        super.onStop();
    }

    /**
    * On paused
    */
   @Override
   protected void onPause() {
	   paused = true;
       super.onPause();
   }

   @Override
   protected void onResume() {
    	super.onResume();
    	paused = false;
    	// A message deferred while paused is shown now, with a prefix, through the message dialog,
    	// even if it came from showErrorDialog.
    	if (pendingMessage != null) {
    		showMessageDialog(getString(R.string.pending)+"\n" + pendingMessage);
    		pendingMessage = null;
    	}
    }

	@Override
    public void onBackPressed() {
    	// RESULT_FIRST_USER tells the caller that the preferences screen was visited; otherwise
    	// the result is RESULT_OK.
    	setResult(prefsCalled ? RESULT_FIRST_USER : RESULT_OK);
    	finish();
    }

	private void updateFromPreferences() {
		// Standard Preferences...
		mPrefs = getPreferences(Context.MODE_PRIVATE);
		// Get preference value.
    	mtglSortValue = mPrefs.getString("MTGL_SORT_VALUE", "vorname");
	}

	private void savePreferences() {
		if(mPrefs == null)
			mPrefs = getPreferences(Context.MODE_PRIVATE);
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("MTGL_SORT_VALUE",mtglSortValue);
		// commit writes synchronously before onStop continues.
		editor.commit();
	}

	private void setShowAsAction(MenuItem item){
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * Load user's preferences as new starting values
	 * @param fontScaleChangeNeedsRestart true: tell the user when the font scale changed
	 */
	private void updateFromSharedPreferences(boolean fontScaleChangeNeedsRestart) {
		// Reloads every preference into the shared PreferenceData instance.
		pd.getFromSharedPreferences(this);

		if(fontScaleChangeNeedsRestart) {
			try {
				// An exact float comparison; any changed scale makes the user see the notice that
				// the change applies at the next start.
				if(pd.fontScaleFactor != selectedFontscaleFactor){
					showMessageDialog(getString(R.string.atnextstart));
				}
			}catch(Exception mnfe) {
				showErrorDialog(getString(R.string.errloadsetting)+mnfe.getLocalizedMessage());
				// On failure the scale falls back to 1.0 after the error dialog.
				pd.fontScaleFactor = 1.0f;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case SHOW_GALLERY:
			// The gallery result is only logged to standard output.
			System.out.println("Result:"+resultCode+", Intent: "+data);
			break;
		case SHOW_PREFERENCESWH:
			// The true argument turns on the font scale check, and prefsCalled is set so that Back
			// reports RESULT_FIRST_USER.
			updateFromSharedPreferences(true);
			prefsCalled = true;
			break;
		}
	}

	// Create the menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mnuInflater = getMenuInflater();
		mnuInflater.inflate(R.menu.mtglmenu, menu);
		// Keeps the menu so that onConfigurationChanged can rebuild it.
		optMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	// Handle item selection
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.mtglmnu_lastupd:
				{				
					myShowDialog(LASTUPD_DIALOG);
					return(true);
				}
			case R.id.mtglmnu_update:
				try{
					// false asks for a normal reload and true for a forced one; any exception text
					// appears in the error dialog.
					mtglView.reloadKnubbiList(false);
				}catch(Exception ex){
					showErrorDialog(ex.getLocalizedMessage());
				}
				return(true);
			case R.id.mtglmnu_updateforce:
				try{
					mtglView.reloadKnubbiList(true);
				}catch(Exception ex){
					showErrorDialog(ex.getLocalizedMessage());
				}
				return(true);
			case R.id.mtglmnu_sorte:
				if (mtglView != null) {
    				try{
    					// The field is assigned before setOrderField, so the value saved in onStop
    					// is the new one even if the reorder throws.
    					mtglSortValue="eintritt";
						mtglView.setOrderField(mtglSortValue);
						mtglView.notifyDataSetChanged();
    				}
    				catch (Exception e) {
    					// die xml fehler
    					showErrorDialog(getString(R.string.loaderror));
    				}
    			}
				return(true);
			case R.id.mtglmnu_sortn:
				if (mtglView != null) {
    				try {
    					mtglSortValue="name";
						mtglView.setOrderField(mtglSortValue);
						mtglView.notifyDataSetChanged();
    				} catch (Exception e) {
    					// die xml fehler
						showErrorDialog(getString(R.string.loaderror));
    				}
    			}
				return(true);
			case R.id.mtglmnu_sortv:
				if (mtglView != null) {
    				try{
    					mtglSortValue="vorname";
						mtglView.setOrderField(mtglSortValue);
						mtglView.notifyDataSetChanged();
    				}
    				catch (Exception e) {
    					// die xml fehler
    					showErrorDialog(getString(R.string.loaderror));
    				}
    			}
				return(true);
			case R.id.mtglmnu_gal:
				{
					Intent intent= new Intent(this,GalerieGActivity.class);
					// Its result arrives in onActivityResult under SHOW_GALLERY.
					startActivityForResult(intent,SHOW_GALLERY);
					return(true);
				}
			case R.id.mtglmnu_prefs:
				{
					startActivityForResult(new Intent(this, PreferenceWithHeaders.class),SHOW_PREFERENCESWH);
					return(true);
				}
		}
		// Unhandled items return false so that the framework may process them.
		return(false);
	}


	/**
	 * Create a dialog to display the contents of a KNUBBI status list or dialog
	 * 
	 * @param dialogTitle
	 * @param dialogLayout
	 * @param titleView
	 * @param textView
	 * @param dialogNr
	 * @return
	 */
	private Dialog createMtglDialog(final String dialogTitle, final int dialogLayout, final int titleView, final int textView, final int dialogNr) {
		final View layout= LayoutInflater.from(KnubbiMitglieder.this).inflate(dialogLayout,null);
		final Dialog dialog= new Dialog(KnubbiMitglieder.this);
		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
			dialog.setCancelable(true);

		// The title view is optional, so layouts without it still work.
		TextView theTitle= (TextView)layout.findViewById(titleView);
		if (theTitle != null)
			theTitle.setText(dialogTitle);

		// The text view doubles as the close control; the dialog is stored in its tag so that the
		// listener can dismiss it, and mtglView first drops its reference to the dialog.
		TextView buttonText= (TextView) layout.findViewById(textView);
		if (buttonText != null) {
			buttonText.setTag(dialog);
			buttonText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mtglView != null) {
						mtglView.setDialogView(null);
					}

					Dialog myDialog= (Dialog) v.getTag();
					if (myDialog != null) {
						myDialog.dismiss();
					}
				}
			});
		}
		// Tell the activity manager what dialog is active
		activeDialogNr= dialogNr;
		return(dialog);
	}

	/**
	 * Create a dialog
	 * 
	 * @param dialogNr
	 * @return
	 */
	public Dialog createDialog(int dialogNr) {
		//NOTE: This is used with "startedFromSIS = true;", e.g. when a dialog should be shown after a rotation.
		if (startedFromSIS && ((activeDialogNr >= 0) && (activeDialogNr != dialogNr))){
			// For example, after a restore with activeDialogNr 4 (details), a request for 2
			// returns null here, while a request for 4 goes on to be built.
			return(null);
		}

		switch (dialogNr) {
			case LASTUPD_DIALOG:
				return(createMtglDialog(getString(R.string.titlelastupd), R.layout.knubbilastupd, R.id.knubbi_title_text, R.id.knubbiLastUpdView, dialogNr));
			case FEHLER_DIALOG:
			// Errors and messages share one layout and title; the web info dialog reuses the
			// last-update layout.
			case MESSAGE_DIALOG:
				return(createMtglDialog(getString(R.string.message), R.layout.knubbimess, R.id.knubbi_title_text, R.id.knubbiMessageView, dialogNr));
			case MTGLWEB_DIALOG:{
				return(createMtglDialog(getString(R.string.titleknubbiweb), R.layout.knubbilastupd, R.id.knubbi_title_text, R.id.knubbiLastUpdView, dialogNr));
			}
			case MITGLIED_DIALOG:
				return(createMtglDialog(getString(R.string.mtglliste), R.layout.knubbimtgldetails, R.id.knubbi_title_text, R.id.mtglDetailsTextView, dialogNr));
			case FIN_DIALOG:
				return(createMtglDialog(getString(R.string.question), R.layout.knubbiask, R.id.knubbi_title_text, R.id.knubbiAskView, dialogNr));
		}
		return(null);
	}

	private void prepareMtglDialog(final int dialogNr,final Dialog dialog,final int titleView,final int textView,final String message) {
		TextView theTitle= (TextView) dialog.findViewById(titleView);
		// Dismissing the dialog, whether by cancel, close tap or code, marks no dialog as active,
		// so onStart will not reopen it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if(activeDialogNr >= 0){
					activeDialogNr = -1;
				}
			}			
		});
		// A null message means a detail dialog whose content mtglView supplies; without mtglView a
		// notice is set and the dialog is dismissed at once.
		if (message == null) {
			if (mtglView == null) {
				// No member list available, so there are no details to show:
				final String spuriousStr= getString(R.string.spuriousdialog);
				TextView textViewT= (TextView) dialog.findViewById(textView);
				textViewT.setText(spuriousStr);
				dialog.dismiss();
			}
			else {
				// mtglView keeps the dialog so that it can update it, until the close tap clears
				// it.
				mtglView.setDialogView(dialog);
				mtglView.fillDetails(dialog,theTitle);
			}
		}
		else {
			TextView textViewT= (TextView) dialog.findViewById(textView);
			textViewT.setText(message);
		}
		// Set again because a dialog may be prepared without passing through createMtglDialog.
		activeDialogNr = dialogNr;
	}

	/**
	 * Handle the dialog depending on id number
	 * 
	 * @param dialogNr
	 * @param dialog
	 */
	public void prepareDialog(int dialogNr, Dialog dialog) {
		switch (dialogNr) {
			case FIN_DIALOG:{
				prepareMtglDialog(dialogNr, dialog,R.id.knubbi_title_text,R.id.knubbiAskView, getString(R.string.quitmessage));
	        	// Expects the knubbiask layout to contain knubbiOkButton; OK closes the whole
	        	// activity.
	        	Button okBt= (Button)dialog.findViewById(R.id.knubbiOkButton);
	        	okBt.setOnClickListener(new Button.OnClickListener(){
					@Override
					public void onClick(View v) {
					    KnubbiMitglieder.this.finish();
					}
	        	});
				break;
			}
			case LASTUPD_DIALOG:{
				// The time is formatted as day.month.year hour:minute in the device's default
				// zone.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getDefault());
				
				long lastChecked = mtglView.kml.getLastUpdChecked();
				long lastModified = mtglView.kml.getLastModified();
			
				// A timestamp of 0 or less means the list was never checked, so the fallback text
				// is shown instead of a time.
				String lastUpdInfoStr= lastChecked >0 ? getString(R.string.checked)+": " + sdf.format(lastChecked) : getString(R.string.nonigela);

				if(lastModified > 0)
					lastUpdInfoStr+= "\n"+getString(R.string.modified)+": " + sdf.format(lastModified);
								
				prepareMtglDialog(dialogNr,dialog,R.id.knubbi_title_text,R.id.knubbiLastUpdView, lastUpdInfoStr);
				break;
			}
			case MESSAGE_DIALOG:
				// If no message text is stored, a placeholder is shown instead.
				prepareMtglDialog(dialogNr, dialog,R.id.knubbi_title_text,R.id.knubbiMessageView, message!=null ? message : getString(R.string.messwomess));
				break;
			case FEHLER_DIALOG:
				prepareMtglDialog(dialogNr, dialog,R.id.knubbi_title_text,R.id.knubbiMessageView, message!=null ? message : getString(R.string.messwomess));
				break;
				
			case MTGLWEB_DIALOG:{
				// The info text is followed directly by the base address string, with no
				// separator.
				prepareMtglDialog(dialogNr, dialog,R.id.knubbi_title_text,R.id.knubbiLastUpdView, getString(R.string.knubbiinfo) + getString(R.string.knubbi_base));
				break;
			}
			case MITGLIED_DIALOG:
				// null makes prepareMtglDialog hand the dialog to mtglView to fill with the
				// selected member.
				prepareMtglDialog(dialogNr, dialog,R.id.knubbi_title_text,R.id.mtglDetailsTextView,null);
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the default key handling applies; the result is passed through unchanged.
		if(super.onKeyUp(keyCode, event))
			return(true);

		return(false);
	}

	@SuppressWarnings("deprecation")
	private void myShowDialog(final int dialogNr){
		// createDialog can return null, for example while another restored dialog is active, and
		// then nothing is shown.
		Dialog dialog= createDialog(dialogNr);
		if(dialog != null){
			prepareDialog(dialogNr, dialog);
			dialog.setOwnerActivity(this);
			// Touches outside the dialog do not close it, so only Back or the close control
			// dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			mtglDialog = dialog;
		}
	}

	/**
	 * Sets the dialog message and shows the dialog
	 * @param message the message to show
	 */
	public void showMessageDialog(String message){
		// While paused the text is deferred, and onResume shows it.
		if (paused) {
			pendingMessage = message;
			return;
		}
		// Stored in a field because prepareDialog reads it from there and it is saved in the
		// instance state.
		this.message = message;
		myShowDialog(MESSAGE_DIALOG);
	}

	/**
	 * Sets the error message and shows the error dialog
	 * @param errorMsg the error message to show
	 */
	public void showErrorDialog(String errorMsg){
		if (paused) {
			pendingMessage = errorMsg;
			return;
		}
		// Shares the message field, so an error replaces any earlier message text.
		this.message = errorMsg;
		myShowDialog(FEHLER_DIALOG);
	}
}
