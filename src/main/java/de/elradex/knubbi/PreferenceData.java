/*
 * Keeps the app's settings in one process-wide object. getInstance creates it from a Context, and
 * getFromSharedPreferences copies the stored values from the default SharedPreferences into public
 * fields, falling back to the DEFAULT_ constants. Calendar work goes to a KalenderList made in the
 * constructor, and most wrappers return a fallback when that list is null. The key constants are
 * the same SharedPreferences keys the settings fragments look up. checkReleaseBuild sets
 * isReleaseBuild from the package signature.
 */
package de.elradex.knubbi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PreferenceData {
	/**
	 * Created on the first getInstance call and never replaced, so the Context passed to later
	 * calls is ignored.
	 */
	private static PreferenceData instance = null;

	public Context appContext=null;
	
	public String verein = null;

	public boolean isReleaseBuild;
	public boolean debugModeAllowed = false;
	
	public boolean debugMode = false;
	public boolean askForExit = true;
	public boolean loadKeywords = true;
	/**
	 * Stays -1 until getFromSharedPreferences runs; the work-modes fragment only shows and wires
	 * the update-frequency setting when this is above 0.
	 */
	public int updFreq = -1;
	public int lyrOffset = 0;
	/**
	 * Same -1 marker as updFreq; the song-playing fragment skips the verse setting until this is
	 * above 0.
	 */
	public int nrVerses = -1;
	public float fontScaleFactor = 1.0f;
	public String spezDebug = "";

	public KalenderList kl = null;  
	
	public static final String ASK_FOR_EXIT = "ASK_FOR_EXIT";
	public static final String LOAD_KEYWORDS = "LOAD_KEYWORDS";
	public static final String DEBUG_MODE = "DEBUG_MODE";
	public static final String DEBUG_MODE_ALLOWED = "DEBUG_MODE_ALLOWED";
	public static final String SPEZ_CODE = "SPEZ_CODE";
	public static final String PREF_UPDATE_FREQ = "PREF_UPDATE_FREQ";
	public static final String NR_SHOW_VERSES = "NR_SHOW_VERSES";
	public static final String LYR_TIME_OFFSET = "LYR_TIME_OFFSET";
	public static final String FONT_SCALE_FACTOR = "FONT_SCALE_FACTOR";
	public static final String TERM_KALENDER_CALL = "TERM_KALENDER_CALL";
	public static final String TERM_KALENDER_SYNC = "TERM_KALENDER_SYNC";
	public static final String LOAD_VIACVS = "LOAD_VIACVS";
	public static final String GAL_SORT_VALUE = "GAL_SORT_VALUE";
	public static final String MTGL_SORT_VALUE = "MTGL_SORT_VALUE";
	
	public static final boolean DEFAULT_ASK_FOR_EXIT = true;
	public static final boolean DEFAULT_LOAD_KEYWORDS = true;
	public static final boolean DEFAULT_DEBUG_MODE = false;
	public static final String DEFAULT_SPEZ_CODE = "";
	public static final String DEFAULT_DEBUG_CODE = "";
	/**
	 * Numeric settings are stored as strings, so each has a string default; the catch in
	 * getFromSharedPreferences uses the numeric twin, so keep every pair equal.
	 */
	public static final String DEFAULT_UPDATE_FREQ_STR = "5";
	public static final int DEFAULT_UPDATE_FREQ = 5;
	public static final String DEFAULT_NR_SHOW_VERSES_STR = "2";
	public static final int DEFAULT_NR_SHOW_VERSES = 2;
	public static final String DEFAULT_LYR_TIME_OFFSET_STR = "-400";
	public static final int DEFAULT_LYR_TIME_OFFSET = -400;
	public static final String DEFAULT_FONT_SCALE_FACTOR_STR = "1.0";
	public static final float DEFAULT_FONT_SCALE_FACTOR = 1.0f;
	public static final int DEFAULT_GAL_SORT_VALUE = 3;
	public static final String DEFAULT_MTGL_SORT_VALUE = "vorname";

	public static final String NGHB_NAME_PREFIX = "Nachbar";
	public static final String VORST_NAME_PREFIX = "Vorstand";
	public static final String OFFZ_NAME_PREFIX = "Offizier";
	
    private PreferenceData(Context context) {
		appContext = context;
		kl = new KalenderList(this);
    	verein = appContext.getString(R.string.Verein);
    }
    
    public static PreferenceData getInstance(Context context) {
    	if (instance == null) {
    		instance = new PreferenceData(context);
    	}
    	return instance;
    }
	
    
    public void getFromSharedPreferences(Activity prefAct) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
    	
    	try {
	    	this.askForExit = settings.getBoolean(ASK_FOR_EXIT, DEFAULT_ASK_FOR_EXIT);
	    	this.loadKeywords = settings.getBoolean(LOAD_KEYWORDS, DEFAULT_LOAD_KEYWORDS);
	    	this.debugMode = settings.getBoolean(DEBUG_MODE, DEFAULT_DEBUG_MODE);
	    	// A stored value that does not parse throws NumberFormatException and lands in the
	    	// catch below.
	    	this.updFreq = Integer.valueOf(settings.getString(PREF_UPDATE_FREQ, DEFAULT_UPDATE_FREQ_STR));
	    	this.nrVerses = Integer.valueOf(settings.getString(NR_SHOW_VERSES, DEFAULT_NR_SHOW_VERSES_STR));
	    	this.lyrOffset = Integer.valueOf(settings.getString(LYR_TIME_OFFSET, DEFAULT_LYR_TIME_OFFSET_STR));
	    	this.fontScaleFactor = Float.valueOf(settings.getString(FONT_SCALE_FACTOR, DEFAULT_FONT_SCALE_FACTOR_STR));
	    	this.spezDebug = settings.getString(SPEZ_CODE, DEFAULT_SPEZ_CODE);
    	} catch (Exception e) {
    		// Resets only the numeric fields and loadKeywords; askForExit, debugMode and spezDebug
    		// keep whatever was read before the failure. Example: if LYR_TIME_OFFSET holds a
    		// non-number, updFreq and nrVerses were already parsed but are overwritten with 5 and
    		// 2, and lyrOffset becomes -400.
    		this.updFreq = DEFAULT_UPDATE_FREQ;
    		this.loadKeywords = DEFAULT_LOAD_KEYWORDS;
    		this.nrVerses = DEFAULT_NR_SHOW_VERSES;
    		this.lyrOffset = DEFAULT_LYR_TIME_OFFSET;
    		this.fontScaleFactor = DEFAULT_FONT_SCALE_FACTOR;
    	}
    	// A separate try, so a calendar failure cannot undo the settings read above.
    	try {
	    	// "0" is the id used when no calendar has been saved; 'a' selects the sync calendar
	    	// and 'A' the call calendar, and false keeps the values just read from being written
	    	// back.
	    	String defKalSync = settings.getString(TERM_KALENDER_SYNC, "0");
	    	String defKalCall = settings.getString(TERM_KALENDER_CALL, "0");
	    	if (kl.kalenderList==null) kl.fillKalenderList(prefAct, false);
	    	kl.setSelectedKalender(defKalSync, 'a', false);
	    	kl.setSelectedKalender(defKalCall, 'A', false);
    	} catch (Exception e) {
    	}
    }
    
    protected void fillKalenderList(Activity context, boolean refresh) {
    	if (this.kl!=null) this.kl.fillKalenderList(context, refresh);
    }

	// debug builds are signed with the "Android Debug" certificate
	public void checkReleaseBuild()  {
	   try {
	      PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
	      // Only the first signature is checked; with no signatures, isReleaseBuild keeps its
	      // previous value, which is false on a fresh object.
	      if (pInfo.signatures.length > 0) isReleaseBuild = (!(new String(pInfo.signatures[0].toByteArray()).contains("Android Debug")));
	   }
	   catch (PackageManager.NameNotFoundException e) {
	      e.printStackTrace();
	   }
	}

	public void setSelectedKalender(String kId, char intOrExt, boolean saveToShPref) {
    	if (this.kl!=null) this.kl.setSelectedKalender(kId, intOrExt, saveToShPref);
	}
	
	/**
	 * Puts the selected calendar's name in brackets at the end of the summary, replacing an
	 * earlier bracketed name instead of adding another; no selection gives empty brackets.
	 * Example: "Sync" becomes "Sync (Home)", and a later call with calendar Work gives "Sync
	 * (Work)".
	 */
	public void setKalSummary(Preference p, char intOrExt) {
    	if (this.kl!=null) {
	    	KalenderInfo ki = this.kl.getSelectedKalender(intOrExt);
	    	String kN = (ki==null?"":ki.getName());
	    	String summary = p.getSummary()+"";
	    	if (summary.lastIndexOf(')')==summary.length()-1) summary = summary.substring(0, summary.lastIndexOf('(')+1) + kN + ")";
	    	else summary = summary + " (" + kN + ")";
	        p.setSummary(summary); 
    	}
	}
	
	/**
	 * ListPreference pairs entries and entry values by index, so both arrays come from the same
	 * suffix and must match in length and order.
	 */
	public void setKalLists(ListPreference listPref, String suffix) {
    	if (this.kl!=null) {
		    	CharSequence[] kIds = this.kl.getKalenderIdList(suffix);
		    	CharSequence[] kNames = this.kl.getKalenderNameList(suffix);    	
				listPref.setEntryValues(kIds);
				listPref.setEntries(kNames); 
    	}
	}

	public KalenderInfo getSelectedKalender(char intOrExt) {
		return (this.kl==null?null:this.kl.getSelectedKalender(intOrExt));
	}
	
	public Intent getSelectedKalenderIntent() {
		return (this.kl==null?null:this.kl.getSelectedKalenderIntent());
	}

	public String checkSaveTermineToKal(ArrayList<KnubbiTermItem> termItems) {
		return (this.kl==null?appContext.getString(R.string.no_calendar):this.kl.checkSaveTermineToKal(termItems));
	}

	/**
	 * Unlike the wrappers above, these two use kl without a null check and rely on the constructor
	 * having set it; debugMode is passed through to KalenderList.
	 */
	public KnubbiAsyncErg addTermineToKal(long kalId, KnubbiTermItem termItem) {
		return kl.addTermineToKal(kalId, termItem, debugMode);
	}

	public KnubbiAsyncErg delTermineFromKal(long kalId, KnubbiTermItem termItem) {
		return kl.delTermineFromKal(kalId, termItem, debugMode);
	}

}
