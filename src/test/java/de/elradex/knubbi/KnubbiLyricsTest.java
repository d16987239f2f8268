/*
 * Drives the Männlein button and the lyrics player through Robolectric and checks how the screen
 * switches while a song plays. A tap or long press hides the list switcher and flips the button
 * switcher to its second child. The main looper is then advanced by SONG per song, so that
 * playback ends and both switchers come back. Text checks go through waitForText, which mixes real
 * sleeps with looper idles. The last two tests build KnubbiLyricsPlayer and KnubbiMedia directly,
 * to check that a stop leaves them ready for the next start.
 */
package de.elradex.knubbi;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Männlein button plays a song; the club song runs its verses in the lyrics bar. */
public class KnubbiLyricsTest extends KnubbiTestBase {
	/** Each song (res/raw/*.wav) lasts 2 s on the host's ShadowMediaPlayer. */
	private static final Duration SONG = Duration.ofMillis(2000);

	@Test
	public void tapRunsVersesAndEndsWithListsBack() throws Exception {
		startApp();
		button().performClick();
		assertEquals(View.INVISIBLE, lists().getVisibility());
		assertEquals(1, buttons().getDisplayedChild());
		assertEquals("Knubbenlied", text(app.findViewById(R.id.knubbiLaufTitle)));
		waitForText("1. Wir Knubben ziehen durchs Städtchen hin, mit Trommel, Fahne und frohem Sinn, hoch lebe der König, hoch lebe das Fest!\n");

		// One song length of looper time ends the first playback, but the lists must stay hidden
		// because the second verse follows.
		shadowOf(Looper.getMainLooper()).idleFor(SONG);
		waitForText("2. Und ist das Schießen dann vorbei,");
		assertEquals(View.INVISIBLE, lists().getVisibility());

		// A second song length ends playback, so the lists reappear and the button switcher is
		// back on child 0.
		shadowOf(Looper.getMainLooper()).idleFor(SONG);
		assertEquals(View.VISIBLE, lists().getVisibility());
		assertEquals(0, buttons().getDisplayedChild());
	}

	@Test
	public void tapOnLyricsStops() throws Exception {
		startApp();
		button().performClick();
		waitForText("1. Wir Knubben");
		// Tapping the lyrics text while a verse shows must stop at once: lists visible, first
		// button child, and lyrics text cleared to empty.
		app.findViewById(R.id.knubbiLaufText).performClick();
		assertEquals(View.VISIBLE, lists().getVisibility());
		assertEquals(0, buttons().getDisplayedChild());
		assertEquals("", text(app.findViewById(R.id.knubbiLaufText)));
	}

	@Test
	public void longPressPlaysAnotherSong() {
		startApp();
		// A long press must start a song other than the club song, and one song length of looper
		// time is enough for it to end.
		button().performLongClick();
		assertEquals(View.INVISIBLE, lists().getVisibility());
		assertNotEquals("Knubbenlied", text(app.findViewById(R.id.knubbiLaufTitle)));
		shadowOf(Looper.getMainLooper()).idleFor(SONG);
		assertEquals(View.VISIBLE, lists().getVisibility());
	}

	@Test
	public void stopWhilePausedLetsTheNextSongStart() throws Exception {
		startApp();
		KnubbiLyricsPlayer p = new KnubbiLyricsPlayer(app, 2, (LinearLayout) app.findViewById(R.id.knubbenLyricsLeiste));
		// The same call, with the same arguments, must answer WITH_LYRICS both before the pause
		// and after the stop.
		assertEquals(KnubbiLyricsPlayer.WITH_LYRICS, p.tryStartMaennleLyrics(true, false, 0));
		waitForText("1. Wir Knubben");
		p.pause(true);
		Thread.sleep(1000); // the task now waits in its pause loop
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping while paused must not leave the player blocked: the second start has to show
		// verse 1 again.
		p.stop();
		assertEquals(KnubbiLyricsPlayer.WITH_LYRICS, p.tryStartMaennleLyrics(true, false, 0));
		waitForText("1. Wir Knubben");
	}

	@Test
	public void soundStartsAfterAStoppedSong() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer created from here on, so the last entry belongs
		// to the second start.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		KnubbiMedia m = new KnubbiMedia(RuntimeEnvironment.getApplication());
		m.startMaennleSound(true, 0, 0);
		m.stop();
		// After the stop, this start must create a new player on the drillinstructor resource and
		// leave it in state STARTED.
		m.startMaennleSound(false, 2, 0);
		ShadowMediaPlayer last = players.get(players.size() - 1);
		assertEquals(R.raw.drillinstructor, last.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
	}

	private Button button() {
		return (Button) app.findViewById(R.id.knubbenMaennlein);
	}

	private View lists() {
		return app.findViewById(R.id.knubbiViewSwitcher);
	}

	private ViewSwitcher buttons() {
		return (ViewSwitcher) app.findViewById(R.id.knubbiButtonSwitcher);
	}

	/** The lyrics task sleeps in real time and posts its lines to the main looper. */
	private void waitForText(String expected) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about 10 s in all, and idles the main looper
		// each round so posted lines reach the view. The final assert uses the last text seen as
		// its message.
		String shown = "";
		for (int i = 0; i < 200 && !shown.contains(expected); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = text(app.findViewById(R.id.knubbiLaufText));
		}
		assertTrue(shown, shown.contains(expected));
	}
}
