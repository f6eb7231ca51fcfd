/*
 * Checks TransportFlightDialog in two ways. Once shown from flight JSON, a tracked flight whose
 * estimated departure is later than the scheduled one must show the Delayed status. The static
 * helpers must give the check-in time and date. The dialog test needs both the fragment flush and
 * a main looper idle before the status view is read.
 */
package com.velbevik.view.fragment.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 24: a flight's details show its status; check-in opens three hours before departure. */
@RunWith(RobolectricTestRunner.class)
public class TransportFlightDialogTest {

	@Test
	public void trackedLateFlightShowsDelayed() {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final FragmentManager fm = activity.getSupportFragmentManager();
		// The last argument, 7, is also appended to the fragment tag, and the lookup below repeats
		// it.
		TransportFlightDialog.show(fm, "{\"id\":7,\"airline_code\":\"KL\",\"flight_number\":\"765\",\"is_tracked\":true,"
				+ "\"departure\":\"2030-05-01T10:30:00\",\"estimated_departure\":\"2030-05-01T11:10:00\"}", 7);
		fm.executePendingTransactions();
		// Runs everything queued on the main thread, so the dialog has filled its views before the
		// status is read.
		shadowOf(Looper.getMainLooper()).idle();
		final TransportFlightDialog d = (TransportFlightDialog) fm.findFragmentByTag(TransportFlightDialog.class.toString() + 7);
		assertNotNull(d);
		final TextView status = (TextView) d.getView().findViewById(R.id.cancelledTV);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(activity.getString(R.string.Delayed), status.getText().toString());
	}

	@Test
	public void checkInTimeAndDateFollowTheScheduledDeparture() {
		// With a non-empty second time, the result is three hours before it, so 01:15 gives 22:15.
		// An empty second time falls back to the first, so 10:30 gives 07:30.
		assertEquals("22:15", TransportFlightDialog.formatTime("2030-05-01T09:00:00", "2030-05-02T01:15:00"));
		assertEquals("07:30", TransportFlightDialog.formatTime("2030-05-01T10:30:00", ""));
		// The date returned is the second argument's own day, even though three hours earlier
		// falls on the day before.
		assertEquals("2030-05-02", TransportFlightDialog.parseDateOnly("2030-05-01T10:30:00", "2030-05-02T01:15:00"));
	}
}
