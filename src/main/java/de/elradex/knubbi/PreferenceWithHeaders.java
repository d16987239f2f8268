/*
 * Builds the settings screen from a header resource and accepts only nested fragment classes of
 * this activity through isValidFragment. Each fragment reads the current values from the shared
 * PreferenceData pd inherited from Preferences and shows them in brackets at the end of a
 * preference summary. On a change it rewrites that bracket and updates pd's field in memory, and
 * returning true lets the framework store the new value. Preferences.onCreate has to run before
 * any fragment so that pd is set.
 */
package de.elradex.knubbi;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class PreferenceWithHeaders extends Preferences {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must stay first: the parent sets pd and showFooterImageWhenLandscape, which the rest of
		// this method reads.
		super.onCreate(savedInstanceState);
		pd.fillKalenderList(this, false);
		
		// The footer image is only added in header mode, so iv stays null otherwise.
		if (hasHeaders()) {
	        this.iv = new ImageView(this);
	        iv.setBackgroundResource(R.drawable.inthrumiddleshape);
	        iv.setImageResource(R.drawable.knubbilogotrans);
	        iv.setAdjustViewBounds(true);
	        this.setListFooter(this.iv);     
	        if (this.appContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE && !this.showFooterImageWhenLandscape) this.iv.setVisibility(View.GONE);
	        else this.iv.setVisibility(View.VISIBLE);
		}
	}
   
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Applies the same rule as onCreate so the footer follows the new orientation.
	    if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE && !this.showFooterImageWhenLandscape) this.iv.setVisibility(View.GONE);
	    else this.iv.setVisibility(View.VISIBLE);
	    super.onConfigurationChanged(newConfig);
	}
   
   @Override
   public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
   }

   @Override
   public boolean isValidFragment(String name) {
	   // Nested class names have the form "Outer$Inner", e.g.
	   // "de.elradex.knubbi.PreferenceWithHeaders$PrefsAllgFragment"; the part before '$' must equal
	   // this activity's class name.
	   String myName = getComponentName().getClassName();
	   int idx = name.indexOf('$');
	   // only nested fragment classes of this activity are valid
	   if (idx < 0) return false;
	   String shortName = name.substring(0, idx);
	   return shortName.equals(myName);
   }

   
   /**
    * Marks the VERSION title with " (r)" or " (d)" from pd.isReleaseBuild, which Preferences sets
    * via checkReleaseBuild; e.g. "Version" becomes "Version (d)" on a debug-signed build.
    */
   public static class PrefsCopyrightFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_copyright);

			PreferenceScreen ps = this.getPreferenceScreen();
            CharSequence s = ps.findPreference("VERSION").getTitle();
            s = s + (pd.isReleaseBuild?" (r)":" (d)");
			ps.findPreference("VERSION").setTitle(s);
		}
   }

   public static class PrefsWorkModiFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_workmodi);
			PreferenceScreen ps = this.getPreferenceScreen();
            Preference p = ps.findPreference(PreferenceData.DEBUG_MODE);
            // Disabled preferences also look greyed out, so the debug switch is visibly locked
            // unless debug mode is allowed.
            p.setEnabled(pd.debugModeAllowed);
            p.setShouldDisableView(!pd.debugModeAllowed);
            
            // Skipped until the settings are loaded, since updFreq starts at -1.
            if (pd.updFreq>0) {
	            p = ps.findPreference(PreferenceData.PREF_UPDATE_FREQ);
	            p.setSummary(p.getSummary()+" ("+pd.updFreq+")");
				p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference p, Object newValue) {
	           		 String s = p.getSummary()+"";
	           		 // Keeps the text up to and including the last '(' and puts the new value
	           		 // after it: "Interval (5)" with new value "10" becomes "Interval (10)". The
	           		 // value arrives as a String because the stored setting is a string.
	           		 s = s.substring(0,s.lastIndexOf('(')+1)+newValue+")";
	           		 p.setSummary(s);
	           		 pd.updFreq = Integer.valueOf((String)newValue);
	           		 return true;
	           	 }
	           });
            }
            p = ps.findPreference(PreferenceData.FONT_SCALE_FACTOR);
            p.setSummary(p.getSummary()+" ("+pd.fontScaleFactor+")");
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference p, Object newValue) {
           		 String s = p.getSummary()+"";
           		 s = s.substring(0,s.lastIndexOf('(')+1)+newValue+")";
           		 p.setSummary(s);
           		 pd.fontScaleFactor = Float.valueOf((String)newValue);
           		 return true;
           	 }
           });

           // The sync calendar uses selector 'a' with list suffix "an", and the call calendar
           // below uses 'A' with "An"; the summary is set before the lists and refreshed on every
           // change.
           p = ps.findPreference(PreferenceData.TERM_KALENDER_SYNC);
           pd.setKalSummary(p, 'a');
           pd.setKalLists((ListPreference) p, "an");
		   p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference p, Object newValue) {
           		 // true saves the choice, and this call must come before setKalSummary so the
           		 // summary shows the newly selected calendar.
           		 pd.setSelectedKalender((String)newValue, 'a', true);
           		 pd.setKalSummary(p, 'a');
           		 return true;
           	 }
           });
		   p = ps.findPreference(PreferenceData.TERM_KALENDER_CALL);
           pd.setKalSummary(p, 'A');
           pd.setKalLists((ListPreference) p, "An");
		   p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference p, Object newValue) {
           		 pd.setSelectedKalender((String)newValue, 'A', true);
           		 pd.setKalSummary(p, 'A');
           		 return true;
           	 }
           });
			
		}
   }

   public static class PrefsSongplayingFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_songplaying);
            PreferenceScreen ps = this.getPreferenceScreen();
            
			Preference p = ps.findPreference(PreferenceData.LYR_TIME_OFFSET);
            p.setSummary(p.getSummary()+" ("+pd.lyrOffset+")");
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
           	         public boolean onPreferenceChange(Preference p, Object newValue) {
	           		 String s = p.getSummary()+"";
	           		 s = s.substring(0,s.lastIndexOf('(')+1)+newValue+")";
	           		 p.setSummary(s);
	           		 pd.lyrOffset = Integer.valueOf((String)newValue);
	           		 return true;
           	 }
           });
            
            if (pd.nrVerses>0) {
	            p = ps.findPreference(PreferenceData.NR_SHOW_VERSES);
				// Shows the verse count divided by the square root of the font scale, rounded to
				// two decimals; e.g. 2 verses at scale 1.5 gives 2/1.2247 = 1.633, shown as 1.63.
				// pd.nrVerses itself keeps the unscaled integer.
				float showV = Math.round(pd.nrVerses*100f/(float)Math.sqrt(pd.fontScaleFactor))/100f;
	            p.setSummary(p.getSummary()+" ("+showV+")");  
	           	p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          	         public boolean onPreferenceChange(Preference p, Object newValue) {
	           		 String s = p.getSummary()+"";
	           		 // The new integer is scaled the same way for display, while the unscaled
	           		 // value goes into pd.nrVerses.
	           		 float showVal = Math.round(Integer.valueOf((String) newValue) *100f/(float)Math.sqrt(pd.fontScaleFactor))/100f;
	           		 int idx = s.lastIndexOf('(')+1;
	           		 s = s.substring(0,idx)+showVal+")";  
	           		 p.setSummary(s);
	           		 pd.nrVerses = Integer.valueOf((String)newValue);
	           		 return true;
	           	 }
		           });
            }
		}
   }

   /**
    * Only loads its resource; its settings are not mirrored into pd here.
    */
   public static class PrefsAllgFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_allg);
		}
	}

}
