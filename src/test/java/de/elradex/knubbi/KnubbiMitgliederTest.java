/*
 * Opens the members screen from the main menu after the special code is set, and checks its list,
 * sorting, updates, detail dialog and menu actions. reopen takes the intent the main activity
 * recorded and builds KnubbiMitglieder from it. It keeps the controller, the activity and the
 * intent in fields, so later steps can destroy the activity or hand its result back to the main
 * screen. shown reduces each row to its first word, which makes orders easy to compare, and
 * addMember appends one member to the feed.
 */
package de.elradex.knubbi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The members screen, opened from the main menu with the special code set. */
public class KnubbiMitgliederTest extends KnubbiTestBase {
	/**
	 * One CSV row in the feed's format. The added member sorts last in the opening order and first
	 * after mtglmnu_sortn, which the sort test relies on.
	 */
	private static final String NEW = "Adler,Zoe,01.05.2020,,,zoe.adler@example.org\n";
	private ActivityController<KnubbiMitglieder> mtglController;
	private KnubbiMitglieder mtgl;
	private Intent mtglIntent;

	private void openMitglieder() {
		startWithSpecialCode();
		assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_mtgl).isVisible());
		reopen();
	}

	private void reopen() {
		menu(app, R.id.mnu_mtgl);
		// The main activity only records the start intent, so the members activity is built by
		// hand from it.
		mtglIntent = shadowOf(app).getNextStartedActivity();
		mtglController = Robolectric.buildActivity(KnubbiMitglieder.class, mtglIntent).setup();
		mtgl = mtglController.get();
		KnubbiHost.runServices();
	}

	private ListView list() {
		return (ListView) mtgl.findViewById(R.id.mtglListView);
	}

	/** The first names in the order shown. */
	private String shown() {
		List<String> names = new ArrayList<String>();
		for (String row : rows(list())) {
			// Cuts each row at its first space. A row with no space gives indexOf -1, and
			// substring then throws.
			names.add(row.substring(0, row.indexOf(' ')));
		}
		return names.toString();
	}

	private static void addMember() throws Exception {
		// Appends the row with true as the last argument. This is the form used wherever a plain
		// update must see the change, unlike the false used on the main screen.
		writeFeed("knubbi/mitglieder.csv", readFeed("knubbi/mitglieder.csv") + NEW, true);
	}

	@Test
	public void memberListSortedAndOrderKept() throws Exception {
		addMember();
		openMitglieder();
		assertEquals("Mitgliederliste", mtgl.getActionBar().getTitle());
		// Index 4 is the fifth row, the added member together with their joining date.
		assertEquals("Zoe Adler | 01.05.2020", rows(list()).get(4));
		assertEquals("by first name", "[Anna, Frank, Max, Petra, Zoe]", shown());
		// Each sort item reorders the list in place; mtglmnu_sortv brings back the order the list
		// opened with.
		menu(mtgl, R.id.mtglmnu_sorte);
		assertEquals("[Frank, Max, Petra, Anna, Zoe]", shown());
		menu(mtgl, R.id.mtglmnu_sortv);
		assertEquals("[Anna, Frank, Max, Petra, Zoe]", shown());
		menu(mtgl, R.id.mtglmnu_sortn);
		assertEquals("[Zoe, Anna, Frank, Max, Petra]", shown());

		// Back, then full destruction, then a new start from the main menu: the last chosen order
		// must still apply, so the choice outlives the activity.
		mtgl.onBackPressed();
		mtglController.pause().stop().destroy();
		reopen();
		assertEquals("kept for the next visit", "[Zoe, Anna, Frank, Max, Petra]", shown());
	}

	@Test
	public void updateForcedUpdateAndLastUpdate() throws Exception {
		openMitglieder();
		// Four members before the feed change and five after it; 5 is passed below as that count.
		assertEquals(4, list().getAdapter().getCount());
		addMember();
		menu(mtgl, R.id.mtglmnu_update);
		assertEquals("[Anna, Frank, Max, Petra, Zoe]", shown());
		assertReloadsAndLastUpdate(mtgl, R.id.mtglmnu_update, R.id.mtglmnu_updateforce, R.id.mtglmnu_lastupd, "Mitgliederliste", 5);
	}

	@Test
	public void memberDetailsFromRowOrFooterPicture() {
		openMitglieder();
		mtgl.findViewById(R.id.mtglBild).performClick();
		// With no row chosen yet, the footer picture opens a dialog saying no data exists.
		assertEquals("none chosen yet", "??? | Zu diesem Mitglied sind keine Daten vorhanden.", dialogText(latestDialog()));
		latestDialog().dismiss();

		// Uses a real row view from the adapter for position 2, not a null view.
		list().performItemClick(list().getAdapter().getView(2, null, list()), 2, 2);
		Dialog d = latestDialog();
		String details = "Max Muster | Max Muster\nEingetreten am: 01.03.2010\nTelefon: 0123 4567\nHandy: 0170 1234567"
				+ "\nE-Mail: max.muster@example.org";
		assertEquals(details, dialogText(d));
		// Tapping the text closes the dialog, and the footer picture then reopens the details of
		// the member chosen last.
		d.findViewById(R.id.mtglDetailsTextView).performClick();
		assertFalse(d.isShowing());
		mtgl.findViewById(R.id.mtglBild).performClick();
		assertEquals(details, dialogText(latestDialog()));
	}

	@Test
	public void openDialogNotShownTwiceOnReturn() {
		openMitglieder();
		mtgl.findViewById(android.R.id.home).performClick();
		assertDialogKeptOnReturn(mtgl);
	}

	@Test
	public void settingsGalleryAndInfoDialog() {
		openMitglieder();
		mtgl.findViewById(android.R.id.home).performClick();
		assertEquals("Knubben im Netz | Mehr über die Knubben im Internet:\n" + mtgl.getString(R.string.knubbi_base),
				dialogText(latestDialog()));
		latestDialog().dismiss();

		menu(mtgl, R.id.mtglmnu_gal);
		assertEquals(GalerieGActivity.class.getName(), shadowOf(mtgl).getNextStartedActivity().getComponent().getClassName());
		menu(mtgl, R.id.mtglmnu_prefs);
		Intent prefs = shadowOf(mtgl).getNextStartedActivity();
		assertEquals(PreferenceWithHeaders.class.getName(), prefs.getComponent().getClassName());
		// Clears the special code before the settings result arrives. The members screen then ends
		// with RESULT_FIRST_USER, and the main screen, once it gets that result, hides the members
		// item.
		PreferenceManager.getDefaultSharedPreferences(mtgl).edit().putString(PreferenceData.SPEZ_CODE, "").commit();
		shadowOf(mtgl).receiveResult(prefs, Activity.RESULT_OK, null);
		mtgl.onBackPressed();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(mtgl).getResultCode());
		shadowOf(app).receiveResult(mtglIntent, Activity.RESULT_FIRST_USER, null);
		assertFalse("main screen applied the new settings", shadowOf(app).getOptionsMenu().findItem(R.id.mnu_mtgl).isVisible());
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.mnu_nghb).isVisible());
	}
}
