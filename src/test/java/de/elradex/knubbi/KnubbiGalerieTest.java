/*
 * Fills the gallery with four pictures saved through the detail dialogs of the Vorstand, Offiziere
 * and neighbours screens, then drives GalerieGActivity. The tests cover cell order for each sort
 * menu and its persistence, the detail text, deleting a picture, reloading a changed picture and a
 * failed reload. Each step that starts services is followed by KnubbiHost.runServices so that
 * loads finish before the checks. Cells are identified by their name text, and pictures by the
 * colour of their top-left pixel.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery of the pictures stored from the Vorstand, Offiziere and neighbours details. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KnubbiGalerieTest extends KnubbiTestBase {
	/**
	 * Kept so that a test can destroy the gallery and open it again to check what was stored.
	 */
	private ActivityController<GalerieGActivity> galController;
	private GalerieGActivity gal;

	/** In the Vorstand or Offiziere view tap the row, then the picture in its details. */
	private void storePicture(int viewMenu, int row) {
		menu(app, viewMenu);
		ListView list = visibleList();
		// performItemClick needs a view, so a freshly built row view is passed, with the row as
		// both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The first run lets the details load before the image is tapped; the second finishes the
		// picture load before the dialog is dismissed.
		KnubbiHost.runServices();
		// The Vorstand and Offiziere dialogs use different image ids, so the id is picked by the
		// menu that was opened.
		latestDialog().findViewById(viewMenu == R.id.mnu_vorst ? R.id.knubbiVorstDetailsImage : R.id.knubbiOffzDetailsImage).performClick();
		KnubbiHost.runServices();
		latestDialog().dismiss();
	}

	/** The neighbours screen (special code), first row, the picture in its details. */
	private void storeNeighbourPicture() {
		menu(app, R.id.mnu_nghb);
		// Robolectric does not launch started activities, so the screen is built from the intent
		// the menu started.
		KnubbiNeighbours n = Robolectric.buildActivity(KnubbiNeighbours.class, shadowOf(app).getNextStartedActivity()).setup().get();
		KnubbiHost.runServices();
		// Takes the switcher's current child, so the loaded list must be showing once runServices
		// returns.
		ListView list = (ListView) ((ViewSwitcher) n.findViewById(R.id.nghbViewSwitcher)).getCurrentView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		KnubbiHost.runServices();
		latestDialog().findViewById(R.id.nghbDetailsImage).performClick();
		KnubbiHost.runServices();
		latestDialog().dismiss();
	}

	/** Max Muster (Vorstand), Petra Schulz (Vorstand), Stefan Weber (Offizier), Thomas Berg (Nachbar, KSV). */
	private void storeFour() {
		startWithSpecialCode();
		storePicture(R.id.mnu_vorst, 0);
		storePicture(R.id.mnu_vorst, 1);
		storePicture(R.id.mnu_offz, 1);
		storeNeighbourPicture();
	}

	private GalerieGActivity openGallery() {
		menu(app, R.id.mnu_gal);
		// setup runs create, start and resume; runServices afterwards lets the gallery's own loads
		// finish.
		galController = Robolectric.buildActivity(GalerieGActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		gal = galController.get();
		KnubbiHost.runServices();
		return gal;
	}

	private GridView grid() {
		return (GridView) gal.findViewById(R.id.galerieGridView);
	}

	private List<String> cells() {
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			// Each cell is built fresh through the adapter instead of read from the GridView's
			// children, so cells that are not laid out are included too.
			cells.add(text(grid().getAdapter().getView(i, null, grid())));
		}
		return cells;
	}

	/** Taps the cell of the given name and returns the detail dialog. */
	private Dialog tapCell(String name) {
		// indexOf gives -1 for an unknown name and getView would then fail, so only stored names
		// may be passed.
		int pos = cells().indexOf(name);
		grid().performItemClick(grid().getAdapter().getView(pos, null, grid()), pos, pos);
		KnubbiHost.runServices();
		return latestDialog();
	}

	private int cellColour(String name) {
		int pos = cells().indexOf(name);
		ImageView iv = (ImageView) grid().getAdapter().getView(pos, null, grid()).findViewById(R.id.galGridImage);
		return colour(iv);
	}

	private static int colour(ImageView iv) {
		// The mask drops alpha: an opaque pixel 0xff1f5fbf becomes 0x1f5fbf, the form the tests
		// compare.
		return ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff;
	}

	@Test
	public void gridShowsStoredPicturesInTheChosenOrderAndKeepsIt() {
		storeFour();
		openGallery();
		assertEquals(Arrays.asList("Max Muster", "Petra Schulz", "Stefan Weber", "Thomas Berg"), cells());
		menu(gal, R.id.mnu_sortr);
		// With this sort the first stored picture moves to the end, and the others keep their
		// order.
		List<String> byRole = Arrays.asList("Petra Schulz", "Stefan Weber", "Thomas Berg", "Max Muster");
		assertEquals(byRole, cells());
		// Reopening after destroy shows that the chosen order is stored, not just held by the
		// running activity.
		galController.pause().stop().destroy();
		openGallery();
		assertEquals("kept for the next start", byRole, cells());
		menu(gal, R.id.mnu_sortt);
		// This sort gives the exact reverse of the order the pictures were stored in.
		assertEquals(Arrays.asList("Thomas Berg", "Stefan Weber", "Petra Schulz", "Max Muster"), cells());
		menu(gal, R.id.mnu_sortc); // KSV sorts before Knubbenschuetzen, so as by type here
		assertEquals(Arrays.asList("Thomas Berg", "Stefan Weber", "Petra Schulz", "Max Muster"), cells());
		menu(gal, R.id.mnu_sortn);
		// Sorting by name brings back the first order.
		assertEquals(Arrays.asList("Max Muster", "Petra Schulz", "Stefan Weber", "Thomas Berg"), cells());
	}

	@Test
	public void detailSaysWhoIsWhatWhere() {
		storeFour();
		openGallery();
		Dialog d = tapCell("Max Muster");
		assertTrue(dialogText(d), dialogText(d).startsWith("Knubbenschuetzen: Vorsitzender | Max Muster ist Vorsitzender bei Knubbenschuetzen"));
		// The detail image must show the same picture as its cell, which reloadShowsTheNewPicture
		// checks against the same colour.
		assertEquals(0x1f5fbf, colour((ImageView) d.findViewById(R.id.galDetailImage)));
		d.findViewById(R.id.galDetailLeave).performClick();
		d = tapCell("Thomas Berg");
		assertTrue(dialogText(d), dialogText(d).startsWith("KSV: Vors. | Thomas Berg ist Vorsitzender beim Schützenverein Kirchdorf"));
	}

	@Test
	public void deleteRemovesThePicture() {
		storeFour();
		openGallery();
		Dialog d = tapCell("Petra Schulz");
		d.findViewById(R.id.galDetailDel).performClick();
		KnubbiHost.runServices();
		// Deleting closes the dialog, and the grid drops the cell at once, before any reopen.
		assertFalse(d.isShowing());
		assertEquals(Arrays.asList("Max Muster", "Stefan Weber", "Thomas Berg"), cells());
		galController.pause().stop().destroy();
		openGallery();
		assertEquals(Arrays.asList("Max Muster", "Stefan Weber", "Thomas Berg"), cells());
	}

	@Test
	public void reloadShowsTheNewPicture() throws Exception {
		storeFour();
		openGallery();
		assertEquals(0x1f5fbf, cellColour("Max Muster"));
		// FEEDS is the copy the web server serves, so overwriting this file changes the picture a
		// reload fetches.
		File png = new File(KnubbiHost.FEEDS, "knubbi/images/vorstand/muster.png");
		// A 40x50 image filled with 0x00ff00, so its top-left pixel differs from the old one.
		BufferedImage img = new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) for (int y = 0; y < 50; y++) img.setRGB(x, y, 0x00ff00);
		ImageIO.write(img, "png", png);
		// The modification time is set one minute ahead of now, later than when the picture was
		// stored.
		png.setLastModified(System.currentTimeMillis() + 60000);
		Dialog d = tapCell("Max Muster");
		d.findViewById(R.id.galDetailUpd).performClick();
		KnubbiHost.runServices();
		// The cell and the still-open dialog must both show the new picture without reopening the
		// gallery.
		assertEquals(0x00ff00, cellColour("Max Muster"));
		assertEquals(0x00ff00, colour((ImageView) d.findViewById(R.id.galDetailImage)));
		galController.pause().stop().destroy();
		openGallery();
		assertEquals("stored", 0x00ff00, cellColour("Max Muster"));
	}

	@Test
	public void formerHolderSaysWarAndAFailedReloadKeepsThePicture() throws Exception {
		storeFour();
		// Changing the role in the feed and forcing an update makes the stored picture belong to a
		// former holder, hence "war" in the detail text.
		writeFeed("knubbi/vorstand.csv", readFeed("knubbi/vorstand.csv").replace("Vorsitzender,Muster", "Beisitzer,Muster"), true);
		menu(app, R.id.mnu_vorst);
		menu(app, R.id.mnu_updateforce);
		openGallery();
		Dialog d = tapCell("Max Muster");
		assertTrue(dialogText(d), dialogText(d).startsWith("Knubbenschuetzen: Vorsitzender | Max Muster war Vorsitzender bei Knubbenschuetzen"));
		d.findViewById(R.id.galDetailLeave).performClick();
		int colour = cellColour("Petra Schulz");
		// With the file gone the server answers 404, and the cell must keep its old picture.
		new File(KnubbiHost.FEEDS, "knubbi/images/vorstand/schulz.png").delete();
		tapCell("Petra Schulz").findViewById(R.id.galDetailUpd).performClick();
		KnubbiHost.runServices();
		assertEquals("Meldung | HTTP Response: 404", dialogText(latestDialog()));
		assertEquals(colour, cellColour("Petra Schulz"));
	}

	@Test
	public void footerPictureShowsInfo() {
		startApp();
		openGallery();
		gal.findViewById(R.id.galerieBild).performClick();
		KnubbiHost.runServices();
		// The expected text ends with the knubbi_base string resource, read from the activity so
		// the check follows that resource.
		assertEquals("Knubben im Netz | Mehr über die Knubben im Internet:\n" + gal.getString(R.string.knubbi_base),
				dialogText(latestDialog()));
	}
}
