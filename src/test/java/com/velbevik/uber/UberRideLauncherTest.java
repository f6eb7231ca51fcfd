/*
 * Calls UberRideLauncher.requestRide with the Robolectric application and reads back the activity
 * intent it started, if there is one.
 */
package com.velbevik.uber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 27 (rides): a ride request opens the rides link with the drop-off; a missing place sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class UberRideLauncherTest {

	@Test
	public void rideRequestOpensTheDropOffLink() {
		// The application's shadow records started activities, so getNextStartedActivity returns
		// the intent without any app handling it.
		final Application app = RuntimeEnvironment.getApplication();
		final Location l = new Location("test");
		l.setLatitude(12.52);
		l.setLongitude(-70.03);
		// The location supplies the drop-off latitude, written as plain decimal text, the last
		// argument becomes the drop-off nickname, and the key becomes client_id on a link with a
		// custom scheme.
		UberRideLauncher.requestRide(l, "L.G. Smith Blvd", "client-key", "Harbour", app);
		final Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		final Uri u = i.getData();
		assertEquals("uber", u.getScheme());
		assertEquals("client-key", u.getQueryParameter("client_id"));
		assertEquals("12.52", u.getQueryParameter("dropoff[latitude]"));
		assertEquals("Harbour", u.getQueryParameter("dropoff[nickname]"));
	}

	@Test
	public void noPlaceNoRide() {
		final Application app = RuntimeEnvironment.getApplication();
		// A null location with empty texts starts nothing, so the queue of started activities is
		// empty and null comes back.
		UberRideLauncher.requestRide(null, "", "client-key", "", app);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
