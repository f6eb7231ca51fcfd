/*
 * Runs Start towards GuideActivity with CapturingJobScheduler installed, prints the class reached
 * and its views, and renders the window into a PNG. Paused looper mode lets Start idle the main
 * looper step by step. Native graphics make draw produce real pixels.
 */
package com.velbevik.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velbevik.view.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;

/** The README's start command: runs the start towards the guide home, prints the screen it reaches (views as text) and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = CapturingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void show() throws Exception {
		final Activity home = Start.runTo(GuideActivity.class);
		final View root = home.getWindow().getDecorView();
		System.out.println(home.getClass().getName() + "\n" + Start.dump(root, ""));
		// Width and height are at least 1 because createBitmap rejects zero, which a window that
		// was never laid out would report.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
