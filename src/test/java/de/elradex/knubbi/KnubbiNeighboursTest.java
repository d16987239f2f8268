/*
 * Opens the neighbour clubs screen from the main menu with the special code set. It checks how
 * clubs are switched and how the list, club name and arrow labels follow, and it covers updates,
 * details, dialogs, settings and a refused password. list reads the current child of the view
 * switcher, so it returns the list of the club being shown. shown joins the action-bar title with
 * that list's rows for single-string compares, and click calls KnubbiHost.runServices after each
 * tap.
 */
package de.elradex.knubbi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ViewSwitcher;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The neighbour clubs screen, opened from the main menu with the special code set. */
public class KnubbiNeighboursTest extends KnubbiTestBase {
	private KnubbiNeighbours nghb;
	private Intent nghbIntent;

	private void openNeighbours() {
		startWithSpecialCode();
		assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_nghb).isVisible());
		reopen();
	}

	private void reopen() {
		menu(app, R.id.mnu_nghb);
		nghbIntent = shadowOf(app).getNextStartedActivity();
		nghb = Robolectric.buildActivity(KnubbiNeighbours.class, nghbIntent).setup().get();
		KnubbiHost.runServices();
	}

	private ListView list() {
		// The switcher's current view changes with each club switch, so it is looked up again on
		// every call.
		return (ListView) ((ViewSwitcher) nghb.findViewById(R.id.nghbViewSwitcher)).getCurrentView();
	}

	private String shown() {
		return nghb.getActionBar().getTitle() + " " + rows(list());
	}

	private void click(int id) {
		nghb.findViewById(id).performClick();
		KnubbiHost.runServices();
	}

	@Test
	public void neighboursOfOneClubSwitchedByArrowsKeysAndMenu() {
		openNeighbours();
		// The first club is shown first. The arrows are labelled with the previous club and the
		// next one, here the last club and the second.
		assertEquals("Nachbarn: KSV [Vors. | Thomas Berg, Kass. | Sabine Roth]", shown());
		assertEquals("Schützenverein Kirchdorf", text(nghb.findViewById(R.id.nghbVereinsname)));
		assertEquals("TSV BSG", text(nghb.findViewById(R.id.nghbLeft)) + " " + text(nghb.findViewById(R.id.nghbRight)));

		click(R.id.nghbRight);
		assertEquals("Nachbarn: BSG [Vors. | Michael Koch]", shown());
		// Two left keys from BSG pass KSV and wrap to TSV, the last club. Only key-up events are
		// dispatched.
		nghb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		nghb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("wraps to the last club", "Nachbarn: TSV [Hptm. | Andreas Vogel]", shown());

		// The menu has an item per club, titled with the club's short name, and the item of the
		// club being shown is hidden.
		Menu m = shadowOf(nghb).getOptionsMenu();
		assertFalse("the club shown has no item", clubItem(m, "TSV").isVisible());
		menu(nghb, clubItem(m, "BSG").getItemId());
		assertEquals("Nachbarn: BSG [Vors. | Michael Koch]", shown());
		assertTrue(clubItem(m, "TSV").isVisible());
		assertFalse(clubItem(m, "BSG").isVisible());
	}

	/**
	 * Matches the full title text. It throws AssertionError when no item has that title, so a
	 * missing club fails the test with its name.
	 */
	private static MenuItem clubItem(Menu m, String club) {
		for (int i = 0; i < m.size(); i++) {
			if (club.equals(m.getItem(i).getTitle().toString())) return m.getItem(i);
		}
		throw new AssertionError("no menu item " + club);
	}

	@Test
	public void updateForcedUpdateAndLastUpdate() throws Exception {
		openNeighbours();
		// Appends a third person to the first club, with true so that the plain update sees it;
		// the count of 5 passed below covers this row.
		writeFeed("Nachbarn/nachbarn.csv", readFeed("Nachbarn/nachbarn.csv") + "KSV,Schriftf.,Eva Klein,Ringstraße 3 12347 Kirchdorf,0234 5555,,Schriftführerin,\n", true);
		menu(nghb, R.id.nghbmnu_update);
		assertEquals("Nachbarn: KSV [Vors. | Thomas Berg, Kass. | Sabine Roth, Schriftf. | Eva Klein]", shown());
		assertReloadsAndLastUpdate(nghb, R.id.nghbmnu_update, R.id.nghbmnu_updateforce, R.id.nghbmnu_lastupd, "Nachbarliste", 5);
	}

	@Test
	public void changedClubListIsSavedWhenNeighboursAreNotModified() throws Exception {
		openNeighbours();
		// Only the club file changes, yet the update must still store the new club. It becomes the
		// last club, so the left arrow of the first club names it.
		writeFeed("Nachbarn/vereine.csv", readFeed("Nachbarn/vereine.csv") + "SGV,Schützengilde Velden,Markt 1 12349 Velden\n", true);
		menu(nghb, R.id.nghbmnu_update);
		assertEquals("the new club is the last one", "SGV", text(nghb.findViewById(R.id.nghbLeft)));
	}

	@Test
	public void detailsAndPictureLoadedOnTap() {
		openNeighbours();
		ListView list = list();
		// Row 0 of the first club; its dialog opens with no picture stored yet.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog d = latestDialog();
		assertEquals("KSV: Vors. | Thomas Berg\nVorsitzender\nSchützenweg 1 12347 Kirchdorf\n0234 1111"
				+ " | Noch kein Bild geladen. Antippen lädt es aus dem Internet.", dialogText(d));

		// Tapping the image loads it and reports this through the info text and a toast. It also
		// stores the picture, so the row reopened later reads 'loaded today'.
		d.findViewById(R.id.nghbDetailsImage).performClick();
		KnubbiHost.runServices();
		assertEquals("Bild eben geladen.", text(d.findViewById(R.id.nghbDetailsImageInfo)));
		assertEquals("Laden: Nachbarbild beendet. ", toast());

		d.findViewById(R.id.nghbDetailsTextView).performClick();
		assertFalse(d.isShowing());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue("stored", dialogText(latestDialog()).endsWith("Bild heute geladen."));
	}

	@Test
	public void clubInfoAndInfoDialog() {
		openNeighbours();
		// The club name opens a dialog with the club's full name and address.
		click(R.id.nghbVereinsname);
		assertEquals("Nachbarn: KSV | Schützenverein Kirchdorf\nSchützenweg 1 12347 Kirchdorf", dialogText(latestDialog()));
		latestDialog().dismiss();

		String info = "Knubben im Netz | Mehr über die Knubben im Internet:\n" + RuntimeEnvironment.getApplication().getString(R.string.knubbi_base);
		click(android.R.id.home);
		assertEquals(info, dialogText(latestDialog()));
		latestDialog().dismiss();
		click(R.id.nghbBild);
		assertEquals(info, dialogText(latestDialog()));
	}

	@Test
	public void openDialogNotShownTwiceOnReturn() {
		openNeighbours();
		click(R.id.nghbVereinsname);
		assertDialogKeptOnReturn(nghb);
	}

	@Test
	public void galleryAndSettingsThenBackReloadsMainSettings() {
		openNeighbours();
		menu(nghb, R.id.mnu_gal);
		assertEquals(GalerieGActivity.class.getName(), shadowOf(nghb).getNextStartedActivity().getComponent().getClassName());
		// Back after the gallery ends with RESULT_OK and finishes the activity; only the settings
		// change below leads to RESULT_FIRST_USER.
		nghb.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(nghb).getResultCode());
		assertTrue(nghb.isFinishing());

		reopen();
		menu(nghb, R.id.nghbmnu_prefs);
		Intent prefs = shadowOf(nghb).getNextStartedActivity();
		assertEquals(PreferenceWithHeaders.class.getName(), prefs.getComponent().getClassName());
		// Clearing the special code makes the main screen hide the neighbours item once it gets
		// RESULT_FIRST_USER.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SPEZ_CODE", "").commit();
		shadowOf(nghb).receiveResult(prefs, Activity.RESULT_OK, null);
		nghb.onBackPressed();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(nghb).getResultCode());
		shadowOf(app).receiveResult(nghbIntent, Activity.RESULT_FIRST_USER, null);
		assertFalse("main screen applied the new settings", shadowOf(app).getOptionsMenu().findItem(R.id.mnu_nghb).isVisible());
	}

	@Test
	public void refusedWithoutTheNachbarnPassword() throws Exception {
		openNeighbours();
		// Replaces the whole password feed so the Nachbarn realm gets another value. The forced
		// update is then refused with HTTP 401, reported by toast and dialog, and the stored rows
		// stay.
		writeFeed("Passwords/passwords.csv", "Realm,Passwort\nPasswords,PASSWORD_PLACEHOLDER\nNachbarn,anders\n", true);
		menu(nghb, R.id.nghbmnu_updateforce);
		assertEquals("Laden der Nachbarliste mit Fehler beendet.", toast());
		assertTrue(dialogText(latestDialog()).startsWith("Meldung | HTTP Response: 401"));
		assertEquals("stored rows stay", "Nachbarn: KSV [Vors. | Thomas Berg, Kass. | Sabine Roth]", shown());
	}
}
