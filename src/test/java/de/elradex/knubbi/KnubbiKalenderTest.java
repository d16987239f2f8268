/*
 * Tests the sync of Termine into a device calendar chosen in the settings, the toast when the
 * calendar provider fails, the choice of a calendar app, and the long press on a Termin that opens
 * it. Calendars are added through KalenderProvider. Settings are changed through the real
 * PreferenceActivity by tapping the Arbeitsweise header, then the ListPreference row, then the
 * entry in its dialog. events reads a calendar back as a title-sorted map to compare.
 */
package de.elradex.knubbi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.ListView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import de.elradex.knubbi.stubs.KalenderProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar sync, calendar app choice and the long press on a Termin. */
public class KnubbiKalenderTest extends KnubbiTestBase {
	/**
	 * Same text as KalenderEvent.TITLE_SUFFIX, written out so the suffix the app writes is checked
	 * literally.
	 */
	private static final String SUFFIX = " / Knubbenschützen";

	private ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void syncKalenderChosenInSettingsFollowsTermineLoads() throws Exception {
		long verein = KalenderProvider.addKalender(cr(), "Verein", 700);
		long privat = KalenderProvider.addKalender(cr(), "Privat", 700);
		// Added with 200 instead of 700, this calendar is missing from the entries checked next.
		KalenderProvider.addKalender(cr(), "Feiertage", 200);
		startApp();
		ListPreference sync = choose(openWorkModi(), PreferenceData.TERM_KALENDER_SYNC, "Verein");
		assertEquals("[Kein Kalender, Verein, Privat]", Arrays.toString(sync.getEntries()));
		// Choosing a calendar syncs at once, and all four stored Termine are inserted.
		assertEquals("Kalender Verein: 0 gelöscht, 0 geändert, 4 neu, 0 Fehler", toast());
		// TreeMap orders by title; the ids after # show the insert order.
		assertEquals("{Generalversammlung" + SUFFIX + "=Vereinsheim#1, Kinderkarneval" + SUFFIX + "=Stadthalle#2, "
				+ "Schützenfest" + SUFFIX + "=Festzelt am Markt#4, Stammtisch" + SUFFIX + "=Gasthof Post#3}", events(verein).toString());

		// ein fremder Eintrag bleibt; der nächste Termine-Abruf ändert einen Termin und lässt einen weg
		ContentValues fremd = new ContentValues();
		// Has no suffix, so the sync must treat it as foreign and leave it alone.
		fremd.put(Events.CALENDAR_ID, verein);
		fremd.put(Events.TITLE, "Geburtstag");
		fremd.put(Events.DTSTART, 1800000000000L);
		cr().insert(Events.CONTENT_URI, fremd);
		writeFeed("knubbi/termine.csv", readFeed("knubbi/termine.csv").replace("erwünscht\",Stadthalle", "erwünscht\",Bürgerhaus")
				.replaceAll("(?m)^.*Schützenfest.*\n", ""), true);
		menu(app, R.id.mnu_updateforce);
		// Three are counted as changed although only one location differs, so each remaining own
		// event is rewritten; the dropped one is deleted.
		assertTrue(toast(), toast().endsWith("(Kalender Verein: 1 gelöscht, 3 geändert, 0 neu, 0 Fehler)"));
		// The foreign event keeps id 5, and its missing location prints as "null" through string
		// concatenation.
		assertEquals("{Geburtstag=null#5, Generalversammlung" + SUFFIX + "=Vereinsheim#1, Kinderkarneval" + SUFFIX + "=Bürgerhaus#2, "
				+ "Stammtisch" + SUFFIX + "=Gasthof Post#3}", events(verein).toString());

		// Switching calendars removes the own events from the old calendar but keeps foreign ones,
		// then inserts the three current Termine into the new one.
		choose(openWorkModi(), PreferenceData.TERM_KALENDER_SYNC, "Privat");
		assertEquals("{Geburtstag=null#5}", events(verein).toString());
		assertEquals(3, events(privat).size());
		assertEquals("Kalender Privat: 0 gelöscht, 0 geändert, 3 neu, 0 Fehler", toast());
	}

	@Test
	public void kalenderErrorAfterTermineLoadShowsInToast() throws Exception {
		long verein = KalenderProvider.addKalender(cr(), "Verein", 700);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceData.TERM_KALENDER_SYNC, "" + verein).commit();
		startApp();
		assertEquals(4, events(verein).size());
		// Every query on the calendar authority now throws, so the sync after the forced update
		// fails.
		ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new KalenderProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				throw new SecurityException("Kalender gesperrt");
			}
		});
		menu(app, R.id.mnu_updateforce);
		// The exception message ends up in parentheses after the load result in the toast.
		assertTrue(toast(), toast().endsWith("(Kalender: Kalender gesperrt)"));
	}

	@Test
	public void kalenderAppChosenInSettingsOpensAtTerminTime() {
		startApp();
		ListPreference call = choose(openWorkModi(), PreferenceData.TERM_KALENDER_CALL, "Kalender");
		// Only the app installed by KnubbiHost is offered beside "Kein Kalender".
		assertEquals("[Kein Kalender, Kalender]", Arrays.toString(call.getEntries()));
		// The stored preference is the entry value, not the shown name.
		assertEquals(call.getEntryValues()[1], PreferenceManager.getDefaultSharedPreferences(app)
				.getString(PreferenceData.TERM_KALENDER_CALL, null));

		// Stammtisch hat nur ein Unterdatum
		assertEquals("/time/" + ms(2027, 1, 9, 19), longPress("Generalversammlung").getData().getPath());
		Intent view = longPress("Stammtisch");
		assertEquals("/time/" + ms(2027, 3, 13, 20), view.getData().getPath());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The intent names the chosen app's package, so it goes to that app and no chooser.
		assertEquals(KnubbiHost.KALENDER_APP, view.getComponent().getPackageName());
	}

	@Test
	public void longPressWithoutKalenderAppShowsError() {
		startApp();
		// With no calendar app chosen, no activity starts and a dialog reports it.
		assertNull(longPress("Generalversammlung"));
		assertTrue(dialogText(latestDialog()).contains(app.getString(R.string.no_calendar_avail)));
	}

	private Intent longPress(String termin) {
		ListView list = visibleList();
		int pos = 0;
		while (!rows(list).get(pos).contains(termin)) pos++;
		// Calls the listener directly with a null view, which skips the long-press gesture.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		// Runs the posted main-thread work so the started activity is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static long ms(int jahr, int monat, int tag, int stunde) {
		// Turns a Berlin wall-clock hour into epoch milliseconds, the zone KnubbiHost sets as
		// serverTzStr.
		return LocalDateTime.of(jahr, monat, tag, stunde, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
	}

	private PreferenceFragment openWorkModi() {
		menu(app, R.id.mnu_prefs);
		Intent i = shadowOf(app).getNextStartedActivity();
		PreferenceActivity prefs = Robolectric.buildActivity(PreferenceWithHeaders.class, i).setup().get();
		// Header position 1 opens Arbeitsweise as a fragment; the loop then finds it among the
		// attached fragments.
		prefs.getListView().performItemClick(null, 1, 1); // Arbeitsweise
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : prefs.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
		}
		throw new AssertionError("keine Einstellungsseite");
	}

	/** Taps the preference's row, then the entry in its dialog. */
	private ListPreference choose(PreferenceFragment page, String key, String entry) {
		ListPreference lp = (ListPreference) page.findPreference(key);
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		int pos = 0;
		while (list.getAdapter().getItem(pos) != lp) pos++;
		list.performItemClick(null, pos, pos);
		// runServices also idles the main looper, so the entry dialog is showing before
		// latestDialog reads it.
		KnubbiHost.runServices();
		AlertDialog d = (AlertDialog) latestDialog();
		// The entry is looked up by its shown text; an unknown text gives -1 and no valid row.
		int idx = Arrays.asList(lp.getEntries()).indexOf(entry);
		d.getListView().performItemClick(null, idx, idx);
		KnubbiHost.runServices();
		return lp;
	}

	/** Title -> location#id of the events in the calendar. */
	private Map<String, String> events(long kal) {
		Map<String, String> m = new TreeMap<String, String>();
		// The CALENDAR_ID selection limits the result to the given calendar.
		try (Cursor c = cr().query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.EVENT_LOCATION, Events._ID},
				Events.CALENDAR_ID + " = ?", new String[] {"" + kal}, null)) {
			while (c.moveToNext()) {
				// Titles are keys, so two events with one title in the same calendar would leave a
				// single entry.
				m.put(c.getString(0), c.getString(1) + "#" + c.getLong(2));
			}
		}
		return m;
	}
}
