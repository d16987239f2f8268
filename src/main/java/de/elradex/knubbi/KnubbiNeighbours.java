/*
 * Hosts the neighbour browser: a ViewSwitcher flips between two list views, one on screen while
 * the other is filled for the next club view. The user moves between the 1-based club views with
 * the buttons, the D-pad left and right keys, or club entries in the options menu. activeViewNr
 * links the title, the buttons, the hidden club menu item and the number of the neighbour detail
 * dialog. Dialogs are built by createDialog, filled by prepareDialog and shown by myShowDialog.
 * activeDialogNr records the open dialog so that onStart can reopen it after recreation. Messages
 * that arrive while the activity is paused are held until onResume.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiNeighbours extends Activity
{
	private SharedPreferences mPrefs;

//  internally used dialog constants
    public static final int MESSAGE_DIALOG = 1;
    public static final int LASTUPD_DIALOG = 2;
    public static final int NGHBWEB_DIALOG = 3;
    public static final int NGHBCLUB_DIALOG = 4;
    public static final int FIN_DIALOG = 5;
    public static final int FEHLER_DIALOG = 6;
    /**
     * Numbers from here up are neighbour detail dialogs, one per club: view n uses n + NEXT_DIALOG
     * - 1, so view 1 opens dialog 7 and view 3 opens 9.
     */
    public static final int NEXT_DIALOG = 7; // indicates the number of the next dialog

//  internally used action constants
	private static final int SHOW_GALLERY = 5;
	/**
	 * Request code for the preferences activity; onActivityResult reloads settings when it returns
	 * with this code.
	 */
	private static final int SHOW_PREFERENCESWH = 101;
	
	private static final int DIRECTIONLEFT = 0;
	private static final int DIRECTIONRIGHT = 1;
	private static final int DEFAULT_VIEW = 1;
	
	/**
	 * When true, createDialog refuses every dialog except the one saved in the bundle, until that
	 * dialog is dismissed.
	 */
	private boolean startedFromSIS = false; // indicates if we were started from onSaveInstanceState
	public Context appContext = null; 
	public Resources res = null;
	public Configuration config = null;
	private ActionBar actionBar;
	private boolean showAsAction = false; // indicates whether we have multi-paned view and show menu-items in action bar
	private boolean showFooterImageWhenLandscape = false; // indicates whether we show footer image when landscape
	private Animation slscInFromLeft; // Standardanim. slide left to left 
	private Animation slscOutToLeft;
	private Animation slscInFromRight; // Standardanim. slide right to left
	private Animation slscOutToRight;
	private Animation blslInFromTop; // Standardanim. slide from top to bottom in/out bottom/top^top
	private Animation blslOutToTop;
	private Animation blslInFromBottom; // Standardanim. slide from botton to top in/out top/bottom^bottom
	private Animation blslOutToBottom;
	private KnubbiNghbView nghbView = null;
   public TextView nghbTextView;
   public ViewSwitcher nghbViewSwitcher;
   /**
    * Two lists that match the two ViewSwitcher children: index 0 is nghbListView and index 1 is
    * nghbPrepView, so a child index selects its list.
    */
   public ListView[] nghbListView;
	private int selectedIndex = -1; // item selected by short click
    private ImageView nghbImageView;
	private Button leftButton = null;
	private Button rightButton = null;
	private Menu optMenu = null;
	/**
	 * Item id of the first club entry in the options menu; club view n has id firstMnuIndClubs + n
	 * - 1. It stays -1 until onCreateOptionsMenu runs.
	 */
	private int firstMnuIndClubs = -1;
	/**
	 * Number of the detail dialog for the current view, kept equal to activeViewNr + NEXT_DIALOG -
	 * 1.
	 */
	private int nghbDialogNr = 1;
	/**
	 * Number of the dialog on screen, or -1 when none is open; it is saved in the bundle and reset
	 * by the dismiss listener.
	 */
	private int activeDialogNr = -1;
    private int activeViewNr = DEFAULT_VIEW;
    private boolean paused = true; // activity currently in paused state
	private boolean prefsCalled = false; // set to true when preferences dialog was closed
    private String message = null;
    private String pendingMessage = null; // kept until activity is in foreground 
	Dialog nghbDialog = null;
	private PreferenceData pd = null;
	/**
	 * Font scale in effect when this instance was created, compared later to detect a change that
	 * needs a restart.
	 */
	private float selectedFontscaleFactor = 1.0f;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         appContext = getApplicationContext();
         res = appContext.getResources();
     	 actionBar = getActionBar();
         config = res.getConfiguration();
         setContentView(R.layout.nghb);
        showAsAction = appContext.getResources().getBoolean(R.bool.showAsAction);
 		// The home logo may be missing from the view tree, so the margin changes and click handler
 		// apply only when it is found.
 		ImageView appLogo = (ImageView)findViewById(android.R.id.home);
 		if (appLogo != null) {
 			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)appLogo.getLayoutParams();
 			Float padds = res.getDimension(de.elradex.knubbi.R.dimen.text_padding_between);
 			params.topMargin = params.bottomMargin = padds.intValue();
 			// The left margin is four times the padding and negative, pulling the logo left; with
 			// 6 px padding the top and bottom margins are 6 and the left margin is -24.
 			params.leftMargin = -4*padds.intValue();
 			appLogo.setLayoutParams(params);
 			appLogo.setOnClickListener(new OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					myShowDialog(NGHBWEB_DIALOG);
 				}
 			});
 		}
 		
        nghbViewSwitcher = (ViewSwitcher)findViewById(R.id.nghbViewSwitcher);
        nghbListView = new ListView[2];
        nghbListView[0] = (ListView)findViewById(R.id.nghbListView);
        nghbListView[1] = (ListView)findViewById(R.id.nghbPrepView);
        // Set the default
        nghbViewSwitcher.setDisplayedChild(0);
        nghbViewSwitcher.setAnimateFirstView(true);
 		pd = PreferenceData.getInstance(appContext);
 		// Settings must be loaded before nghbView is built from pd and before the font factor is
 		// recorded.
 		updateFromSharedPreferences(false);
 		selectedFontscaleFactor = pd.fontScaleFactor;
        nghbView = new KnubbiNghbView(this, pd);
        nghbTextView = (TextView)findViewById(R.id.nghbVereinsname);
        nghbTextView.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				myShowDialog(NGHBCLUB_DIALOG);
 			}
 		});
        nghbImageView = (ImageView)findViewById(R.id.nghbBild);
 		showFooterImageWhenLandscape = res.getBoolean(R.bool.showFooterImageWhenLandscape);
 		if (nghbImageView != null) { // do not set a listener if there is no image 
 			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE  && !showFooterImageWhenLandscape) {
 				nghbImageView.setVisibility(View.GONE);
 			}
 			nghbImageView.setOnClickListener(new OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					myShowDialog(NGHBWEB_DIALOG);
 				}
 			});
 		}

        slscInFromLeft = AnimationUtils.loadAnimation(this, R.anim.slsc_in_from_left);
         slscOutToLeft = AnimationUtils.loadAnimation(this, R.anim.slsc_out_to_left);
         slscInFromRight = AnimationUtils.loadAnimation(this, R.anim.slsc_in_from_right);
         slscOutToRight = AnimationUtils.loadAnimation(this, R.anim.slsc_out_to_right);
        blslInFromTop = AnimationUtils.loadAnimation(this, R.anim.blsl_in_from_top);
        blslOutToTop = AnimationUtils.loadAnimation(this, R.anim.blsl_out_to_top);
        blslInFromBottom = AnimationUtils.loadAnimation(this, R.anim.blsl_in_from_bottom);
        blslOutToBottom = AnimationUtils.loadAnimation(this, R.anim.blsl_out_to_bottom);
        // Zero is a marker: after the preferences branch, a stored 0 is replaced by DEFAULT_VIEW.
        activeViewNr = 0;
         // A recreated instance restores its view, selection, open dialog and message from the
         // bundle, while a fresh start reads only the last view from the activity preferences that
         // onStop wrote.
         if (savedInstanceState != null) {
        	 activeViewNr = savedInstanceState.getInt("ACTIVE_VIEW", DEFAULT_VIEW);
        	 selectedIndex = savedInstanceState.getInt("SELECTED_INDEX", -1);
        	 activeDialogNr = savedInstanceState.getInt("ACTIVE_DIALOG_NR", -1);
        	 message = savedInstanceState.getString("MESSAGE");
        	 startedFromSIS = true;
         } else {
        	 updateFromPreferences();
        	 if (activeViewNr == 0) {
        		 activeViewNr = DEFAULT_VIEW;
        	 }
        	 startedFromSIS = false;
         }

        leftButton = (Button)findViewById(R.id.nghbLeft);
        rightButton = (Button)findViewById(R.id.nghbRight);
        
        leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	        	movePosition(DIRECTIONLEFT);
			}
		});

        rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	        	movePosition(DIRECTIONRIGHT);
			}
		});

     }
    
	/*
	 * switch uses of footer image
	 */
    @Override
     public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !showFooterImageWhenLandscape) {
  			// The image view can be null when the layout has no footer image, so each use is
  			// guarded.
  			if (nghbImageView != null) {
  				nghbImageView.setVisibility(View.GONE);
  			}
        } else
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
 			// Rotating to portrait may look up the image under R.id.knubbenBild and attach the
 			// web-info click handler once, because the field can still be null from onCreate.
 			if (nghbImageView == null) {
 				nghbImageView = (ImageView)findViewById(R.id.knubbenBild);
 				if (nghbImageView != null) { // do not set a listener if there is no image 
 	 				nghbImageView.setOnClickListener(new OnClickListener() {
 						@Override
 						public void onClick(View v) {
 							myShowDialog(NGHBWEB_DIALOG);
 						}
 					});
 				}
 			}
  			if (nghbImageView != null) {
  				nghbImageView.setVisibility(View.VISIBLE);
  			}
        }
        // rebuild the menu, action bar items may differ with the new orientation
        showAsAction = appContext.getResources().getBoolean(R.bool.showAsAction);
        // The menu is cleared and rebuilt because showAsAction can differ between orientations,
        // and onCreateOptionsMenu reads it when adding the club items.
        if (optMenu != null) {
        	optMenu.clear();
        	onCreateOptionsMenu(optMenu);
        }
        super.onConfigurationChanged(newConfig);
        // config is replaced only after the superclass has handled the change.
        config = newConfig;
     }

    /*
     *  remember state
     */
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("ACTIVE_VIEW", activeViewNr);
        savedInstanceState.putInt("SELECTED_INDEX", selectedIndex);
        savedInstanceState.putInt("ACTIVE_DIALOG_NR", activeDialogNr);
        savedInstanceState.putString("MESSAGE", message);
    }

    /**
     * Assumes getActionBar returned a non-null bar in onCreate, since setTitle is called on it
     * directly.
     */
    private void setMyTitle(String myTitle) {
    	   actionBar.setTitle(myTitle);
    }

	@Override
	public void onStart() {
		super.onStart();
		setMyTitle(getString(R.string.app_name));
		// viewNr 0 never equals a clamped view number, so this always fills the hidden list for
		// activeViewNr with a reset; switchView then flips to that list. Passing -1 means no
		// previous club menu item is shown again.
		prepareView(optMenu, 0, activeViewNr, true);
		nghbDialogNr = activeViewNr + NEXT_DIALOG - 1;
		nghbViewSwitcher.setVisibility(View.VISIBLE);
		switchView(optMenu, -1, activeViewNr);
		if (selectedIndex >= 0) {
			nghbView.setSelectedItem(selectedIndex);
		}
		// A dialog still showing since onStop is not opened a second time.
		if (activeDialogNr > 0 && (nghbDialog == null || !nghbDialog.isShowing())) {
			myShowDialog(activeDialogNr);
		}
	}

    @Override
    public void onStop() {
        // Saves the current view so the next fresh start with no bundle begins on the same club;
        // commit writes it synchronously before the activity stops.
        if (mPrefs == null) {
        	mPrefs = getPreferences(Context.MODE_PRIVATE); // default mode
        }
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt("ACTIVE_VIEW", activeViewNr);
        ed.commit();
        super.onStop();
    }

	@Override
	protected void onPause() {
		// While paused, showMessageDialog and showErrorDialog store their text in pendingMessage
		// instead of opening a dialog.
		paused = true;
        super.onPause();
	}

	@Override
	protected void onResume() {
        super.onResume();
        paused = false;
        // Only the last message received while paused survives, because each call overwrites
        // pendingMessage; it is shown after the pending prefix.
        if (pendingMessage != null) { // we received some message while we were paused, display it now
        	showMessageDialog(getString(R.string.pending)
        			+ "\n" + pendingMessage);
        	pendingMessage = null;
        }
	}

    @Override
    public void onBackPressed() {
        // tell the caller whether the preferences were opened
   		setResult(prefsCalled
    			? RESULT_FIRST_USER
    			: RESULT_OK);
    	// The caller receives RESULT_FIRST_USER if the preferences screen returned during this
    	// instance, and RESULT_OK otherwise.
    	finish();
    }

    private void updateFromPreferences() {
        mPrefs = getPreferences(Context.MODE_PRIVATE); // default mode
        // Falls back to DEFAULT_VIEW when no view has been stored yet.
        activeViewNr = mPrefs.getInt("ACTIVE_VIEW", DEFAULT_VIEW);
		nghbDialogNr = activeViewNr + NEXT_DIALOG - 1;
   }
 
    /**
     * Flips the ViewSwitcher to the child that prepareView has just filled, so callers must run
     * prepareView first with the same newViewNr. Menu items track the current club: the entry for
     * the new view is hidden and the entry for the previous view (viewNr greater than 0) is shown
     * again.
     */
    private void switchView(Menu menu, int viewNr, int newViewNr) {
        // Numbers outside 1..getAnzClubs() fall back to DEFAULT_VIEW, which covers 0 and the -1
        // sent from onStart.
        if (newViewNr <= 0 || newViewNr > nghbView.getAnzClubs()) {
        	newViewNr = DEFAULT_VIEW;
        }
    	if (menu != null) {
        	MenuItem mi = menu.findItem(firstMnuIndClubs + newViewNr - 1);
        	if (mi != null) {
        		mi.setVisible(false);
        	}
        	if (viewNr > 0) {
            	mi = menu.findItem(viewNr + firstMnuIndClubs - 1);
            	if (mi != null) {
            		mi.setVisible(true);
            	}
        	}
    	}
    	activeViewNr = newViewNr;
		nghbDialogNr = this.activeViewNr + NEXT_DIALOG - 1; // neighbour dialogs are dynamic
    	// The next child is always the one not now displayed, so consecutive calls alternate
    	// between lists 0 and 1.
    	int nextView = (nghbViewSwitcher.getDisplayedChild()) == 0 ? 1 : 0;
    	nghbViewSwitcher.setDisplayedChild(nextView);
        // A list's item click handler is attached the first time that list is shown, and never
        // replaced after that.
        if (nghbListView[nextView].getOnItemClickListener() == null) {
            nghbListView[nextView].setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Loads club view newViewNr into the list that is currently hidden and updates the title and
     * buttons. Nothing is loaded when newViewNr equals viewNr. doReset is passed through to
     * nghbView.activateView.
     */
    private void prepareView(Menu menu, int viewNr, int newViewNr, boolean doReset) {
        if (newViewNr <= 0 || newViewNr > nghbView.getAnzClubs()) {
        	newViewNr = DEFAULT_VIEW;
        }
		int nextView = (nghbViewSwitcher.getDisplayedChild()) == 0 ? 1 : 0;
		if (newViewNr != viewNr) { // really new view
	    	nghbView.activateView(nghbListView[nextView],newViewNr, pd.updFreq, doReset);
	    	setTitleAndButtons(newViewNr, false);
		}
    }
    
    /**
     * index1B is the 1-based club number, and the neighbours wrap around. With 5 clubs, index 1
     * gives left 5 and right 2, and index 5 gives left 4 and right 1. The menu pass also rebuilds
     * each club entry whose title no longer matches the current short name and hides the entry of
     * the active club.
     */
    public void setTitleAndButtons(int index1B, boolean forceUpd) {
		String[] shortClubs = nghbView.getShortClubNames();
		int anzClubs = shortClubs.length;
		int nextIndex = index1B >= anzClubs ? 1 : index1B + 1;
		int prevIndex = index1B <= 1 ? anzClubs : index1B - 1;
   		String leftName = nghbView.getShortClubName(prevIndex - 1);
   		String rightName = nghbView.getShortClubName(nextIndex - 1);
    	String title = nghbView.getShortClubName(index1B - 1);
        setMyTitle(getString(R.string.neighbour) + ": " + title);
   		leftButton.setText(leftName);
   		rightButton.setText(rightName);
   		nghbTextView.setText(nghbView.getLongClubName(index1B - 1));
		if (optMenu != null) {
			String actName = nghbView.getActClubName();
			for (int ix = 0; ix < shortClubs.length; ix++) {
				MenuItem mi = optMenu.findItem(firstMnuIndClubs + ix);
	        	// Replaces a club menu entry whose title differs from the current short name, so
	        	// the menu follows a reloaded club list.
	        	if (mi != null && !mi.getTitle().equals(shortClubs[ix])) {
	        		optMenu.removeItem(firstMnuIndClubs + ix);
	        		mi = null;
	        	}
	        	if (mi == null) {
	        		optMenu.add(Menu.NONE, firstMnuIndClubs + ix, Menu.NONE, shortClubs[ix]);
	        	}	        		
				if (shortClubs[ix].equals(actName)) {
					optMenu.findItem(firstMnuIndClubs + ix).setVisible(false);
				}
			}	
		}
    }
    
    /**
     * Steps one club left or right and wraps around at both ends. From view 1 left goes to
     * getNrClubs(), and from the last view right goes to 1. The horizontal slide animations are
     * set before the switch so they apply to this flip.
     */
    private void movePosition(int direction) {
    	int newViewNr = activeViewNr;
    	if (direction == DIRECTIONLEFT) {
    		nghbViewSwitcher.setOutAnimation(slscOutToRight);
    		nghbViewSwitcher.setInAnimation(slscInFromLeft);
    		newViewNr--;
    		if (newViewNr <= 0) {
    			newViewNr = nghbView.nghbList.getNrClubs();
    		}
    	} else if (direction == DIRECTIONRIGHT) {
    		nghbViewSwitcher.setOutAnimation(slscOutToLeft);
    		nghbViewSwitcher.setInAnimation(slscInFromRight);
			newViewNr++;
	   		if (newViewNr > nghbView.nghbList.getNrClubs()) {
	   			newViewNr = 1;
	   		}
    	}
    	// With a single club the step wraps back to the same view, so nothing is reloaded or
    	// flipped.
    	if (newViewNr != activeViewNr) {
	    	prepareView(optMenu, activeViewNr, newViewNr, false);
	    	switchView(optMenu, activeViewNr, newViewNr);
    	}
    }
    
    /**
     * Jumps straight to a club chosen from the menu using vertical animations, which replace any
     * horizontal ones set earlier.
     */
    private void blendPosition(int newViewNr) {
    	if (newViewNr != activeViewNr) {
	    	prepareView(optMenu, activeViewNr, newViewNr, false);
	    	// With N = getNrClubs() and N = 5, moving 2 to 4 or 4 to 1 slides up. Moving 1 to 4 or
	    	// 3 to 1 slides down. A forward jump from view 1 to N - 1 counts as downward, and a
	    	// jump from N - 1 to view 1 counts as upward.
	    	if (newViewNr > activeViewNr && 
	    			(newViewNr != nghbView.nghbList.getNrClubs() - 1 || activeViewNr > 1)
	    			|| activeViewNr == nghbView.nghbList.getNrClubs() - 1 && newViewNr <= 1) {
				nghbViewSwitcher.setOutAnimation(blslOutToTop);
				nghbViewSwitcher.setInAnimation(blslInFromBottom);
	    	} else {
				nghbViewSwitcher.setOutAnimation(blslOutToBottom);
				nghbViewSwitcher.setInAnimation(blslInFromTop);
				}
	    	switchView(optMenu, activeViewNr, newViewNr);
     	}
    }

    private void setShowAsAction(MenuItem item) {
		// With IF_ROOM the club entries appear in the action bar only when there is space, and
		// otherwise stay in the overflow menu.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

	/**
	 * Shared by both lists: a tap records the position, which is saved in the bundle, and opens
	 * the detail dialog of the current club view.
	 */
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedIndex = position;
	        nghbView.setSelectedItem(position);
	        myShowDialog(nghbDialogNr);
		}
	};

	/**
	 * Reloads pd from the shared preferences. When checkFontEffect is true, a font scale that
	 * differs from the one used at creation shows a note that the change applies at the next
	 * start. If that check throws, an error is shown and the scale falls back to 1.0.
	 */
	private void updateFromSharedPreferences(boolean checkFontEffect) {
 		pd.getFromSharedPreferences(this);
 		if (checkFontEffect) {
 			try {
 				if (pd.fontScaleFactor != selectedFontscaleFactor) {
 					showMessageDialog(getString(R.string.atnextstart));
 				}
 			} catch (Exception e) {
 				showErrorDialog(getString(R.string.errloadsetting) + e.getLocalizedMessage());
 				pd.fontScaleFactor = 1.0f; // continue with default setting
 			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
 	         // Settings changed in the preferences screen are reread with the font check, and
 	         // prefsCalled is set for onBackPressed.
 	         case SHOW_PREFERENCESWH: updateFromSharedPreferences(true); prefsCalled = true; break;
	         case SHOW_GALLERY: System.out.println("Result:" + resultCode + ", Intent: " + data); break;
	         default: break;
         }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.nghbmenu, menu);
		// Club entries are given ids counting up from the number of inflated items, so
		// firstMnuIndClubs is this count.
		firstMnuIndClubs = menu.size();
	    String[] shortClubs = nghbView.getShortClubNames();
	    for (int ix = 0; ix < shortClubs.length; ix++) {
	        MenuItem mi = menu.add(Menu.NONE, firstMnuIndClubs + ix, Menu.NONE, shortClubs[ix]);
	        if(showAsAction){
	           setShowAsAction(mi);
	        }
	        if (shortClubs[ix].equals(nghbView.getActClubName())) {
	        	mi.setVisible(false);
	        }
	    }
	    // The menu is kept so that switchView and setTitleAndButtons can later hide, show or
	    // rebuild club entries.
	    optMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int menuItemIndex = item.getItemId();
		// Handle all of the possible menu actions.
		switch (menuItemIndex) {
			case R.id.nghbmnu_prefs: startActivityForResult(new Intent(this, PreferenceWithHeaders.class), SHOW_PREFERENCESWH);
				break;
			case R.id.nghbmnu_lastupd:
				myShowDialog(LASTUPD_DIALOG);
				break;
			case R.id.mnu_gal:
				startActivityForResult(new Intent(this, GalerieGActivity.class), SHOW_GALLERY);
				break;
			case R.id.nghbmnu_update:
				try {
					nghbView.reloadNeighbourList(false);  // enforceUpd = false
				} catch (Exception e) {
					showErrorDialog(e.getLocalizedMessage());
				}
				break;
				
			case R.id.nghbmnu_updateforce:
				try {
					nghbView.reloadNeighbourList(true);  // enforceUpd = true
				} catch (Exception e) {
					showErrorDialog(e.getLocalizedMessage());
				}
				break;
				
			default:
			    String[] shortClubs = nghbView.getShortClubNames();
				// Only ids in the club range map to a view, as id - firstMnuIndClubs + 1; the
				// method returns false here even after a jump.
				if (menuItemIndex >= firstMnuIndClubs && menuItemIndex < firstMnuIndClubs + shortClubs.length) {
					blendPosition(menuItemIndex - firstMnuIndClubs + 1);
				}
				return(false);
		};
		return(true);
	}
	
	/**
	 * Builds an untitled, cancelable dialog from layoutId and sets the title text when the layout
	 * has titleViewId. The text view holds the dialog in its tag, so tapping the text dismisses it
	 * and first detaches it from nghbView. Creating the dialog marks newDialogNr as active.
	 */
	private Dialog createNghbDialog(String title, int layoutId, int titleViewId, int textViewId, int newDialogNr) {
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(layoutId, null);
        Dialog myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(view);
        myDialog.setCancelable(true);
        TextView titletv = (TextView)view.findViewById(titleViewId);
        if (titletv != null) {
        	titletv.setText(title);
        }
        TextView infoTextView = (TextView)view.findViewById(textViewId);
        if (infoTextView != null) {
            infoTextView.setTag(myDialog);
    		infoTextView.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
     				if (nghbView != null) {
     					nghbView.setDialogView(null);
     				}
    	        	Dialog mDialog = (Dialog) v.getTag();
    				if (mDialog != null) {
    					mDialog.dismiss();
    				}
    			}
    		});
     	}
		activeDialogNr = newDialogNr;
		return myDialog;
	}
	
	public Dialog createDialog(int newDialogNr) {
		// After recreation from the bundle, only the dialog that was open may be created; other
		// requests return null until its dismissal sets activeDialogNr to -1.
		if (startedFromSIS && activeDialogNr >= 0 && activeDialogNr != newDialogNr ) { // a new instance, start with original dialog
			return null;  
		}
		switch (newDialogNr) {
			case FIN_DIALOG: 
				return createNghbDialog(getString(R.string.question), R.layout.knubbiask , R.id.knubbi_title_text, R.id.knubbiAskView, newDialogNr);
			case MESSAGE_DIALOG:
				return createNghbDialog(getString(R.string.message), R.layout.knubbimess , R.id.knubbi_title_text, R.id.knubbiMessageView, newDialogNr);
			case FEHLER_DIALOG:
				return createNghbDialog(getString(R.string.message), R.layout.knubbimess , R.id.knubbi_title_text, R.id.knubbiMessageView, newDialogNr);
			case LASTUPD_DIALOG:
				return createNghbDialog(getString(R.string.titlelastupd), R.layout.knubbilastupd , R.id.knubbi_title_text, R.id.knubbiLastUpdView, newDialogNr);
			case NGHBWEB_DIALOG:
				return createNghbDialog(getString(R.string.titleknubbiweb), R.layout.knubbilastupd , R.id.knubbi_title_text, R.id.knubbiLastUpdView, newDialogNr);
			case NGHBCLUB_DIALOG:
				return createNghbDialog(getString(R.string.neighbour) + ": " + nghbView.getActClubName(),
					R.layout.nghbdetails, R.id.nghb_title_text, R.id.nghbDetailsTextView, newDialogNr);
			default: ; // scroll down and check whether it is a neighbour dialog
		}
        String[] shortClubs = nghbView.getShortClubNames();
        // Numbers 1 to 6 are handled above, and a number in NEXT_DIALOG .. NEXT_DIALOG + clubs - 1
        // is a neighbour detail dialog; with 4 clubs that is 7 to 10. Anything else gives null,
        // which myShowDialog ignores.
        if (newDialogNr >= NEXT_DIALOG && newDialogNr < NEXT_DIALOG + shortClubs.length) {
			return createNghbDialog(getString(R.string.neighbour) + ": " + nghbView.getActClubName(),
				R.layout.nghbdetails, R.id.nghb_title_text, R.id.nghbDetailsTextView, newDialogNr);
        }
        return null;
	}
	
	/**
	 * With a non-null message, that text is shown and the detail scroll view is hidden if the
	 * layout has one. With null, nghbView fills the dialog with neighbour details.
	 */
	private void prepareNghbDialog(int newDialogNr, Dialog myDialog, int titleViewId, int textViewId, String message) {
		TextView title = (TextView)myDialog.findViewById(titleViewId);
		// we have to keep track of dismissed dialog, otherwise we can not decide whether it is a new instance
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Resetting to -1 on dismissal stops onStart from reopening the dialog and lifts
				// the restriction in createDialog.
				if (activeDialogNr >= 0) {
					activeDialogNr = -1;
				}
			}
		});

		if (message == null) {
			if (nghbView == null) { // we do not have a valid data source
				TextView infoTextView = (TextView)myDialog.findViewById(textViewId);
				infoTextView.setText(getString(R.string.spuriousdialog));
				myDialog.dismiss();
			} else {
	        	nghbView.setDialogView(myDialog);
	        	nghbView.fillDetails(myDialog, title);
			}
		} else {
			TextView infoTextView = (TextView)myDialog.findViewById(textViewId);
			infoTextView.setText(message);
	  		ScrollView scrollView = (ScrollView)myDialog.findViewById(R.id.knubbiNghbDetailScroll);
	  		if (scrollView != null) {
	  			scrollView.setVisibility(View.GONE);
	  		}
		}
		activeDialogNr = newDialogNr;
	}
	
	/**
	 * Fills a dialog from createDialog with the text for its number and records it as the active
	 * dialog.
	 */
	public void prepareDialog(int newDialogNr, Dialog myDialog) {
		switch (newDialogNr) {
			case MESSAGE_DIALOG:
				String msg = message == null ? getString(R.string.messwomess) : message;
				prepareNghbDialog(newDialogNr, myDialog, R.id.knubbi_title_text, R.id.knubbiMessageView, msg);
				activeDialogNr = MESSAGE_DIALOG;
				break;	
			case LASTUPD_DIALOG:
		    	SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()); 
		    	dateFmt.setTimeZone(TimeZone.getDefault());
				// Both values are passed to SimpleDateFormat.format and so read as milliseconds
				// since the epoch. A value of 0 or less shows the no-check text for the update
				// time, or leaves out the modified line.
				long lastUpd = nghbView.nghbList.getLastUpdChecked();
				long lastMod = nghbView.nghbList.getLastModified();
				String message = lastUpd > 0 ? getString(R.string.checked)
						+ ": " + dateFmt.format(lastUpd) : getString(R.string.nonigela);
				message = lastMod > 0 ? message + "\n" +
					getString(R.string.modified) + ": " + dateFmt.format(lastMod) : message;
				prepareNghbDialog(newDialogNr, myDialog, R.id.knubbi_title_text, R.id.knubbiLastUpdView, message);
				activeDialogNr = LASTUPD_DIALOG;
				break;
			case NGHBWEB_DIALOG:
				// guide user to web for brief explanation
				prepareNghbDialog(newDialogNr, myDialog, R.id.knubbi_title_text, R.id.knubbiLastUpdView,
						getString(R.string.knubbiinfo)
					+ getString(R.string.knubbi_base));
				activeDialogNr = NGHBWEB_DIALOG;
				break;
			case NGHBCLUB_DIALOG:
				String clName = nghbView.getLongClubName(activeViewNr - 1);
				String address = nghbView.getClubAddon(activeViewNr - 1);
				prepareNghbDialog(newDialogNr, myDialog, R.id.nghb_title_text, R.id.nghbDetailsTextView, clName + "\n" + address);
				activeDialogNr = NGHBCLUB_DIALOG;
				break;
			case FIN_DIALOG:
				prepareNghbDialog(newDialogNr, myDialog, R.id.knubbi_title_text, R.id.knubbiAskView, getString(R.string.quitmessage));
		        Button btnOk = (Button)myDialog.findViewById(R.id.knubbiOkButton);
	        	  btnOk.setOnClickListener(new OnClickListener() {
	        			public void onClick(View v) {
	        				finish();
	        			}
	        	});
    			activeDialogNr = FIN_DIALOG;
				break;
			case FEHLER_DIALOG:
				// A local variable named message is in scope here from the LASTUPD case, so
				// this.message is needed to read the field.
				String errMsg = this.message == null ? getString(R.string.messwomess) : this.message;
				prepareNghbDialog(newDialogNr, myDialog, R.id.knubbi_title_text, R.id.knubbiMessageView, errMsg);
				activeDialogNr = FEHLER_DIALOG;
				break;
			default:
				// scroll down and check whether it is a neighbour dialog
		}
		
        String[] shortClubs = nghbView.getShortClubNames();
		// The switch cases cover numbers below NEXT_DIALOG only, so this runs just for neighbour
		// dialogs and passes null so that nghbView supplies the details.
		if (newDialogNr >= NEXT_DIALOG && newDialogNr < NEXT_DIALOG + shortClubs.length) {
			prepareNghbDialog(newDialogNr, myDialog, R.id.nghb_title_text, R.id.nghbDetailsTextView, null);
			activeDialogNr = newDialogNr;
		}
	}

	// react to left or right key
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The superclass handles the key first; the D-pad is handled only when the superclass does
        // not consume it.
        if (super.onKeyUp(keyCode, event)) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                	movePosition(DIRECTIONLEFT);
                	return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                	movePosition(DIRECTIONRIGHT);
                	return true; 
           }
        }
        return false;
    }
    
	/**
	 * Creates, fills and shows a dialog that cannot be closed by touching outside it, and stores
	 * it in the field that onStart checks. A null from createDialog means nothing is shown.
	 */
	private void myShowDialog(int newDialogNr) {

		Dialog nghbDialog = createDialog(newDialogNr);
		if (nghbDialog != null) { // if it is interrupted, it might be recreated from activeDialogNr and called again
	  		prepareDialog(newDialogNr, nghbDialog);
  			nghbDialog.setOwnerActivity(this);
  			nghbDialog.setCanceledOnTouchOutside(false);
			nghbDialog.show();
			this.nghbDialog = nghbDialog;
		}
	}

	/**
	 * While paused the text waits in pendingMessage. Otherwise it is stored in message, which the
	 * bundle saves and prepareDialog reads.
	 */
	public void showMessageDialog(String newMessage) {
		if (paused) {
			pendingMessage = newMessage;
		} else {
			message = newMessage;
        	myShowDialog(MESSAGE_DIALOG);
		}
	}

	/**
	 * Same as showMessageDialog but opens the error dialog. A text held while paused is shown
	 * later through the message dialog in onResume.
	 */
	public void showErrorDialog(String newMessage) {
		if (paused) {
			pendingMessage = newMessage;
		} else {
			message = newMessage;
        	myShowDialog(FEHLER_DIALOG);
		}
	}
}
