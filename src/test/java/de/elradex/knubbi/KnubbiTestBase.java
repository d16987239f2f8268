package de.elradex.knubbi;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does, on the host of KnubbiHost, and reads what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KnubbiTestBase {
	protected ActivityController<KnubbiAppActivity> controller;
	protected KnubbiAppActivity app;

	@Before
	public void startHost() throws Exception {
		KnubbiHost.start();
	}

	/** Launches the launcher activity and lets the started services answer. */
	protected KnubbiAppActivity startApp() {
		controller = Robolectric.buildActivity(KnubbiAppActivity.class).setup();
		app = controller.get();
		KnubbiHost.runServices();
		return app;
	}

	/**
	 * Starts with the special code of the server's passwords set; they are loaded at the first
	 * start, so the second one shows the Nachbarn and Mitglieder menu entries.
	 */
	protected void startWithSpecialCode() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceData.SPEZ_CODE, "Vogelstange,Zielscheibe").commit();
		startApp();
		controller.pause().stop().destroy();
		startApp();
	}

	/** Selects a menu item as the user does, then lets the started services answer. */
	protected void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		KnubbiHost.runServices();
	}

	protected ListView visibleList() {
		return (ListView) ((ViewSwitcher) app.findViewById(R.id.knubbiViewSwitcher)).getCurrentView();
	}

	/** The texts of each row of the list, as its adapter draws them. */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(text(adapter.getView(i, null, list)));
		}
		return rows;
	}

	/** All texts of a view and its children, one after the other. */
	protected static String text(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = text(g.getChildAt(i));
				if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		return sb.toString();
	}

	protected static String toast() {
		return text(ShadowToast.getLatestToast().getView());
	}

	protected static String readFeed(String path) throws IOException {
		return Files.readString(new File(KnubbiHost.FEEDS, path).toPath());
	}

	/** Writes a file of the web server stand-in; newer gives it a newer Last-Modified. */
	protected static void writeFeed(String path, String content, boolean newer) throws IOException {
		Path p = new File(KnubbiHost.FEEDS, path).toPath();
		FileTime time = Files.getLastModifiedTime(p);
		Files.writeString(p, content);
		Files.setLastModifiedTime(p, newer ? FileTime.fromMillis(time.toMillis() + 60000) : time);
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The user leaves the screen with a dialog open and comes back: that dialog shows, and no copy. */
	protected static void assertDialogKeptOnReturn(Activity screen) {
		Dialog d = latestDialog();
		Instrumentation i = new Instrumentation();
		i.callActivityOnPause(screen);
		i.callActivityOnStop(screen);
		i.callActivityOnRestart(screen);
		i.callActivityOnStart(screen);
		i.callActivityOnResume(screen);
		assertSame(d, latestDialog());
		assertTrue(d.isShowing());
	}

	protected static String dialogText(Dialog dialog) {
		return text(dialog.getWindow().getDecorView());
	}

	/**
	 * After a first update that loaded count entries: the toast, an update with nothing new, a
	 * forced update and the last-update dialog of the members and neighbours screens.
	 */
	protected void assertReloadsAndLastUpdate(Activity screen, int update, int updateForce, int lastUpd,
			String liste, int count) {
		String loaded = "Laden der " + liste + " beendet. ";
		assertEquals(loaded + count + " Einträge.", toast());
		menu(screen, update);
		assertEquals("nothing new", loaded + "0 Einträge.", toast());
		menu(screen, updateForce);
		assertEquals(loaded + count + " Einträge.", toast());

		menu(screen, lastUpd);
		String last = dialogText(latestDialog());
		assertTrue(last, last.matches("(?s)Letzte Aktualisierung \\| geprüft: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\ngeändert am.*"));
	}
}
