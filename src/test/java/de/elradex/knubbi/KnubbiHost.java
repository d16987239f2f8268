package de.elradex.knubbi;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.elradex.knubbi.stubs.KalenderProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app under Robolectric: a fresh process for each test, the stand-ins of
 * stubs/ (web server, device calendar, a calendar app, the songs' lengths) and the running of the
 * services the app starts.
 */
public class KnubbiHost {
	/** The web server serves this copy of stubs/feeds, so tests may change it. */
	public static final File FEEDS = new File("target/feeds");
	public static final String KALENDER_APP = "org.example.calendar";
	private static Process server = null;

	/** Sets up a new process: statics of the app cleared, stand-ins ready. */
	public static void start() throws Exception {
		for (Class<?> c : new Class<?>[] {PreferenceData.class, KnubbiFilter.class}) {
			setStatic(c, "instance", null);
		}
		setStatic(Preferences.class, "appContext", null);
		setStatic(Preferences.class, "pd", null);
		KnubbiFilter.serverTzStr = "Europe/Berlin";
		resetFeeds();
		startServer();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(KalenderProvider.class, "com.android.calendar");
		installKalenderApp(app);
		// Signed like a debug build, as an installed app always is (PreferenceData.checkReleaseBuild)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("CN=Android Debug,O=Android,C=US".getBytes())};
		TypedArray songs = app.getResources().obtainTypedArray(R.array.media_resources);
		for (int i = 0; i < songs.length(); i++) {
			int resId = songs.getResourceId(i, 0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId),
					new ShadowMediaPlayer.MediaInfo(songLength(app, resId), 0));
		}
		songs.recycle();
	}

	/** Runs each service the app has started, and delivers the answers, until none is left. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(KnubbiDataService.class, intent).create().handleIntent().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lays a fresh copy of stubs/feeds under FEEDS. */
	public static void resetFeeds() throws IOException {
		Path from = new File("stubs/feeds").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = FEEDS.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	private static synchronized void startServer() throws Exception {
		if (answers()) return;
		server = new ProcessBuilder("java", "stubs/KnubbiServer.java", FEEDS.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/knubbi-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 300 && !answers(); i++) {
			Thread.sleep(100);
		}
		if (!answers()) throw new IllegalStateException("web server stand-in does not answer, see target/knubbi-server.log");
	}

	private static boolean answers() {
		try (Socket s = new Socket("localhost", 8443)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A calendar app: a package and activity named "calendar", WRITE_CALENDAR granted, launchable. */
	private static void installKalenderApp(Application app) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = KALENDER_APP;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = KALENDER_APP;
		pi.applicationInfo.nonLocalizedLabel = "Kalender";
		pi.requestedPermissions = new String[] {Manifest.permission.WRITE_CALENDAR};
		pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = KALENDER_APP;
		ai.name = KALENDER_APP + ".calendarActivity";
		ai.applicationInfo = pi.applicationInfo;
		pi.activities = new ActivityInfo[] {ai};
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = ai;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(KALENDER_APP), ri);
	}

	private static int songLength(Application app, int resId) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(app.getResources().openRawResource(resId)))) {
			AudioFormat f = in.getFormat();
			return (int) (in.getFrameLength() * 1000 / f.getFrameRate());
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
