/*
 * Builds a 400 × 300 MapView centred on 12.52, −70.03 at zoom 14 and checks the behaviour
 * described by the test names. These cover projecting the centre and the visible box, panning,
 * limits on the centre and on zoom, and a drawing pass over the overlays. Each test builds its own
 * view and calls view.c() when it finishes.
 */
package org.mapsforge.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.c.d;
import org.mapsforge.geo.GeoCoordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	private MapView newMapView() {
		MapView view = new MapView(RuntimeEnvironment.getApplication()) {
		};
		// Laying the view out gives it a size, which is why the projected centre is expected at
		// (200, 150).
		view.layout(0, 0, 400, 300);
		view.getMapViewPosition().a(new org.mapsforge.a.a.b(new GeoCoordinate(12.52, -70.03), (byte) 14));
		return view;
	}

	@Test
	public void centreProjectsToTheMiddleAndTheVisibleBoxHoldsIt() {
		MapView view = newMapView();
		Point p = view.getProjection().a(new GeoCoordinate(12.52, -70.03), (Point) null);
		// Projected with a null point, the centre is expected at half the width and half the
		// height.
		assertEquals(new Point(200, 150), p);
		BoundingBox box = view.getMapViewPosition().a();
		assertTrue(box.minLatitude < 12.52 && 12.52 < box.maxLatitude);
		assertTrue(box.minLongitude < -70.03 && -70.03 < box.maxLongitude);
		Point corner = view.getProjection().a(new GeoCoordinate(box.maxLatitude, box.minLongitude), (byte) 14);
		// The box's north-west corner is expected at pixel (0, 0), so the visible box starts
		// exactly at the view's top-left.
		assertEquals(new Point(0, 0), corner);
		view.c();
	}

	@Test
	public void panMovesTheCentreAgainstTheFingerAndLimitsHoldIt() {
		MapView view = newMapView();
		view.getMapViewPosition().a(-100f, 0f);
		Point p = view.getProjection().a(new GeoCoordinate(12.52, -70.03), (Point) null);
		// After the shift of −100 along x, the centre is expected 100 px left of the middle, at
		// 200 − 100 = 100.
		assertEquals(100, p.x);
		view.a(12.6, 12.4, -69.9, -70.1);
		view.getMapViewPosition().a(13.0, -71.0);
		GeoCoordinate c = view.getMapViewPosition().d().a;
		// The requested 13.0, −71.0 lies outside the limits set above, 12.4 to 12.6 and −70.1 to
		// −69.9. The expected centre is therefore held at the nearest bounds, 12.6 and −70.1.
		assertEquals(12.6, c.getLatitude(), 0);
		assertEquals(-70.1, c.getLongitude(), 0);
		view.c();
	}

	@Test
	public void zoomStaysWithinTheLimits() {
		MapView view = newMapView();
		view.getMapZoomControls().b((byte) 6);
		view.getMapViewPosition().a((byte) 2);
		// A request for zoom 2 after b((byte) 6) is expected to leave the zoom at 6, so 6 acts as
		// the lowest level.
		assertEquals(6, view.getMapViewPosition().b());
		view.getMapViewPosition().a(view.getZoomLevelMax());
		view.getMapViewPosition().e();
		// Starting from the maximum, e() is expected to keep the zoom at the maximum.
		assertEquals(view.getZoomLevelMax(), view.getMapViewPosition().b());
		view.c();
	}

	@Test
	public void overlayThreadDrawsTheOverlaysWithTheVisibleBox() throws Exception {
		MapView view = newMapView();
		final CountDownLatch drawn = new CountDownLatch(1);
		final BoundingBox[] seen = new BoundingBox[1];
		// Of the anonymous overlay's members, only the one taking a box, a zoom and a canvas
		// records anything. It keeps the box it was given and releases the latch.
		view.getOverlays().add(new d() {
			public void a() {
			}

			public boolean a(MapView mapView) {
				return true;
			}

			public boolean a(MotionEvent event, MapView mapView) {
				return false;
			}

			public void a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
				seen[0] = boundingBox;
				drawn.countDown();
			}

			public int b() {
				return 0;
			}

			public int c() {
				return 1;
			}
		});
		view.l();
		// The drawing is expected on another thread after view.l(), so the test waits up to 5 s on
		// the latch.
		assertTrue(drawn.await(5, TimeUnit.SECONDS));
		// Reading seen[0] after await returns is ordered after countDown on the drawing thread, so
		// the stored box is visible here.
		assertEquals(view.getMapViewPosition().a().maxLatitude, seen[0].maxLatitude, 1e-9);
		view.c();
	}
}
