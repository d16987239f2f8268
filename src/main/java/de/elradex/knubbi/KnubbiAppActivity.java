/*
 * Main screen of the app: shows one of four list views (view numbers 0 to 3) inside a ViewSwitcher
 * and opens dialogs for item details, messages, errors, last-update info and exit. The switcher
 * holds two ListViews, and prepareAndSwitchView loads the next view's content into the hidden one
 * before flipping to it. Left/right buttons and the D-pad cycle through the views with horizontal
 * slides, while menu items jump to a view with vertical slides. Every dialog goes through
 * myShowDialog, which calls createDialog and then prepareDialog; messages that arrive while the
 * activity is paused are held and shown in onResume. The active view, selection and open dialog
 * survive recreation through the saved bundle, and the active view and last shown release notes
 * also persist in the activity's own preferences.
 */
package de.elradex.knubbi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements KnubbiCallerInterface so the view and helper classes can call back for the context,
 * preference values and dialogs, which are answered from PreferenceData or routed into the dialog
 * machinery.
 */
public class KnubbiAppActivity extends Activity implements KnubbiCallerInterface {

	/**
	 * Set only when restored from a saved bundle; createDialog then refuses any dialog except the
	 * restored one while activeDialogNr is above 0.
	 */
	private boolean startedFromSIS = false;
	/**
	 * Release identifier of the notes last shown; checkRNotes compares it with the current file
	 * release to decide whether to show them again.
	 */
	private String releaseNotesShown = "";
	/**
	 * Dialog numbers 1 to 5 are fixed dialogs; 6 to 9 are the detail dialogs of the four views.
	 */
	private static final int MESSAGE_DIALOG = 1;
	private static final int LASTUPD_DIALOG = 2;
	private static final int KNUBBIWEB_DIALOG = 3;
	private static final int FIN_DIALOG = 4;
	private static final int FEHLER_DIALOG = 5;
	/**
	 * Equal to KNUBBI_TERM_DIALOG, so DIALOG_OFFSET plus a view number gives that view's detail
	 * dialog, e.g. SHOW_VIEWVORST (2) + 6 = 8 = KNUBBI_VORST_DIALOG.
	 */
	private static final int DIALOG_OFFSET = 6;
	private static final int KNUBBI_TERM_DIALOG = 6;
	private static final int KNUBBI_KUK_DIALOG = 7;
	private static final int KNUBBI_VORST_DIALOG = 8;
	private static final int KNUBBI_OFFZ_DIALOG = 9;
	private static final int DEFAULT_VIEW = 0;
	/**
	 * View numbers must stay 0 to ANZ_VIEWTYPES-1 because movePosition wraps them with a modulo
	 * and findMenuItem maps only these four.
	 */
	private static final int SHOW_VIEWTERMINE = 0;
	private static final int SHOW_VIEWKUNDK = 1;
	private static final int SHOW_VIEWVORST = 2;
	private static final int SHOW_VIEWOFFZ = 3;
	private static final int ANZ_VIEWTYPES = 4;
	/**
	 * Added directly to the view number in movePosition, so they must stay -1 and +1.
	 */
	private static final int DIRECTIONLEFT = -1;
	private static final int DIRECTIONRIGHT = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they are separate
	 * from the view numbers even where the values coincide.
	 */
	private static final int SHOW_PREFERENCESWH = 2;
	private static final int SHOW_NEIGHBOURS = 3;
	private static final int SHOW_MTGL = 6;
	private static final int SHOW_GALLERY = 5;
	private static final int SHOW_CALENDAR = 4;

	private KnubbiApp appl = null;
	private Context appContext = null;
	private Configuration cfg;
	private ActionBar actionBar = null;
	private String appTitle = "KnubbiApp";
	private String titlePart = "";
	private Menu optMenu = null;

	/**
	 * Points at whichever of the four view objects is active; each of those is created on first
	 * use in prepareAndSwitchView and reused afterwards.
	 */
	private KnubbiViewInterface kvi = null;
	private KnubbiTermView ktv = null;
	private KnubbiKuKView kkv = null;
	private KnubbiVorstView kvv = null;
	private KnubbiOffzView kov = null;
	private KnubbiPasswd kpwd = null;

	/**
	 * knubbiViewSwitcher flips between the two list views; knubbiButtonSwitcher flips between the
	 * navigation buttons (child 0) and the lyrics bar (child 1).
	 */
	private ViewSwitcher knubbiViewSwitcher, knubbiButtonSwitcher;
	private ListView[] knubbiListView;
	/**
	 * -1 means no item selected; onStart reapplies any non-negative value to the active view.
	 */
	private int selectedIndex = -1;
	private Button leftButton = null;
	private Button rightButton = null;
	private Button maennleButton = null;
	private TextView laufText = null;

	private SharedPreferences mPrefs = null;
	private int activeViewNr;
	/**
	 * -1 means no dialog open; a positive number is the dialog currently shown and is saved so
	 * onStart can reopen it.
	 */
	private int activeDialogNr;
	/**
	 * Always kept at DIALOG_OFFSET + activeViewNr, so a list tap opens the detail dialog matching
	 * the visible view.
	 */
	private int knubbiDialogNr;
	private Dialog activeDialog = null;
	/**
	 * Starts true so that messages raised during onCreate and onStart are queued and shown in
	 * onResume.
	 */
	private boolean paused = true;
	private Animation slscInFromRight, slscOutToLeft, slscInFromLeft,
			slscOutToRight, blslInFromTop, blslOutToBottom, blslInFromBottom, blslOutToTop;
	private boolean maennleVisible = false;
	/**
	 * Passed as first argument to tryStartMaennleLyrics: true for a normal click, false for a long
	 * click.
	 */
	private boolean knubbenlied = false;
	/**
	 * Holds the KnubbiLyricsPlayer state returned on start; stopMaennle resets it to NOT_STARTED.
	 */
	private int lyricsRunning = 0;
	private View mainView;
	/**
	 * Current background resource, advanced by switchBackground each time playback starts.
	 */
	private int bgdvResId;
	
	private boolean showFooterImageWhenLandscape = false;
	private ImageView knubbiImageView = null;

	private String spezPassword = null;
	private String debugPassword = null;
	/**
	 * spezCode and debugCode come from the spezDebug preference split at the comma and are
	 * compared with the passwords from KnubbiPasswd.
	 */
	private String spezCode = "";
	private String debugCode = "";
	/**
	 * message is consumed and cleared by prepareDialog; pendingMessage and pendingMessTitle hold
	 * at most one message until onResume.
	 */
	private String message = null;
	private String pendingMessage = null;
	private String pendingMessTitle = null;
	private KnubbiLyricsPlayer knubbiLyrics = null;
	private PreferenceData pd = null;
	private Resources res = null;
	private DisplayMetrics metrics = null;
	/**
	 * Font scale read at startup; a different value chosen later only takes effect on the next
	 * start.
	 */
	private float fontscaleFactor = 1.0f;

	/**
	 * A tap first records the selection in the active view, so the detail dialog filled through
	 * kvi.fillDetails shows that item.
	 */
	final OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View item,
				int position, long id) {
			setSelectedItem(position);
			myShowDialog(knubbiDialogNr, null);
		}
	};
	
	final OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			setSelectedItem(position);
			// Only the dates view on Ice Cream Sandwich or later opens the calendar; otherwise
			// false leaves the long press unconsumed.
			if(activeViewNr != SHOW_VIEWTERMINE || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return false;
			KnubbiTermItem kti = ktv.getSelected();
			return startKalender(kti);
		}
	};

	final OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// When the player's own completion handling returns false, playback ends and the list
			// and buttons are restored.
			if(!knubbiLyrics.onCompletion())	{
				stopMaennle( );
				knubbenlied = false;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appl = (KnubbiApp) getApplication();
		appContext = getApplicationContext();
		res = appContext.getResources();
		cfg = res.getConfiguration();

		// Display metrics are measured once here and handed to the application object for other
		// classes to use.
		metrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display dd = wm.getDefaultDisplay();
		dd.getMetrics(metrics);
		appl.setDisplayMetrics(metrics);

		// Loads shared preferences with init true, which also fixes the font scale for this run
		// and splits the special and debug codes.
		pd = PreferenceData.getInstance(appContext);
		updateFromSharedPreferences(true);

		actionBar = getActionBar();
		setContentView(R.layout.activity_knubbi_app);
		bgdvResId = R.drawable.knubbibackdrawable0;

		mainView = findViewById(R.id.mainView);

		// The action bar home icon gets vertical margins of one text padding and a left margin of
		// minus four paddings, e.g. a padding of 5 px gives top and bottom 5 and left -20; tapping
		// it opens the web info dialog.
		ImageView img = (ImageView) findViewById(android.R.id.home);
		if(img != null)	{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img.getLayoutParams();
			Float mfl = res.getDimension(R.dimen.text_padding_between);
			lp.topMargin = lp.bottomMargin = mfl.intValue();
			lp.leftMargin = (mfl.intValue()) * (-4);
			img.setLayoutParams(lp);
			img.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							myShowDialog(KNUBBIWEB_DIALOG,null);
						}
					}
				);
		}
		// Password lookups below depend on kpwd, so it must exist before getSpezPasswd and
		// getDebugPasswd are called.
		kpwd = new KnubbiPasswd(this, pd);
		kpwd.setUpdateFreq(pd.updFreq);
		try {
			kpwd.checkForUpdates(pd.debugMode);
		} catch (Exception e) {
			// Update check failures are reported only in debug mode; otherwise startup continues
			// silently.
			if(pd.debugMode)	{
				showErrorDialog("passwd chk for updates: " + e.getLocalizedMessage());
			}
		}
		spezPassword = getSpezPasswd();
		debugPassword = getDebugPasswd();
		// Debug mode is allowed only if the debug code from preferences matches the stored debug
		// password.
		if(debugCode == null || !debugCode.equals(debugPassword)) pd.debugModeAllowed = false;

		knubbiViewSwitcher = (ViewSwitcher) findViewById(R.id.knubbiViewSwitcher);
		// Index 0 and 1 are used as the switcher child index too, so the array order must match
		// the layout's child order.
		knubbiListView = new ListView[2];
		knubbiListView[0] = (ListView)knubbiViewSwitcher.findViewById(R.id.knubbenListView);
		knubbiListView[1] = (ListView)knubbiViewSwitcher.findViewById(R.id.knubbenPrepView);
		knubbiViewSwitcher.setAnimateFirstView(true);

		knubbiButtonSwitcher = (ViewSwitcher) findViewById(R.id.knubbiButtonSwitcher);
		knubbiImageView = (ImageView)findViewById(R.id.knubbenBild);
		showFooterImageWhenLandscape = res.getBoolean(R.bool.showFooterImageWhenLandscape);
		if(knubbiImageView != null)	{
			// In landscape the footer image is hidden unless the resource flag allows it;
			// onConfigurationChanged repeats this check on rotation.
			if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE && !showFooterImageWhenLandscape) {
				knubbiImageView.setVisibility(ImageView.GONE);
			}
			knubbiImageView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							myShowDialog(KNUBBIWEB_DIALOG,null);
						}
					}
			);
		}

		slscInFromLeft = AnimationUtils.loadAnimation(this, R.anim.slsc_in_from_left);
		slscOutToLeft = AnimationUtils.loadAnimation(this, R.anim.slsc_out_to_left);
		slscInFromRight = AnimationUtils.loadAnimation(this, R.anim.slsc_in_from_right);
		slscOutToRight = AnimationUtils.loadAnimation(this, R.anim.slsc_out_to_right);
		blslInFromTop = AnimationUtils.loadAnimation(this, R.anim.blsl_in_from_top);
		blslOutToTop = AnimationUtils.loadAnimation(this, R.anim.blsl_out_to_top);
		blslInFromBottom = AnimationUtils.loadAnimation(this, R.anim.blsl_in_from_bottom);
		blslOutToBottom = AnimationUtils.loadAnimation(this, R.anim.blsl_out_to_bottom);

		leftButton = (Button) knubbiButtonSwitcher.findViewById(R.id.knubbenLeft);
		rightButton = (Button) knubbiButtonSwitcher.findViewById(R.id.knubbenRight);
		maennleButton = (Button) knubbiButtonSwitcher.findViewById(R.id.knubbenMaennlein);
		LinearLayout laufleiste = (LinearLayout) knubbiButtonSwitcher.findViewById(R.id.knubbenLyricsLeiste);
		laufText = (TextView) laufleiste.findViewById(R.id.knubbiLaufText);
		knubbiLyrics = new KnubbiLyricsPlayer(this, pd.nrVerses, laufleiste);

		// A saved bundle takes precedence; only a fresh start reads the persisted view number from
		// the activity preferences.
		if(savedInstanceState != null)	{
			activeViewNr = savedInstanceState.getInt("ACTIVE_VIEW",DEFAULT_VIEW);
			selectedIndex = savedInstanceState.getInt("SELECTED_INDEX",-1);
			activeDialogNr = savedInstanceState.getInt("ACTIVE_DIALOG_NR",-1);
			message = savedInstanceState.getString("MESSAGE");
			releaseNotesShown = savedInstanceState.getString("RELEASE_NOTES_SHOWN");
			startedFromSIS = true;
		}
		else	{
			updateFromPreferences();
			// Guards against a negative stored view number by falling back to the default view and
			// its dialog.
			if(activeViewNr < 0)	{
				activeViewNr = DEFAULT_VIEW;
				knubbiDialogNr = DEFAULT_VIEW + DIALOG_OFFSET;
			}
			startedFromSIS = false;
		}
		// Showing child 1 first makes prepareAndSwitchView compute index 0, so the initial content
		// is loaded into list 0; lastViewNr -1 forces that setup, and optMenu is still null so the
		// menu is left alone.
		knubbiViewSwitcher.setDisplayedChild(1);
		prepareAndSwitchView(optMenu, -1, activeViewNr);
		leftButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						movePosition(DIRECTIONLEFT);
						setMyTitle();
					}
				}
		);
		rightButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						movePosition(DIRECTIONRIGHT);
						setMyTitle();
					}
				}
		);
		maennleButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// A click toggles playback with knubbenlied true; the long click below
						// toggles with it false and consumes the event.
						if(maennleVisible)	{
							stopMaennle( );
							knubbenlied = false;
						}
						else	{
							knubbenlied = true;
							startMaennle( );
						}
					}
				}
		);
		maennleButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if(maennleVisible)	{
							stopMaennle( );
							knubbenlied = false;
						}
						else	{
							knubbenlied = false;
							startMaennle( );
						}
						return true;
					}
				}
		);
		// Tapping the running lyrics text stops playback.
		laufText.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						stopMaennle( );
						knubbenlied = false;
					}
				}
		);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the footer image and options menu react to rotation here; the menu is cleared and
		// rebuilt so item visibility matches the active view and special code again.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !showFooterImageWhenLandscape) {
			if(knubbiImageView != null)	{
				knubbiImageView.setVisibility(ImageView.GONE);
			}
		}
		else	{
			if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)	{
				if(knubbiImageView == null)	{
					knubbiImageView = (ImageView)findViewById(R.id.knubbenBild);
					if(knubbiImageView != null)	{
						knubbiImageView.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										myShowDialog(KNUBBIWEB_DIALOG,null);
									}
								}
						);
					}
				}
				if(knubbiImageView != null)	{
					knubbiImageView.setVisibility(ImageView.VISIBLE);
				}
			}
		}
		if(optMenu != null)	{
			optMenu.clear();
			onCreateOptionsMenu(optMenu);
		}
		super.onConfigurationChanged(newConfig);
		cfg = newConfig;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here must match those read in onCreate.
		super.onSaveInstanceState(outState);
		outState.putInt("ACTIVE_VIEW",activeViewNr);
		outState.putInt("SELECTED_INDEX",selectedIndex);
		outState.putInt("ACTIVE_DIALOG_NR",activeDialogNr);
		outState.putString("RELEASE_NOTES_SHOWN", releaseNotesShown);
		outState.putString("MESSAGE",message);
	}

	private void setSelectedItem(int position)	{
		selectedIndex = position;
		if(kvi != null) kvi.setSelected(position);
	}

	/**
	 * Builds a calendar view intent for the item's time and always returns true, so the long press
	 * counts as handled even when only an error dialog appears.
	 */
	private boolean startKalender(KnubbiTermItem kti) {
		Intent calIntent = pd.getSelectedKalenderIntent();
		Intent viewIntent = null;

		if(calIntent != null)	{
			long l = kti.getDate();
			// A negative main date means there is none, so the item's secondary date is used
			// instead.
			if(l < 0) l = kti.getsubDate();
			viewIntent = calIntent.cloneFilter();
			viewIntent.setAction(Intent.ACTION_VIEW);

			// The selected calendar intent's URI gets the path segments "time" and the millisecond
			// value, e.g. 86400000 becomes ".../time/86400000".
			Uri cu = Uri.parse(calIntent.toUri(0));
			Uri.Builder cub = cu.buildUpon();
			cub.appendPath("time");
			cub.appendPath(Long.toString(l));
			cu = cub.build();
			viewIntent.setData(cu);
		}
		if(viewIntent != null) {
			try	{
				startActivityForResult(viewIntent, SHOW_CALENDAR);
			}
			catch(ActivityNotFoundException e)	{
				showErrorDialog(e.getLocalizedMessage());
			}
		}
		else	{
			showErrorDialog(getString(R.string.no_calendar_avail));
		}
		return true;
	}

	private void setMyTitle()	{
		// Title format is "<appTitle>: <titlePart>", where titlePart is the current view's
		// subtitle set in prepareAndSwitchView.
		String mytitle = appTitle + ": " + titlePart;
		actionBar.setTitle(mytitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		appTitle = getString(R.string.app_name);
		setMyTitle();
		// While the lyrics are running the list stays hidden across a restart of the activity.
		if(maennleVisible)	{
			knubbiViewSwitcher.setVisibility(View.INVISIBLE);
		} else	{
			knubbiViewSwitcher.setVisibility(View.VISIBLE);
		}
		// The title set with Verein_kurz replaces the one set from app_name above and is the one
		// that remains.
		appTitle = getString(R.string.Verein_kurz);
		setMyTitle();
		if(selectedIndex >= 0)	{
			setSelectedItem(selectedIndex);
		}
		// A value above 0 is a dialog restored from the saved bundle, and it is reopened unless it
		// is still showing. A fresh start leaves activeDialogNr at 0, so the release notes are
		// checked instead.
		if(activeDialogNr > 0)	{
			if(activeDialog == null || !activeDialog.isShowing()) myShowDialog(activeDialogNr,null);
		}
		else	{
			checkRNotes();
		}
	}

	@Override
	public void onStop() {
		// Saves the view and release-notes state, then stops and releases the player so no sound
		// continues after the activity leaves the screen.
		savePreferences();
		if(knubbiLyrics != null)	{
			if(knubbiLyrics.isPlaying())	{
				knubbiLyrics.stop();
			}
			knubbiLyrics.release();
		}
		if(maennleVisible)	{
			stopMaennle( );
			knubbenlied = false;
		}
		super.onStop();
	}

	protected void onPause() {
		paused = true;
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		paused = false;
		// A queued message is shown with a "pending" prefix; a queued error has no title, so it
		// appears through the message dialog with its default title.
		if(pendingMessage != null)	{
			showMessageDialog(getString(R.string.pending)+"\n"+pendingMessage, pendingMessTitle);
			pendingMessage = null;
			pendingMessTitle = null;
		}
	}

	public void onBackPressed()	{
		// Back first ends lyrics playback; only without playback does it ask for confirmation or
		// finish, depending on askForExit.
		if(maennleVisible)	{
			stopMaennle();
			knubbiViewSwitcher.setVisibility(View.VISIBLE);
		}
		else if(pd.askForExit)	{
			myShowDialog(FIN_DIALOG,null);
		}
		else	{
			finish();
		}
	}

	/**
	 * Re-reads PreferenceData and splits spezDebug, e.g. "abc,xyz" gives spezCode "abc" and
	 * debugCode "xyz"; without a comma the whole string is spezCode and debugCode keeps its value.
	 */
	private void updateFromSharedPreferences(boolean init)	{
		pd.getFromSharedPreferences(this);

		try	{
			String spezPref = pd.spezDebug;
			int sp = spezPref.indexOf(',');
			if(sp < 0)	{
				spezCode = spezPref;
			}
			else	{
				spezCode = spezPref.substring(0, sp);
				debugCode = spezPref.substring(sp+1);
			}
			// After start the menu already exists, so the special items are shown or hidden here
			// directly rather than in onCreateOptionsMenu.
			if(optMenu != null)	{
				if(spezPassword == null) spezPassword = getSpezPasswd();
				if(spezCode != null && spezCode.equals(spezPassword))	{
					optMenu.findItem(R.id.mnu_nghb).setVisible(true);
					optMenu.findItem(R.id.mnu_mtgl).setVisible(true);
				}
				else	{
					optMenu.findItem(R.id.mnu_nghb).setVisible(false);
					optMenu.findItem(R.id.mnu_mtgl).setVisible(false);
				}
			}
			// At startup the font scale is applied; on later reloads a changed scale only produces
			// a notice that it applies at the next start.
			if(init)	{
				fontscaleFactor = pd.fontScaleFactor;
				appl.setSelectedFontscale(fontscaleFactor);
			}
			else	{
				if(pd.fontScaleFactor != fontscaleFactor)	{
					showMessageDialog(getString(R.string.atnextstart), null);
				}
			}
		} catch (Exception e)	{
			showErrorDialog(getString(R.string.errloadsetting) + e.getLocalizedMessage());
			pd.fontScaleFactor = 1.0f;
			fontscaleFactor = 1.0f;
			spezCode = "";
		}
	}

	private void updateFromPreferences() {
		// These preferences belong to this activity.
		mPrefs = getPreferences( Context.MODE_PRIVATE );
		activeViewNr = mPrefs.getInt("ACTIVE_VIEW",DEFAULT_VIEW);
		releaseNotesShown = mPrefs.getString("RELEASE_NOTES_SHOWN", "");
		// Derives the detail dialog number from the restored view number.
		knubbiDialogNr = DIALOG_OFFSET + activeViewNr;
		if(kvi != null)	{
			kvi.setUpdateFreq(pd.updFreq);
		}
	}

	private void savePreferences() {
		// Creates the preferences handle if the activity was restored from a bundle and
		// updateFromPreferences never ran; commit writes synchronously.
		if(mPrefs == null) mPrefs = getPreferences( Context.MODE_PRIVATE );
		SharedPreferences.Editor sped = mPrefs.edit();
		sped.putInt("ACTIVE_VIEW", activeViewNr);
		sped.putString("RELEASE_NOTES_SHOWN", releaseNotesShown);
		sped.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)	{
			// Gallery and calendar results are only logged.
			case SHOW_GALLERY:
				System.out.println("Result:" + resultCode + ", Intent: " + data );
				break;
			case SHOW_CALENDAR:
				System.out.println("Result:" + resultCode + ", Intent: " + data );
				break;
			case SHOW_MTGL:
			case SHOW_NEIGHBOURS:
				// The members and neighbours screens trigger a settings reload only when they return
				// RESULT_FIRST_USER, while the preferences screen always does.
				if(resultCode == RESULT_FIRST_USER)	{
					updateFromSharedPreferences(false);
				}
				break;
			case SHOW_PREFERENCESWH:
				updateFromSharedPreferences(false);
				break;

			default:
		}
	}

	/**
	 * Safe to call when nothing is playing: it releases the player, shows the list again and
	 * resets the flags in any case.
	 */
	private void stopMaennle( ) {
		if(knubbiLyrics != null)	{
			if(knubbiLyrics.isPlaying())	{
				knubbiLyrics.stop();
			}
			knubbiLyrics.release();
		}
		if(lyricsRunning == KnubbiLyricsPlayer.WITH_LYRICS)	{		// nur wenn als Text, dann auch Buttons austauschen
			knubbiButtonSwitcher.setDisplayedChild(0);
		}
		knubbiViewSwitcher.setVisibility(View.VISIBLE);
		maennleVisible = false;
		lyricsRunning = KnubbiLyricsPlayer.NOT_STARTED;
	}

	private void switchBackground()	{
		// Cycles the background through drawables 0, 1, 2, 3 and back to 0; any other resource id
		// is kept and reapplied.
		if(bgdvResId == R.drawable.knubbibackdrawable0) {
			bgdvResId = R.drawable.knubbibackdrawable1;
		}
		else if(bgdvResId == R.drawable.knubbibackdrawable1) {
			bgdvResId = R.drawable.knubbibackdrawable2;
		}
		else if(bgdvResId == R.drawable.knubbibackdrawable2) {
			bgdvResId = R.drawable.knubbibackdrawable3;
		}
		else if(bgdvResId == R.drawable.knubbibackdrawable3) {
			bgdvResId = R.drawable.knubbibackdrawable0;
		}
		Drawable new_background = res.getDrawable(bgdvResId);
		mainView.setBackgroundDrawable(new_background);
	}

	private void startMaennle() {
		try	{
			knubbiLyrics.setOnCompletionListener(completionListener);
			knubbiLyrics.setNrVerseDisp(pd.nrVerses);
			// The returned state decides everything below: NOT_STARTED leaves the screen
			// unchanged, WITH_LYRICS also swaps the buttons for the lyrics bar.
			lyricsRunning = knubbiLyrics.tryStartMaennleLyrics(knubbenlied,false,pd.lyrOffset);
			if(lyricsRunning == KnubbiLyricsPlayer.WITH_LYRICS)	{		// nur wenn als Text, dann auch Buttons austauschen
				knubbiButtonSwitcher.setDisplayedChild(1);
			}
			if(lyricsRunning != KnubbiLyricsPlayer.NOT_STARTED)	{
				knubbiViewSwitcher.setVisibility(View.INVISIBLE);
				maennleVisible = true;
				switchBackground();
			}
		} catch (Exception e)	{
			knubbiLyrics.release();
		}
	}

	/**
	 * Maps a view number to its menu item; numbers outside 0 to 3 yield null.
	 */
	private MenuItem findMenuItem(Menu menu, int nr) {
		int id = -1;
		MenuItem mi;
		switch(nr)	{
			case SHOW_VIEWTERMINE:
				id = R.id.mnu_termin;
				break;
			case SHOW_VIEWKUNDK:
				id = R.id.mnu_kundk;
				break;
			case SHOW_VIEWVORST:
				id = R.id.mnu_vorst;
				break;
			case SHOW_VIEWOFFZ:
				id = R.id.mnu_offz;
				break;
			default:
		}
		mi = null;
		if(id != -1)	{
			mi = menu.findItem(id);
		}
		return mi;
	}

	/**
	 * Loads the new view into the hidden list and flips to it: with child 0 displayed, curInd is
	 * 1, so list 1 is filled and then shown. A case does nothing when lastViewNr equals the new
	 * view, and -1 forces the setup.
	 */
	private void prepareAndSwitchView(Menu menu, int lastViewNr, int newViewNr) {
		int curInd = 1 - knubbiViewSwitcher.getDisplayedChild();
		switch(newViewNr)	{
			case SHOW_VIEWTERMINE:
				if(lastViewNr != SHOW_VIEWTERMINE)	{
					titlePart = getString(R.string.termin_subtitle);
					// Button labels name the neighbouring views in the cycle, e.g. from the dates
					// view left leads to view 3 and right to view 1.
					leftButton.setText(R.string.menu_offz);
					rightButton.setText(R.string.menu_kuk);
					if(ktv == null)	{
						ktv = new KnubbiTermView(this, pd);
					}
					ktv.activateKnubbiView(knubbiListView[curInd]);
					kvi = ktv;
				}
				break;
			case SHOW_VIEWKUNDK:
				if(lastViewNr != SHOW_VIEWKUNDK)	{
					titlePart = getString(R.string.kuk_subtitle);
					leftButton.setText(R.string.menu_termin);
					rightButton.setText(R.string.menu_vorst);
					if(kkv == null)	{
						kkv = new KnubbiKuKView(this, pd);
					}
					kkv.activateKnubbiView(knubbiListView[curInd]);
					kvi = kkv;
				}
				break;
			case SHOW_VIEWVORST:
				if(lastViewNr != SHOW_VIEWVORST)	{
					titlePart = getString(R.string.vorst_subtitle);
					leftButton.setText(R.string.menu_kuk);
					rightButton.setText(R.string.menu_offz);
					if(kvv == null)	{
						kvv = new KnubbiVorstView(this, pd);
					}
					kvv.activateKnubbiView(knubbiListView[curInd]);
					kvi = kvv;
				}
				break;
			case SHOW_VIEWOFFZ:
				if(lastViewNr != SHOW_VIEWOFFZ)	{
					titlePart = getString(R.string.offz_subtitle);
					leftButton.setText(R.string.menu_vorst);
					rightButton.setText(R.string.menu_termin);
					if(kov == null)	{
						kov = new KnubbiOffzView(this, pd);
					}
					kov.activateKnubbiView(knubbiListView[curInd]);
					kvi = kov;
				}
				break;
			default:
		}
		// Hides the menu item of the view now shown and shows again the one that was hidden for
		// the previous view.
		if(menu != null)	{
			MenuItem mi;
			mi = findMenuItem(menu, newViewNr);
			mi.setVisible(false);
			if(lastViewNr >= 0)	{
				mi = findMenuItem(menu, lastViewNr);
				mi.setVisible(true);
			}
		}
		activeViewNr = newViewNr;
		knubbiDialogNr = DIALOG_OFFSET + activeViewNr;
		knubbiViewSwitcher.setDisplayedChild(curInd);
		// Each list gets the click listeners only once, on the first time it is displayed.
		if(knubbiListView[curInd].getOnItemClickListener() == null)	{
			knubbiListView[curInd].setOnItemClickListener(itemClickListener);
			knubbiListView[curInd].setOnItemLongClickListener(itemLongClickListener);
		}
	}

	private void movePosition(int dir)	{
		// Adding ANZ_VIEWTYPES before the modulo keeps the result non-negative, e.g. view 0 moving
		// left gives (0 - 1 + 4) % 4 = 3.
		int newViewNr = (activeViewNr + dir + ANZ_VIEWTYPES) % ANZ_VIEWTYPES;
		if(newViewNr != activeViewNr)	{
			if(dir == DIRECTIONLEFT)	{
				knubbiViewSwitcher.setOutAnimation(slscOutToRight);
				knubbiViewSwitcher.setInAnimation(slscInFromLeft);
			}
			else if(dir == DIRECTIONRIGHT)	{
				knubbiViewSwitcher.setOutAnimation(slscOutToLeft);
				knubbiViewSwitcher.setInAnimation(slscInFromRight);
			}
			prepareAndSwitchView(optMenu, activeViewNr, newViewNr);
		}
	}

	private void blendPosition(int newViewNr)	{
		if(activeViewNr != newViewNr)	{
			// A higher view number slides upward, except that the wrap pairs are reversed: 0 to 3
			// slides downward, while 3 to 0 slides upward.
			if((newViewNr > activeViewNr && (newViewNr != SHOW_VIEWOFFZ || activeViewNr != SHOW_VIEWTERMINE)) || (activeViewNr == SHOW_VIEWOFFZ && newViewNr == SHOW_VIEWTERMINE))	{
				knubbiViewSwitcher.setOutAnimation(blslOutToTop);
				knubbiViewSwitcher.setInAnimation(blslInFromBottom);
			}
			else	{
				knubbiViewSwitcher.setOutAnimation(blslOutToBottom);
				knubbiViewSwitcher.setInAnimation(blslInFromTop);
			}
			prepareAndSwitchView(optMenu, activeViewNr, newViewNr);
		}
	}

	private String getSpezPasswd( )	{
		// Passwords are looked up in KnubbiPasswd by the keys "SpezialMenue" and "DebugMode".
		return kpwd.getPassword("SpezialMenue");
	}
	
	private String getDebugPasswd( )	{
		return kpwd.getPassword("DebugMode");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.knubbimenu, menu);

		// The item for the active view is hidden, since selecting it would not change the view.
		if(activeViewNr == SHOW_VIEWTERMINE)	menu.findItem(R.id.mnu_termin).setVisible(false);
		if(activeViewNr == SHOW_VIEWKUNDK)		menu.findItem(R.id.mnu_kundk).setVisible(false);
		if(activeViewNr == SHOW_VIEWVORST)		menu.findItem(R.id.mnu_vorst).setVisible(false);
		if(activeViewNr == SHOW_VIEWOFFZ)		menu.findItem(R.id.mnu_offz).setVisible(false);

		if(spezPassword == null) spezPassword = getSpezPasswd();
		// The neighbours and members items appear only when the special code from preferences
		// matches the special password.
		if(spezCode.equals(spezPassword))	{
			menu.findItem(R.id.mnu_nghb).setVisible(true);
			menu.findItem(R.id.mnu_mtgl).setVisible(true);
		}
		else	{
			menu.findItem(R.id.mnu_nghb).setVisible(false);
			menu.findItem(R.id.mnu_mtgl).setVisible(false);
		}
		if(debugPassword == null) debugPassword = getDebugPasswd();
		// Keeps the menu so later view switches and preference reloads can change item visibility.
		optMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	private void showPreferences() {
		if(debugPassword == null) debugPassword = getDebugPasswd();
		// Debug mode permission is re-evaluated before each activity that may use it is started.
		pd.debugModeAllowed = debugCode.equals(debugPassword);
		Intent indi = new Intent(KnubbiAppActivity.this, PreferenceWithHeaders.class);
		startActivityForResult(indi,SHOW_PREFERENCESWH);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean mtryupd;
		Intent indi;
		int itemid = item.getItemId();

		switch(itemid)	{
			case R.id.mnu_prefs:
				showPreferences();
				break;
			case R.id.mnu_rnotes:
				showRNotes(null);
				break;
			case R.id.mnu_lastupd:
				myShowDialog(LASTUPD_DIALOG,null);
				break;
			case R.id.mnu_update:
			// The forced variant reloads the list with force set and also reloads the passwords;
			// the normal one reloads only the list.
			case R.id.mnu_updateforce:
				mtryupd = itemid == R.id.mnu_updateforce;
				try	{
					if(kvi != null)	{
						kvi.reloadKnubbiList(mtryupd);
					}
					if(mtryupd)	{
						kpwd.setUpdateFreq(pd.updFreq);
						kpwd.reloadPasswords(mtryupd, pd.debugMode);
					}
				}	catch (Exception e)	{
					showErrorDialog(e.getLocalizedMessage());
				}
				break;
			case R.id.mnu_nghb:
				if(debugPassword == null) debugPassword = getDebugPasswd();
				// The neighbours, members and gallery activities each receive the current font
				// scale as an extra.
				pd.debugModeAllowed = debugCode.equals(debugPassword);
				indi = new Intent(this, KnubbiNeighbours.class);
				indi.putExtra("FONT_SCALE_FACTOR", pd.fontScaleFactor);
				startActivityForResult(indi,SHOW_NEIGHBOURS);
				break;
			case R.id.mnu_mtgl:
				if(debugPassword == null) debugPassword = getDebugPasswd();
				pd.debugModeAllowed = debugCode.equals(debugPassword);
				indi = new Intent(this, KnubbiMitglieder.class);
				indi.putExtra("FONT_SCALE_FACTOR", pd.fontScaleFactor);
				startActivityForResult(indi,SHOW_MTGL);
				break;
			case R.id.mnu_gal:
				if(debugPassword == null) debugPassword = getDebugPasswd();
				pd.debugModeAllowed = debugCode.equals(debugPassword);
				indi = new Intent(this, GalerieGActivity.class);
				indi.putExtra("FONT_SCALE_FACTOR", pd.fontScaleFactor);
				startActivityForResult(indi,SHOW_GALLERY);
				break;
			case R.id.mnu_termin:
				// Menu navigation uses blendPosition, so it slides vertically, unlike the
				// horizontal slides of the buttons.
				blendPosition(SHOW_VIEWTERMINE);
				setMyTitle();
				break;
			case R.id.mnu_kundk:
				blendPosition(SHOW_VIEWKUNDK);
				setMyTitle();
				break;
			case R.id.mnu_vorst:
				blendPosition(SHOW_VIEWVORST);
				setMyTitle();
				break;
			case R.id.mnu_offz:
				blendPosition(SHOW_VIEWOFFZ);
				setMyTitle();
				break;
			case android.R.id.home:
				myShowDialog(KNUBBIWEB_DIALOG,null);
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Inflates the dialog layout, puts initText into the title view and makes a tap on the message
	 * view close the dialog; the dialog is stored as the view's tag so the click handler can find
	 * it.
	 */
	private Dialog createKnubbiDialog(String initText, int layoutFile, int titelID, int msgID, int dialogNr)	{
		LayoutInflater inflater = LayoutInflater.from(KnubbiAppActivity.this);
		View dialogView = inflater.inflate(layoutFile, null);
		Dialog infoDialog = new Dialog(this);
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoDialog.setContentView(dialogView);
		infoDialog.setCancelable(true);
		TextView tx = (TextView) dialogView.findViewById(titelID);
		tx.setText(initText);
		TextView tw = (TextView) dialogView.findViewById(msgID);
		tw.setTag(infoDialog);
		tw.setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Clears the active view's reference to the dialog before dismissing it.
					if(kvi != null) kvi.setDialogView(null);

					Dialog mdi = (Dialog) v.getTag();
					if(mdi != null)	{
						mdi.dismiss();
					}
				}
			});
		activeDialogNr = dialogNr;
		return infoDialog;
	}

	public Dialog createDialog(int dialogNr, String initText) {
		Dialog infoDialog;

		// After restoration, while a dialog is recorded as open, only that dialog can be created;
		// others return null and myShowDialog shows nothing.
		if(startedFromSIS && activeDialogNr > 0 && activeDialogNr != dialogNr) return null;

		switch(dialogNr)	{
			case MESSAGE_DIALOG:
				if(initText == null) initText = getString(R.string.message);
				infoDialog = createKnubbiDialog(initText, R.layout.knubbimess, R.id.knubbi_title_text, R.id.knubbiMessageView, dialogNr);
				break;
			case LASTUPD_DIALOG:
				if(initText == null) initText = getString(R.string.titlelastupd);
				infoDialog = createKnubbiDialog(initText, R.layout.knubbilastupd, R.id.knubbi_title_text, R.id.knubbiLastUpdView, dialogNr);
				break;
			case KNUBBIWEB_DIALOG:
				if(initText == null) initText = getString(R.string.titleknubbiweb);
				infoDialog = createKnubbiDialog(initText, R.layout.knubbilastupd, R.id.knubbi_title_text, R.id.knubbiLastUpdView, dialogNr);
				break;
			case FIN_DIALOG:
				if(initText == null) initText = getString(R.string.question);
				infoDialog = createKnubbiDialog(initText, R.layout.knubbiask, R.id.knubbi_title_text, R.id.knubbiAskView, dialogNr);
				break;
			case FEHLER_DIALOG:
				if(initText == null) initText = getString(R.string.error);
				infoDialog = createKnubbiDialog(initText, R.layout.knubbimess, R.id.knubbi_title_text, R.id.knubbiMessageView, dialogNr);
				break;
			case KNUBBI_TERM_DIALOG:
				// Detail dialogs need an active view to fill them; their default title is
				// "Knubben(" plus the dialog number, e.g. "Knubben(6)".
				if(kvi == null) return null;
				if(initText == null) initText = "Knubben(" + dialogNr + ")";
				infoDialog = createKnubbiDialog(initText,R.layout.knubbitermdetails, R.id.knubbi_title_text, R.id.knubbiTermDetailsTextView, dialogNr);
				break;
			case KNUBBI_KUK_DIALOG:
				if(kvi == null) return null;
				if(initText == null) initText = "Knubben(" + dialogNr + ")";
				infoDialog = createKnubbiDialog(initText,R.layout.knubbikukdetails, R.id.knubbi_title_text, R.id.knubbiKuKDetailsTextView, dialogNr);
				break;
			case KNUBBI_VORST_DIALOG:
				if(kvi == null) return null;
				if(initText == null) initText = "Knubben(" + dialogNr + ")";
				infoDialog = createKnubbiDialog(initText,R.layout.knubbivorstdetails, R.id.knubbi_title_text, R.id.knubbiVorstDetailsTextView, dialogNr);
				break;
			case KNUBBI_OFFZ_DIALOG:
				if(kvi == null) return null;
				if(initText == null) initText = "Knubben(" + dialogNr + ")";
				infoDialog = createKnubbiDialog(initText,R.layout.knubbioffzdetails, R.id.knubbi_title_text, R.id.knubbiOffzDetailsTextView, dialogNr);
				break;
			default:
				return null;
		}
		return infoDialog;
	}

	/**
	 * With text null the active view fills the content and title; without an active view the
	 * dialog shows the spurious-dialog text and is dismissed at once.
	 */
	private void prepareKnubbiDialog(int dialogNr, Dialog dialog, int contID, String text)	{
		TextView titelTV = (TextView)dialog.findViewById(R.id.knubbi_title_text);
		dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissal marks no dialog open, so onStart does not reopen it and the
						// restore guard in createDialog stops blocking.
						if(activeDialogNr >= 0) activeDialogNr = -1;
					}
				}
			);
		if(text == null)	{
			if(kvi == null)	{
				TextView tx = (TextView) dialog.findViewById(contID);
				tx.setText(getString(R.string.spuriousdialog));
				dialog.dismiss();
			}
			else	{
				kvi.setDialogView(dialog);
				kvi.fillDetails(dialog,titelTV);
			}
		}
		else	{
			TextView tx = (TextView) dialog.findViewById(contID);
			tx.setText(text);
		}
		activeDialogNr = dialogNr;
	}

	public void prepareDialog(int dialogNr, Dialog dialog) {
		String initText;

		switch(dialogNr)	{
			case MESSAGE_DIALOG:
				initText = getString(R.string.errwomess);
				// The message is used once and cleared, so a later message dialog without new text
				// shows the error-without-message text.
				if(message != null) initText = message;
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiMessageView, initText);
				message = null;
				break;
			case LASTUPD_DIALOG:
				// Times are formatted as day.month.year hours:minutes in the default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault());
				sdf.setTimeZone(TimeZone.getDefault());
				String infoText = "";
				switch(activeViewNr)	{
					case SHOW_VIEWTERMINE:
						infoText = getString(R.string.menu_termin);
						break;
					case SHOW_VIEWKUNDK:
						infoText = getString(R.string.menu_kuk);
						break;
					case SHOW_VIEWVORST:
						infoText = getString(R.string.menu_vorst);
						break;
					case SHOW_VIEWOFFZ:
						infoText = getString(R.string.menu_offz);
						break;
					default:
				}
				long lastUpdChecked = kvi.getLastUpdChecked();
				long lastKwModified = kvi.getLastKwModified();
				long lastModified = kvi.getLastModified();
				infoText += ": ";
				// Without a recorded check time the whole text, including the view name, is
				// replaced by the never-loaded text.
				if(lastUpdChecked > 0)	{
					infoText += getString(R.string.checked)+": "+sdf.format(lastUpdChecked);
					if(lastKwModified > 0)	{
						infoText += "\n\t"+getString(R.string.mitkwfrom)+" "+sdf.format(lastKwModified);
					}
					if(lastModified > 0)	{
						infoText += "\n\t"+getString(R.string.modified)+sdf.format(lastModified);
					}
				}
				else	{
					infoText = getString(R.string.nonigela);
				}
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiLastUpdView, infoText);
				break;
			case KNUBBIWEB_DIALOG:
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiLastUpdView, getString(R.string.knubbiinfo)+getString(R.string.knubbi_base));
				break;
			case FIN_DIALOG:
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiAskView, getString(R.string.quitmessage));
				// Only the OK button ends the activity; tapping the question text just closes the
				// dialog.
				Button ok = (Button) dialog.findViewById(R.id.knubbiOkButton);
				ok.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					}
				);
				break;
			case FEHLER_DIALOG:
				initText = getString(R.string.errwomess);
				if(message != null) initText = message;
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiMessageView, initText);
				message = null;
				break;
			case KNUBBI_TERM_DIALOG:																	// Knubbi-Dialog
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiTermDetailsTextView, null);
				break;
			case KNUBBI_KUK_DIALOG:																	// Knubbi-Dialog
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiKuKDetailsTextView, null);
				break;
			case KNUBBI_VORST_DIALOG:																	// Knubbi-Dialog
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiVorstDetailsTextView, null);
				break;
			case KNUBBI_OFFZ_DIALOG:																	// Knubbi-Dialog
				prepareKnubbiDialog(dialogNr, dialog, R.id.knubbiOffzDetailsTextView, null);
				break;
			default:
				return;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys handled by the base class win; otherwise D-pad left and right cycle views like the
		// buttons, and center is consumed without action.
		if(super.onKeyUp(keyCode, event))	{
			return true;
		}
		if(event.getAction()==KeyEvent.ACTION_UP)	{
			switch(keyCode)	{
				case KeyEvent.KEYCODE_DPAD_LEFT:
					movePosition(DIRECTIONLEFT);
					setMyTitle();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					movePosition(DIRECTIONRIGHT);
					setMyTitle();
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					return true;
				default:
			}
		}
		return false;
	}

	private void checkRNotes() {
		KnubbiRNotes knnotes = new KnubbiRNotes(this,getString(R.string.app_version));
		String relno = knnotes.getFileRelease();
		// Notes are shown once per release identifier; the identifier is stored in memory here and
		// persisted by savePreferences in onStop.
		if(!relno.equals(releaseNotesShown))	{
			showRNotes(knnotes);
			releaseNotesShown = relno;
		}
	}

	private void showRNotes(KnubbiRNotes knnotes) {
		if(knnotes == null)	{
			knnotes = new KnubbiRNotes(this,getString(R.string.app_version));
		}
		String notes = knnotes.getNotesText();
		// When no notes text is available, nothing is shown.
		if(notes != null)	{
			showMessageDialog(notes, getString(R.string.release_notes));
		}
	}

	@Override
	public Context getAppContext() {
		return appContext;
	}

	/**
	 * These interface getters pass preference values through from PreferenceData.
	 */
	@Override
	public boolean getLoadKeywords() {
		return pd.loadKeywords;
	}

	@Override
	public int getUpdateFreq() {
		return pd.updFreq;
	}

	@Override
	public boolean getDebugMode() {
		return pd.debugMode;
	}

	@Override
	public void myShowDialog(int id, String initText) {
		// Creation and preparation both run for every show, so dialog content always reflects
		// current state; activeDialog is kept so onStart can tell whether it is still showing.
		Dialog dialog = createDialog(id, initText);
		if(dialog != null)	{
			prepareDialog(id, dialog);
			dialog.setOwnerActivity(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			activeDialog = dialog;
		}
	}

	@Override
	public void showMessageDialog(String mess, String initText)	{
		// While paused only the last message is kept; a newer one replaces an older pending one.
		if(paused)	{
			pendingMessage = mess;
			pendingMessTitle = initText;
		}
		else	{
			message = mess;
			myShowDialog(MESSAGE_DIALOG, initText);
		}
	}

	@Override
	public void showErrorDialog(String errmess)	{
		// An error raised while paused is queued like a message without a title.
		if(paused)	{
			pendingMessage = errmess;
		}
		else	{
			message = errmess;
			myShowDialog(FEHLER_DIALOG, null);
		}
	}
}
