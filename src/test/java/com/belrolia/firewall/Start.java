/*
 * A utility run rather than a check: it resets Phone, starts the main screen and draws its window
 * into a bitmap. The bitmap is saved as target/screenshot.png, and NATIVE graphics mode lets the
 * drawing produce real pixels.
 */
package com.belrolia.firewall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app on the tests' phone (mvn test -Dtest=Start); the main screen goes to target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.reset();
		View window = Robolectric.buildActivity(FirewallActivity.class).setup().get().getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this relies on setup() having laid out
		// the window.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
