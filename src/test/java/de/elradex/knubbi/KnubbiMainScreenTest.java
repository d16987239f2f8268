/*
 * Runs the main screen through its four views, the menu, the detail dialogs, data updates, info
 * dialogs and lifecycle changes, and checks titles, list rows and dialog texts. TITEL and ZEILE
 * hold, for each view index, its action-bar title suffix and a text that must occur among its
 * rows; assertView checks both. click, key and tapRow each call KnubbiHost.runServices after the
 * input, so the asserts run only after that call returns. Feed changes go in through writeFeed and
 * are read back through the visible list or through the database adapter.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main screen, from the started app against the web server stand-in. */
public class KnubbiMainScreenTest extends KnubbiTestBase {
	/**
	 * Indexed 0 to 3 in the order the right arrow steps through the views. A ZEILE entry only has
	 * to occur somewhere in that view's rows.
	 */
	private static final String[] TITEL = {"Termine", "Kaiser und Könige", "Vorstand", "Offiziere"};
	private static final String[] ZEILE = {"Generalversammlung", "Peter Schmitz", "Muster", "Hoffmann"};

	/** Title and rows are those of view nr. */
	private void assertView(int nr) {
		assertEquals("Knubben: " + TITEL[nr], app.getActionBar().getTitle());
		String rows = rows(visibleList()).toString();
		assertTrue(rows, rows.contains(ZEILE[nr]));
	}

	private void click(int id) {
		app.findViewById(id).performClick();
		KnubbiHost.runServices();
	}

	private void key(int code) {
		// Sends only a key-up event straight to onKeyUp, and the view still has to change.
		app.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		KnubbiHost.runServices();
	}

	/** Taps row pos of the visible list and gives the detail dialog. */
	private Dialog tapRow(int pos) {
		// The row view is passed as null, and both position and id are pos.
		visibleList().performItemClick(null, pos, pos);
		KnubbiHost.runServices();
		return latestDialog();
	}

	@Test
	public void arrowsAndDpadStepThroughAllViews() {
		startApp();
		// Four right clicks from view 0 visit 1, 2, 3 and wrap to 0, hence i % 4; for example, i =
		// 4 expects view 0.
		for (int i = 1; i <= 4; i++) {
			click(R.id.knubbenRight);
			assertView(i % 4);
		}
		// Four left keys from view 0 then give 3, 2, 1, 0, so left also wraps at the start.
		for (int i = 3; i >= 0; i--) {
			key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertView(i);
		}
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertView(1);
		click(R.id.knubbenLeft);
		assertView(0);
	}

	@Test
	public void menuJumpsToEachView() {
		startApp();
		int[] mnu = {R.id.mnu_termin, R.id.mnu_kundk, R.id.mnu_vorst, R.id.mnu_offz};
		// Jumps in the order 3, 1, 2, 0, so each menu item is used from a view other than its own,
		// and the loop ends on view 0.
		for (int i : new int[] {3, 1, 2, 0}) {
			menu(app, mnu[i]);
			assertView(i);
		}
	}

	@Test
	public void rowOpensDetailDialogInEachView() {
		startApp();
		int[] mnu = {R.id.mnu_termin, R.id.mnu_kundk, R.id.mnu_vorst, R.id.mnu_offz};
		// Text expected in the detail dialog of row 0, per view, in the same order as mnu.
		String[] details = {"Bericht des Vorstands", "Schmitz", "Hauptstraße", "Lindenallee"};
		for (int i = 0; i < 4; i++) {
			menu(app, mnu[i]);
			Dialog d = tapRow(0);
			assertTrue(dialogText(d), d.isShowing() && dialogText(d).contains(details[i]));
			// Tapping the dialog's own text view closes it; the inline array picks that view's id
			// for view i.
			d.findViewById(new int[] {R.id.knubbiTermDetailsTextView, R.id.knubbiKuKDetailsTextView,
					R.id.knubbiVorstDetailsTextView, R.id.knubbiOffzDetailsTextView}[i]).performClick();
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void tapOnPictureLoadsStoresAndShowsIt() {
		startApp();
		KnubbiDBAdapter db = new KnubbiDBAdapter(PreferenceData.getInstance(app));
		// Each case holds the menu item, the image view id, the image info view id, and then the
		// three keys under which the loaded picture is looked up in the database.
		Object[][] faelle = {{R.id.mnu_vorst, R.id.knubbiVorstDetailsImage, R.id.knubbiVorstDetailsImageInfo, "Vorstand", "Vorsitzender", "Max Muster"},
				{R.id.mnu_offz, R.id.knubbiOffzDetailsImage, R.id.knubbiOffzDetailsImageInfo, "Offizier", "Oberst", "Frank Hoffmann"}};
		for (Object[] f : faelle) {
			menu(app, (Integer) f[0]);
			Dialog d = tapRow(0);
			ImageView bild = d.findViewById((Integer) f[1]);
			bild.performClick();
			KnubbiHost.runServices();
			assertEquals("Bild eben geladen.", text(d.findViewById((Integer) f[2])));
			// -1 means the drawable was not created from a resource, so the picture comes from the
			// load and not from the layout.
			assertEquals(-1, shadowOf(bild.getDrawable()).getCreatedFromResId());
			db.open();
			KnubbiBildItem gespeichert = db.getBild((String) f[3], "Knubbenschuetzen", (String) f[4], (String) f[5]);
			db.close();
			assertNotNull(gespeichert);
			d.dismiss();
			// Reopening the row must show the stored picture, now reported as loaded today instead
			// of just now.
			d = tapRow(0);
			assertEquals("Bild heute geladen.", text(d.findViewById((Integer) f[2])));
			d.dismiss();
		}
	}

	@Test
	public void forcedUpdateLoadsChangedDataAndPasswords() throws Exception {
		startApp();
		// The feeds are changed with false as the last argument. The plain update must then keep
		// the old rows and password, and only the forced update picks up both changes.
		writeFeed("knubbi/termine.csv", readFeed("knubbi/termine.csv").replace("Generalversammlung", "Jahreshauptversammlung"), false);
		writeFeed("Passwords/passwords.csv", readFeed("Passwords/passwords.csv").replace("Vogelstange", "Armbrust"), false);
		menu(app, R.id.mnu_update);
		assertTrue("unchanged Last-Modified: 304", rows(visibleList()).toString().contains("Generalversammlung"));
		assertEquals("Vogelstange", passwort("SpezialMenue"));
		menu(app, R.id.mnu_updateforce);
		assertTrue(rows(visibleList()).toString().contains("Jahreshauptversammlung"));
		assertEquals("Armbrust", passwort("SpezialMenue"));
	}

	private String passwort(String realm) {
		// Opens and closes its own adapter on each call, so every read sees what the last update
		// stored.
		KnubbiDBAdapter db = new KnubbiDBAdapter(PreferenceData.getInstance(app));
		db.open();
		String pw = db.getPasswordForRealm(realm);
		db.close();
		return pw;
	}

	@Test
	public void lastUpdateDialogShowsCheckAndModifiedTimes() {
		startApp();
		menu(app, R.id.mnu_lastupd);
		String t = dialogText(latestDialog());
		// Checks only the fixed prefix and the 'geändert am' part, because the times differ from
		// run to run.
		assertTrue(t, t.startsWith("Letzte Aktualisierung | Termine: geprüft: ") && t.contains("geändert am "));
	}

	@Test
	public void infoDialogFromHomeIconAndFooterPicture() {
		startApp();
		// Both the home icon and the footer picture must open the same info dialog. Each dialog is
		// dismissed so that latestDialog returns the next one.
		for (int id : new int[] {android.R.id.home, R.id.knubbenBild}) {
			click(id);
			assertEquals("Knubben im Netz | Mehr über die Knubben im Internet:\nhttp://localhost:8180/knubbi", dialogText(latestDialog()));
			latestDialog().dismiss();
		}
	}

	@Test
	public void releaseNotesFromMenu() {
		startApp();
		// Dismisses the dialog startApp left showing, so the release notes dialog is the one
		// checked.
		latestDialog().dismiss();
		menu(app, R.id.mnu_rnotes);
		String t = dialogText(latestDialog());
		assertTrue(t, latestDialog().isShowing() && t.startsWith("Neuigkeiten | Neu: Beim Knubbenlied"));
	}

	@Test
	public void backAsksThenOkQuits() {
		startApp();
		app.onBackPressed();
		Dialog d = latestDialog();
		assertTrue(dialogText(d), dialogText(d).contains("Knubbi beenden?"));
		assertFalse(app.isFinishing());
		// Only the OK button of the exit dialog finishes the activity; until then isFinishing
		// stays false.
		d.findViewById(R.id.knubbiOkButton).performClick();
		assertTrue(app.isFinishing());
	}

	@Test
	public void withoutAskForExitBackQuitsAtOnce() {
		// ASK_FOR_EXIT is written as false before start, so back must finish the activity with no
		// dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(PreferenceData.ASK_FOR_EXIT, false).commit();
		startApp();
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void rotationAndRestoreKeepViewSelectionAndDialog() {
		startApp();
		menu(app, R.id.mnu_vorst);
		tapRow(1);
		// Copies the current configuration and changes only its orientation, so the change is a
		// pure rotation.
		Configuration quer = new Configuration(app.getResources().getConfiguration());
		quer.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(quer);
		// In landscape the footer picture is gone, while view 2 and the detail dialog of row 1
		// survive the configuration change.
		assertEquals(android.view.View.GONE, app.findViewById(R.id.knubbenBild).getVisibility());
		assertView(2);
		assertTrue(latestDialog().isShowing() && dialogText(latestDialog()).contains("Petra Schulz"));

		Bundle zustand = new Bundle();
		// Saves the state, tears the activity down and builds a new one from that bundle; the view
		// and the open dialog must come back from the bundle alone.
		controller.saveInstanceState(zustand).pause().stop().destroy();
		controller = Robolectric.buildActivity(KnubbiAppActivity.class).setup(zustand);
		app = controller.get();
		KnubbiHost.runServices();
		assertView(2);
		Dialog d = latestDialog();
		assertTrue(dialogText(d), d.isShowing() && dialogText(d).contains("Petra Schulz"));
		assertDialogKeptOnReturn(app);
	}
}
