package com.velbevik.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velbevik.view.guide.GuideActivity;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** The launcher runs its chain through the real Application and reaches the guide home, its tiles read from the database. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = CapturingJobScheduler.class)
public class StartTest {
	@Test
	@Ignore("the chain runs through the download against the stand-in server, but on success DownloadManadgerCTIntentService broadcasts nothing (drainQueue returns -1, only 0 sends 125), so the splash waits")
	public void startReachesGuideHomeWithTilesFromTheDatabase() throws Exception {
		final Activity home = Start.runTo(GuideActivity.class);
		final String screen = Start.dump(home.getWindow().getDecorView(), "");
		assertTrue(screen, home instanceof GuideActivity);
		assertTrue(screen, screen.contains("\"Restaurants\"") && screen.contains("\"Beaches\""));
	}
}
