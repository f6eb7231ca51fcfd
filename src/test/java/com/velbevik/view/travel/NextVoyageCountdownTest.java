/*
 * Builds the main database at the app's schema-versioned path and inserts one voyage starting ten
 * days from now. It then checks that the load-voyage screen shows a visible countdown to that
 * voyage. The DAO singleton is cleared so getInstance opens the file just built, not one held over
 * from an earlier test.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 23: the load-voyage screen counts the days to the next voyage that has not ended. */
@RunWith(RobolectricTestRunner.class)
public class NextVoyageCountdownTest {

	@Test
	public void showsDaysUntilTheNextVoyage() throws Exception {
		// Any AsyncTask started after this runs on the calling thread, so the screen's loading
		// finishes during setup and the single idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final Context context = RuntimeEnvironment.getApplication();
		final String name = "poi_db_main_" + context.getString(R.string.schemaVervion);
		context.getDatabasePath(name).getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{context.getDatabasePath(name).getPath()});
		final java.lang.reflect.Field instance = TripDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Dates are epoch milliseconds, and 86400000 ms is one day. The voyage starts 10 days from
		// now and ends 7 days after that.
		final long start = System.currentTimeMillis() + 10 * 86400000L;
		TripDao.getInstance(context).execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME, ZSTARTDATE, ZENDDATE) VALUES (5, 'Aruba', "
				+ start + ", " + (start + 7 * 86400000L) + ")");
		final GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final TextView left = (TextView) activity.findViewById(R.id.time_left_before_dep_tv);
		assertEquals(View.VISIBLE, left.getVisibility());
		// Both 10 and 11 are accepted, so the check does not depend on how the screen rounds ten
		// days less the milliseconds since start was taken.
		assertTrue(left.getText().toString(), left.getText().toString().matches("Your next trip starts in 1[01] days"));
	}
}
