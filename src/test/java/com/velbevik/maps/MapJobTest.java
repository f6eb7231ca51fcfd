/*
 * Opens the guide map through Navigator on the database MapDb copies, waits for loading, then
 * reads the markers placed on the Google map and its camera. Each marker title is paired with one
 * field of its snippet, and all pairs are compared as a single sorted string. The camera's centre
 * and zoom are checked against fixed values.
 */
package com.velbevik.maps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.Navigator;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.map.MapViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;

/** Job 12: the guide map opened as Navigator opens it shows every active POI as a marker over the guide's area. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

	@Test
	public void guideMapShowsThePoisAsMarkersOverTheGuideArea() throws Exception {
		MapDb.install();
		final Activity host = Robolectric.buildActivity(Activity.class).get();
		// openMap starts the map screen from the host. The test takes that intent from the shadow
		// and builds MapViewActivity with it.
		Navigator.openMap(host);
		final MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
		MapDb.settle();
		// The map fragment sits under the tag CURRENT_FRAGMENT_MAP, and the map view fragment
		// inside it is found by its view id.
		final GoogleMap map = ((GoogleMtripMap) activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP")
				.getChildFragmentManager().findFragmentById(com.aruba.guide.R.id.mapViewId)).getGoogleMap();
		// The map's private markers list is read by reflection.
		final Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		final TreeSet<String> titles = new TreeSet<>();
		// Each title is paired with the third comma-separated field of its snippet, as in "Palm
		// Beach 101". The TreeSet sorts the pairs, so the order markers were added does not
		// matter.
		for (Object m : (List<?>) markers.get(map)) titles.add(((Marker) m).getTitle() + " " + ((Marker) m).getSnippet().split(",")[2]);
		assertEquals("[Baby Beach 101, Harbour Market 103, History House Museum 102, Palm Beach 101, Pelican Pier Grill 100, Sunset Kitchen 100]", titles.toString());
		final CameraPosition camera = map.getCameraPosition();
		assertEquals(12.52, camera.target.latitude, 1e-9);
		assertEquals(-69.965, camera.target.longitude, 1e-9);
		// The zoom must match exactly, so the delta is 0.
		assertEquals(11, camera.zoom, 0);
	}
}
