package de.elradex.knubbi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: run with mvn -B test -Dtest=KnubbiStart. Launches the app on its host, prints its
 * title and the rows of the visible list, and draws the window to target/knubbi-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KnubbiStart extends KnubbiTestBase {
	@Test
	public void start() throws Exception {
		startApp();
		System.out.println("Titel: " + app.getActionBar().getTitle());
		for (String row : rows(visibleList())) {
			System.out.println("  " + row);
		}
		View root = app.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream("target/knubbi-start.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
