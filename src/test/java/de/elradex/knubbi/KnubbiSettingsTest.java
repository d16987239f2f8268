/*
 * Checks the settings screens and what they change in the app: the font scale, the special code,
 * debug mode, password loading, and calendar entries from keywords. openPage starts
 * PreferenceWithHeaders from the intent the main menu leaves and opens one header's fragment. tap
 * clicks a preference's row so its dialog opens. returnToApp plays the way back from the settings
 * by pausing the main screen, delivering a cancelled result and resuming it. Several tests write
 * default preferences before startApp, so the app starts with them.
 */
package de.elradex.knubbi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.elradex.knubbi.stubs.KalenderProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings with and without headers, the special code, the passwords and the keywords. */
public class KnubbiSettingsTest extends KnubbiTestBase {
	/**
	 * Header positions in the header list; openPage uses them directly as list positions.
	 */
	private static final int ALLGEMEIN = 0, ARBEITSWEISE = 1;
	private Intent prefsIntent;
	private PreferenceWithHeaders headers;

	@Test
	public void settingsFromMenuChangeFontScaleBringsNoticeOnReturn() {
		startApp();
		PreferenceFragment page = openPage(ARBEITSWEISE);
		assertEquals("Allgemein | Beenden, Stichworte und Sondercode", text(headers.getListAdapter().getView(0, null, headers.getListView())));
		// There must be four headers, and the logo view must be attached to a parent and visible.
		assertEquals(4, headers.getListAdapter().getCount());
		assertTrue("footer logo", headers.iv.getParent() != null && headers.iv.getVisibility() == View.VISIBLE);
		ListPreference font = (ListPreference) tap(page, PreferenceData.FONT_SCALE_FACTOR);
		ListView choices = ((AlertDialog) font.getDialog()).getListView();
		// Choice 2 of the font-scale list is stored as the string "1.2", and the preference
		// summary ends with it.
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		// Idles the main looper so the choice made in the dialog is written before it is read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.2", PreferenceManager.getDefaultSharedPreferences(app).getString(PreferenceData.FONT_SCALE_FACTOR, null));
		assertTrue(font.getSummary().toString().endsWith("(1.2)"));

		returnToApp();
		// On return, the main screen shows a notice that the change applies at the next start.
		assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).contains(app.getString(R.string.atnextstart)));
	}

	@Test
	public void chosenFontScaleStaysAfterRotationAndRestart() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceData.FONT_SCALE_FACTOR, "1.2").commit();
		startApp();
		// Starts from Resources.getSystem() and not from the app's own configuration, so this
		// change does not carry the app's scale.
		Configuration quer = new Configuration(Resources.getSystem().getConfiguration());
		quer.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The system turns the device and sends its own scale, 1.0, to the app.
		app.getApplication().onConfigurationChanged(quer);
		controller.pause().stop().destroy();
		startApp();
		// After destroy and a new start, the application context must still have scale 1.2, within
		// 0.01.
		assertEquals(1.2f, app.getApplicationContext().getResources().getConfiguration().fontScale, 0.01f);
	}

	@Test
	public void rightSpecialCodeShowsMenuEntriesAndAllowsDebugMode() {
		startApp();
		// A code of two comma-separated words. The right pair shows both menu items and enables
		// the debug-mode preference, while the altered pair in the next test leaves all three off.
		enterSpecialCode("Vogelstange,Zielscheibe");
		assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_nghb).isVisible());
		assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_mtgl).isVisible());
		assertTrue(openPage(ARBEITSWEISE).findPreference(PreferenceData.DEBUG_MODE).isEnabled());
	}

	@Test
	public void wrongSpecialCodeShowsNoMenuEntries() {
		startApp();
		enterSpecialCode("Vogelstange1,Ziel");
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_nghb).isVisible());
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_mtgl).isVisible());
		assertFalse(openPage(ARBEITSWEISE).findPreference(PreferenceData.DEBUG_MODE).isEnabled());
	}

	@Test
	public void settingsWithoutHeadersShowTheirValues() {
		startApp();
		// Built directly, not through the menu. Each summary must end with the stored or default
		// value in parentheses, and debug mode must be disabled without the code.
		PreferencesWoHeaders prefs = Robolectric.buildActivity(PreferencesWoHeaders.class).setup().get();
		PreferenceScreen ps = prefs.getPreferenceScreen();
		assertTrue(ps.findPreference("PREF_UPDATE_FREQ").getSummary().toString().endsWith(" (5)"));
		assertTrue(ps.findPreference("FONT_SCALE_FACTOR").getSummary().toString().endsWith(" (1.0)"));
		assertTrue(ps.findPreference("LYR_TIME_OFFSET").getSummary().toString().endsWith(" (-400)"));
		assertTrue(ps.findPreference("NR_SHOW_VERSES").getSummary().toString().endsWith(" (2.0)"));
		assertEquals("Version (d)", ps.findPreference("VERSION").getTitle().toString());
		assertFalse(ps.findPreference("DEBUG_MODE").isEnabled());
	}

	@Test
	public void startLoadsPasswordsAndForcedUpdateReportsRefusedCredential() throws Exception {
		startApp();
		KnubbiDBAdapter db = new KnubbiDBAdapter(PreferenceData.getInstance(app));
		db.open();
		// By the time startApp returns, the password feed is already in the database, one entry
		// per realm.
		assertEquals("Nachb~r>?27", db.getPasswordForRealm("Nachbarn"));
		assertEquals("Vogelstange", db.getPasswordForRealm("SpezialMenue"));
		db.close();

		// Changes the feed with true; the forced update must then report both the password load
		// and HTTP 401 in one dialog.
		writeFeed("Passwords/passwords.csv", readFeed("Passwords/passwords.csv").replace("PASSWORD_PLACEHOLDER", "NeuesGeheimnis"), true);
		menu(app, R.id.mnu_updateforce);
		String shown = dialogText(latestDialog());
		assertTrue(shown, shown.contains(app.getString(R.string.loadpwds).trim()) && shown.contains("401"));
	}

	@Test
	public void termineLoadWithKeywordsGivesKeywordDurationToMatchingTermin() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Adds a calendar through the test provider and stores its id as the sync calendar before
		// start, so the load at start writes the dates into it.
		long kal = KalenderProvider.addKalender(cr, "Verein", 700);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceData.TERM_KALENDER_SYNC, "" + kal).commit();
		startApp();
		try (Cursor c = cr.query(Events.CONTENT_URI, new String[] {Events.DTSTART, Events.DTEND, Events.AVAILABILITY},
				Events.TITLE + " = ?", new String[] {"Generalversammlung / Knubbenschützen"}, null)) {
			assertTrue(c.moveToFirst());
			// Columns follow the projection, so index 1 is DTEND and 0 is DTSTART. Their
			// difference must be 3 h, that is 10 800 000 ms, the keyword's duration, and the event
			// must be busy.
			assertEquals("duration of keyword Generalversammlung", 3 * 3600 * 1000L, c.getLong(1) - c.getLong(0));
			assertEquals(Events.AVAILABILITY_BUSY, c.getInt(2));
		}
	}

	/** Menu Einstellungen, then a tap on the header of the page. */
	private PreferenceFragment openPage(int header) {
		menu(app, R.id.mnu_prefs);
		prefsIntent = shadowOf(app).getNextStartedActivity();
		headers = Robolectric.buildActivity(PreferenceWithHeaders.class, prefsIntent).setup().get();
		ListView list = headers.getListView();
		// Clicks the header row, then runs the pending fragment transaction so the page exists.
		// The first fragment in the manager is that page.
		list.performItemClick(list.getAdapter().getView(header, null, list), header, header);
		headers.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
	}

	/** A tap on the preference's row in the page's list. */
	private static Preference tap(PreferenceFragment page, String key) {
		Preference p = page.findPreference(key);
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		// Compares by identity, so only the row whose adapter item is the preference itself is
		// clicked. If none matches, nothing is clicked and no dialog opens.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	private void enterSpecialCode(String code) {
		EditTextPreference spez = (EditTextPreference) tap(openPage(ALLGEMEIN), PreferenceData.SPEZ_CODE);
		spez.getEditText().setText(code);
		((AlertDialog) spez.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnToApp();
	}

	/** Back from the settings: the main screen was paused while they showed. */
	private void returnToApp() {
		// Pauses first so the result arrives as it would while the settings covered the main
		// screen. Resume then lets the main screen act on it before the services run.
		controller.pause();
		shadowOf(app).receiveResult(prefsIntent, Activity.RESULT_CANCELED, null);
		controller.resume();
		KnubbiHost.runServices();
	}
}
