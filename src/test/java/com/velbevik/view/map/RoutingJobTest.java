/*
 * Asks Navigator for a route between two POI ids and builds MapViewRoutingActivity from the intent
 * it started. It then checks that the routing map fragment and the walk button are in place.
 * MapDb.install must run before the request, and MapDb.settle after setup and before the fragment
 * is looked up.
 */
package com.velbevik.view.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.maps.MapDb;
import com.velbevik.types.RouteType;
import com.velbevik.view.fragment.map.display.MapRoutingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: a route between two POIs opens the routing map through Navigator, with its transport modes (the engines need routing tiles the bundled guide lacks). */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobTest {

	@Test
	public void routeBetweenTwoPoisOpensTheRoutingMap() throws Exception {
		MapDb.install();
		// The host is only built, not set up, since it just records the started intent.
		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).get();
		Navigator.openRouteBetween(1000, 1001, RouteType.ROUTAGE, host);
		// The recorded intent is replayed into a real activity, so its extras reach the routing
		// screen.
		final MapViewRoutingActivity activity = Robolectric.buildActivity(MapViewRoutingActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		MapDb.settle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP") instanceof MapRoutingFragment);
		assertNotNull(activity.findViewById(R.id.walkBtn));
	}
}
