/*
 * Checks the first start of the main screen: the title, and four Termine rows loaded from the
 * server. It then rebuilds the activity and checks that the same rows come back without a new
 * Termine request being started.
 */
package de.elradex.knubbi;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start shows the Termine, loaded from the server the first time, stored afterwards. */
public class KnubbiAppStartTest extends KnubbiTestBase {
	@Test
	public void firstStartLoadsTermineThenShowsStoredRows() {
		startApp();
		assertEquals("Knubben: Termine", app.getActionBar().getTitle());
		String rows = rows(visibleList()).toString();
		assertTrue(rows, rows.contains("Generalversammlung") && rows.contains("Schützenfest"));
		assertEquals(4, visibleList().getAdapter().getCount());

		// Destroying the activity and building a new one in the same test process acts as a
		// restart, so the rows must come from what the first start stored.
		controller.pause().stop().destroy();
		app = Robolectric.buildActivity(KnubbiAppActivity.class).setup().get();
		assertNull("no new request within the update interval", startedTermRequest());
		assertEquals(rows, rows(visibleList()).toString());
	}

	private static Intent startedTermRequest() {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			// Only the action is compared, so any started service intent with the Termine action
			// counts, whatever its extras.
			if (KnubbiDataService.GET_TERM_ACTION.equals(i.getAction())) return i;
		}
		return null;
	}
}
