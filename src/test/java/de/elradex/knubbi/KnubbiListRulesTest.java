/*
 * Tests how the main screen's lists react to server answers and stored state: an unchanged feed,
 * the row-count toast, a picture tap while offline, empty and broken feeds, the update interval on
 * wifi, and a database left at schema version 17. Check times are read and set through
 * KnubbiDBAdapter with typ 1 and 2. Each helper opens and closes the adapter around its own calls.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the main screen's lists rest on: 304, empty or broken feeds, the update frequency, an old database. */
public class KnubbiListRulesTest extends KnubbiTestBase {
	private KnubbiDBAdapter db() {
		// A new adapter on each call, built on the PreferenceData instance; callers open and close
		// it.
		return new KnubbiDBAdapter(PreferenceData.getInstance(RuntimeEnvironment.getApplication()));
	}

	private long geprueft(int typ) {
		KnubbiDBAdapter db = db();
		db.open();
		// Typ 1 is compared below with the "Termine: geprüft" line, so it is the Termine check
		// time.
		long t = db.getLastUpdChecked(typ);
		db.close();
		return t;
	}

	@Test
	public void notModifiedKeepsRowsAndShowsNewCheckTimeOfTermine() {
		startApp();
		List<String> vorher = rows(visibleList());
		long erster = geprueft(1);
		menu(app, R.id.mnu_update);
		assertEquals(vorher, rows(visibleList()));
		long zweiter = geprueft(1);
		// The rows stay the same, yet the check time moves on, so it is written even when nothing
		// new arrives.
		assertTrue(zweiter > erster);
		menu(app, R.id.mnu_lastupd);
		String t = dialogText(latestDialog());
		// Only minutes are compared, because that format has no seconds.
		assertTrue(t, t.contains("Termine: geprüft: " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(zweiter)));
	}

	@Test
	public void loadedTermineToastCountsRows() {
		startApp();
		List<String> texte = new ArrayList<String>();
		// All toasts since start are collected, because other toasts may follow the load message.
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) texte.add(text(t.getView()));
		assertTrue(texte.toString(), texte.contains("Laden der Termine beendet. 4 Einträge."));
	}

	@Test
	public void offlinePictureTapToastsOffiziersbild() {
		startApp();
		menu(app, R.id.mnu_offz);
		visibleList().performItemClick(null, 0, 0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network goes away only after the row tap, so the details open normally and only the
		// picture load sees no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		latestDialog().findViewById(R.id.knubbiOffzDetailsImage).performClick();
		assertEquals("Laden: Offiziersbild mit Fehler beendet. Kein Netz.", toast());
	}

	@Test
	public void emptyOrBrokenFeedKeepsStoredRows() throws Exception {
		startApp();
		List<String> termine = rows(visibleList());
		String kopf = "Date,SubDate,Duration,ShortText,LongText,Location\n";
		// A header-only feed has no rows: stored Termine stay and a dialog reports none.
		writeFeed("knubbi/termine.csv", kopf, true);
		menu(app, R.id.mnu_update);
		assertEquals(termine, rows(visibleList()));
		assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).contains("keine Termine"));

		// This row has five fields against six header columns, which leads to the processing-error
		// dialog.
		writeFeed("knubbi/termine.csv", kopf + "09.01.27 19:00,,0:00,Generalversammlung,Vereinsheim\n", true);
		menu(app, R.id.mnu_update);
		assertEquals(termine, rows(visibleList()));
		assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).contains("Fehler bei der Verarbeitung"));

		menu(app, R.id.mnu_offz);
		List<String> offiziere = rows(visibleList());
		// Offiziere get the same treatment: a header-only feed keeps the shown rows.
		writeFeed("knubbi/offiziere.csv", "Rolle,Nachname,Vorname,Straße,Nr,PLZ,Ort,Telefon,Bild\n", true);
		menu(app, R.id.mnu_update);
		assertEquals(offiziere, rows(visibleList()));
	}

	@Test
	public void wifiOnlyReloadsTermineAndKuKAfterFiveDays() {
		// With this update frequency value and a wifi connection, reloads are expected only when
		// the last check is older than five days.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceData.PREF_UPDATE_FREQ, "9998").commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		startApp();
		// With no stored check time, the first tap on the right button already starts the KuK
		// request.
		assertTrue("never checked: at once", anfragen(R.id.knubbenRight).contains(KnubbiDataService.GET_KUK_ACTION));
		long tag = 24 * 60 * 60 * 1000L;
		// Ten minutes and six days lie on either side of the limit: 600000 ms is below 5 *
		// 86400000 ms, and 6 * 86400000 ms is above it.
		for (long alter : new long[] {10 * 60 * 1000L, 6 * tag}) {
			// Both check times, typ 1 and 2, get the same age, so both buttons are judged alike.
			setzeGeprueft(System.currentTimeMillis() - alter);
			List<String> a = anfragen(R.id.knubbenLeft);
			a.addAll(anfragen(R.id.knubbenRight));
			assertEquals("checked " + alter / 60000 + " min ago", alter > 5 * tag
					? List.of(KnubbiDataService.GET_TERM_ACTION, KnubbiDataService.GET_KUK_ACTION) : List.of(), a);
		}
	}

	/** A version 17 database, with the tables as the upgrade steps find them, keeps its data. */
	@Test
	public void upgradeFromVersion17KeepsTermineAndPictures() {
		// The file is written with the old tables before KnubbiDBAdapter opens it, so that open
		// has to upgrade it.
		SQLiteDatabase alt = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("knubbi.db"), null);
		alt.execSQL("create table knubbiTermine (_id integer primary key, date long, subdate long, shorttext text, longtext text)");
		alt.execSQL("create table lastUpdated (date long primary key, datekuk, datevorst, dateoffz, datekeyws, dateclubsp)");
		alt.execSQL("create table vorst (_id int primary key, role text, vname text, adress text, telefon text, bild_url text)");
		alt.execSQL("create table bilder (name text primary key, bdate long, ordinal int, breite integer, hoehe integer, bild blob)");
		alt.execSQL("insert into knubbiTermine (date, shorttext) values (?, ?)", new Object[] {1L, "Stammtisch"});
		alt.execSQL("insert into vorst (role, vname) values (?, ?)", new Object[] {"Vors.", "Max Muster"});
		// Two pictures with different name prefixes; only the Vorstand one is looked up after the
		// upgrade.
		for (String bild : new String[] {"Vorstand: Max Muster", "Galerie: Fest"})
			alt.execSQL("insert into bilder (name, bdate) values (?, ?)", new Object[] {bild, 1L});
		// Writes the schema version that the next open reads.
		alt.setVersion(17);
		alt.close();

		KnubbiDBAdapter db = db();
		db.open();
		ArrayList<KnubbiTermItem> termine = new ArrayList<KnubbiTermItem>();
		db.getKnubbiTermine(termine);
		assertEquals("Stammtisch", termine.get(0).getshortText());
		// The club name comes from the Verein string resource, which the old name key did not
		// contain.
		assertNotNull(db.getBild("Vorstand", RuntimeEnvironment.getApplication().getString(R.string.Verein), "Vors.", "Max Muster"));
		db.close();
	}

	private void setzeGeprueft(long zeit) {
		KnubbiDBAdapter db = db();
		db.open();
		db.setLastUpdChecked(1, zeit);
		db.setLastUpdChecked(2, zeit);
		db.close();
	}

	/** Taps a button and gives the actions of the services the app started. */
	private List<String> anfragen(int button) {
		app.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		// Read before runServices, which takes each started service off the list, so the next call
		// sees only its own requests.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) actions.add(i.getAction());
		KnubbiHost.runServices();
		return actions;
	}
}
