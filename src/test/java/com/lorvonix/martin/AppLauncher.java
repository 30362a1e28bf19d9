/*
 * Starts the main screen the way the launcher would, lets Host bring up the services it binds,
 * then prints the action bar title, each laid-out playlist row and the now-playing line, and saves
 * the drawn window as a PNG.
 */
package com.lorvonix.martin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, prints what the screen shows and saves a screenshot to
 * target/screen.png. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio530157.class);
		Audio530157 screen = Robolectric.buildActivity(Audio530157.class, launch).setup().get();
		// Host.run delivers the services the screen started and runs their work; the main looper
		// is then idled so results posted back reach the views before they are read.
		host.run();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows currently attached, not every playlist entry.
		for (int n = 0; n < list.getChildCount(); n++) {
			View row = list.getChildAt(n);
			System.out.println("Row " + (n + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
		}
		System.out.println("Now playing: " + text(screen, R.id.track_title)
				+ "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));

		View window = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static String text(Object parent, int id) {
		// Searches under a row view or the whole activity; the view found must be a TextView.
		View view = parent instanceof View ? ((View)parent).findViewById(id) : ((android.app.Activity)parent).findViewById(id);
		return ((TextView)view).getText().toString();
	}
}
