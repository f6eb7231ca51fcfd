/*
 * Builds a fresh voyage home screen in each test and calls its booking-type choice directly, then
 * flushes the support fragment manager so the result can be looked up by tag at once. Choosing
 * "Plane" leaves a FlightDialogs fragment behind. Choosing "accommodation" with no voyage loaded
 * adds no ChildFragmentLauncher.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.view.fragment.accommodation.ChildFragmentLauncher;
import com.velbevik.view.fragment.flight.FlightDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The voyage home starts with its list; a flight can always be added, an accommodation only to a loaded voyage. */
@RunWith(RobolectricTestRunner.class)
public class GuideVoyageActivityTest {

	@Test
	public void voyageHomeOpensTheFlightForm() {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.recyclerViewList));
		activity.onBookingTypeSelected("Plane");
		// The choice commits its fragment asynchronously, so without this flush findFragmentByTag
		// would still give null.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FlightDialogs.class.toString()));
	}

	@Test
	public void accommodationNeedsALoadedVoyage() {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final FragmentManager fm = activity.getSupportFragmentManager();
		activity.onBookingTypeSelected("accommodation");
		fm.executePendingTransactions();
		// A freshly built activity has no voyage, and that is the case that keeps the launcher
		// out.
		assertNull(activity.getVoyage());
		assertNull(fm.findFragmentByTag(ChildFragmentLauncher.class.toString()));
	}
}
