package de.elradex.knubbi;

import android.content.Context;
import android.content.Intent;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the main screen's lists rest on: 304, empty or broken feeds, the update frequency. */
public class KnubbiListRulesTest extends KnubbiTestBase {
	private KnubbiDBAdapter db() {
		return new KnubbiDBAdapter(PreferenceData.getInstance(RuntimeEnvironment.getApplication()));
	}

	private long geprueft(int typ) {
		KnubbiDBAdapter db = db();
		db.open();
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
		assertTrue(zweiter > erster);
		menu(app, R.id.mnu_lastupd);
		String t = dialogText(latestDialog());
		assertTrue(t, t.contains("Termine: geprüft: " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(zweiter)));
	}

	@Test
	public void loadedTermineToastCountsRows() {
		startApp();
		List<String> texte = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) texte.add(text(t.getView()));
		assertTrue(texte.toString(), texte.contains("Laden der Termine beendet. 4 Einträge."));
	}

	@Test
	public void offlinePictureTapToastsOffiziersbild() {
		startApp();
		menu(app, R.id.mnu_offz);
		visibleList().performItemClick(null, 0, 0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		latestDialog().findViewById(R.id.knubbiOffzDetailsImage).performClick();
		assertEquals("Laden: Offiziersbild mit Fehler beendet. Kein Netz.", toast());
	}

	@Test
	public void emptyOrBrokenFeedKeepsStoredRows() throws Exception {
		startApp();
		List<String> termine = rows(visibleList());
		String kopf = "Date,SubDate,Duration,ShortText,LongText,Location\n";
		writeFeed("knubbi/termine.csv", kopf, true);
		menu(app, R.id.mnu_update);
		assertEquals(termine, rows(visibleList()));
		assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).contains("keine Termine"));

		writeFeed("knubbi/termine.csv", kopf + "09.01.27 19:00,,0:00,Generalversammlung,Vereinsheim\n", true);
		menu(app, R.id.mnu_update);
		assertEquals(termine, rows(visibleList()));
		assertTrue(dialogText(latestDialog()), dialogText(latestDialog()).contains("Fehler bei der Verarbeitung"));

		menu(app, R.id.mnu_offz);
		List<String> offiziere = rows(visibleList());
		writeFeed("knubbi/offiziere.csv", "Rolle,Nachname,Vorname,Straße,Nr,PLZ,Ort,Telefon,Bild\n", true);
		menu(app, R.id.mnu_update);
		assertEquals(offiziere, rows(visibleList()));
	}

	@Test
	public void wifiOnlyReloadsTermineAndKuKAfterFiveDays() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceData.PREF_UPDATE_FREQ, "9998").commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		startApp();
		assertTrue("never checked: at once", anfragen(R.id.knubbenRight).contains(KnubbiDataService.GET_KUK_ACTION));
		long tag = 24 * 60 * 60 * 1000L;
		for (long alter : new long[] {10 * 60 * 1000L, 6 * tag}) {
			setzeGeprueft(System.currentTimeMillis() - alter);
			List<String> a = anfragen(R.id.knubbenLeft);
			a.addAll(anfragen(R.id.knubbenRight));
			assertEquals("checked " + alter / 60000 + " min ago", alter > 5 * tag
					? List.of(KnubbiDataService.GET_TERM_ACTION, KnubbiDataService.GET_KUK_ACTION) : List.of(), a);
		}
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
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) actions.add(i.getAction());
		KnubbiHost.runServices();
		return actions;
	}
}
