/*
 * Loads the preference entries from an XML resource and appends each tracked setting's current
 * value, taken from the inherited pd object, to its summary in parentheses. Change listeners then
 * rewrite that parenthesized value and copy the parsed new value back into pd, so pd follows the
 * screen while it is open. The debug-mode entry is usable only when pd.debugModeAllowed holds, and
 * the version title gets a build-type marker.
 */
package de.elradex.knubbi;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class PreferencesWoHeaders extends Preferences {

    /// read the prefs XML definition
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen prefScreen = getPreferenceScreen();
                
        Preference pref = prefScreen.findPreference("DEBUG_MODE");
        // Enabling the entry and greying its view both follow the same flag, so a disallowed debug
        // mode is shown but cannot be selected.
        pref.setEnabled(pd.debugModeAllowed);
        pref.setShouldDisableView(!pd.debugModeAllowed);
        // The update-frequency entry is decorated and watched only for a positive pd.updFreq;
        // otherwise its summary stays plain and changes to it do not reach pd here.
        if (pd.updFreq > 0) {
            pref = prefScreen.findPreference("PREF_UPDATE_FREQ");
            String newSumm = pref.getSummary() + " (" + pd.updFreq + ")";
            pref.setSummary(newSumm);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference lPref, Object newVal) {
                    String summ = lPref.getSummary() + "";
                    // Keeps everything up to the last '(' appended above and swaps the value, e.g.
                    // "Update rate (5)" with new value "10" becomes "Update rate (10)"; using the
                    // last '(' leaves parentheses in the base text intact.
                    int pos = summ.lastIndexOf('(') + 1;
                    summ = summ.substring(0, pos) + newVal + ")";
                    lPref.setSummary(summ);
                    // The new value arrives as a String and must parse as an integer.
                    pd.updFreq = Integer.valueOf((String)newVal);
                    return true;
                }
                
            });
        }

        pref = prefScreen.findPreference("FONT_SCALE_FACTOR");
        String newSumm = pref.getSummary() + " (" + pd.fontScaleFactor + ")";
        pref.setSummary(newSumm);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference lPref, Object newVal) {
                String summ = lPref.getSummary() + "";
                int pos = summ.lastIndexOf('(') + 1;
                summ = summ.substring(0, pos) + newVal + ")";
                lPref.setSummary(summ);
                pd.fontScaleFactor = Float.valueOf((String)newVal);
                return true;
            }
            
        });

        pref = prefScreen.findPreference("LYR_TIME_OFFSET");
        newSumm = pref.getSummary() + " (" + pd.lyrOffset + ")";
        pref.setSummary(newSumm);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference lPref, Object newVal) {
                String summ = lPref.getSummary() + "";
                int pos = summ.lastIndexOf('(') + 1;
                summ = summ.substring(0, pos) + newVal + ")";
                lPref.setSummary(summ);
                pd.lyrOffset = Integer.valueOf((String)newVal);
                return true;
            }            
        });

        float val;

        if ((pd.nrVerses >= 0)) {
            pref = prefScreen.findPreference("NR_SHOW_VERSES");
            // shown value is scaled by the square root of the font scale factor, rounded to two decimals
            val = (float) Math.round((pd.nrVerses*100) / (float) Math.sqrt(pd.fontScaleFactor)) / 100;
            newSumm = pref.getSummary() + " (" + val + ")";
            pref.setSummary(newSumm);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference lPref, Object newVal) {
                    String summ = lPref.getSummary() + "";
                    int pos = summ.lastIndexOf('(') + 1;
                    // The scaling uses whatever font factor pd holds at the moment of the change,
                    // while pd.nrVerses below keeps the unscaled input.
                    final float val = (float) Math.round((Integer.valueOf((String)newVal)*100) / (float) Math.sqrt(pd.fontScaleFactor)) / 100;
                    summ = summ.substring(0, pos) + val + ")";
                    lPref.setSummary(summ);
                    pd.nrVerses = Integer.valueOf((String)newVal);
                    return true;
                }
            });
        }

        // redefine the version string
        CharSequence vers = prefScreen.findPreference("VERSION").getTitle();
        // Release builds get the marker " (r)" and all others " (d)".
        if (pd.isReleaseBuild) vers = vers + " (r)";
        else vers = vers + " (d)";
        prefScreen.findPreference("VERSION").setTitle(vers);
    }

}
