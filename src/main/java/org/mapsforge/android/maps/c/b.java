/*
 * Holds a synchronized list of f elements and, on each draw call, turns the bounding box's minimum
 * longitude and maximum latitude into one point with org.mapsforge.a.b.b. It then hands that
 * point, the zoom and the canvas to every element in list order. The list is exposed by e() and
 * emptied by d(). The touch and tap callbacks always return false, and equals compares only the
 * c() values of the two objects.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.MapView;
import com.velbevik.osm.airport.BoundingBox;

public final class b implements d {
	private final List<f> b_3 = Collections.synchronizedList(new ArrayList<f>());
	private final int a;

	public b() {
		this.a = 11;
	}

	@Override
	public final void a(BoundingBox boundingBox,
	                   byte zoomLevel, Canvas canvas) {
		boolean empty = this.b_3.isEmpty();
		if (empty) {
			return;
		}
		double topLeftPointX = org.mapsforge.a.b.b.g(boundingBox.minLongitude, zoomLevel);
		double topLeftPointY = org.mapsforge.a.b.b.a(boundingBox.maxLatitude, zoomLevel);

		org.mapsforge.a.a.c upperBoundPoint = new org.mapsforge.a.a.c(topLeftPointX, topLeftPointY);
		int len = this.b_3.size();
		// empty is always false by this point, so the start index is 0.
		for (int i = empty ? 1 : 0; i < len; ++i) {
			this.b_3.get(i).a(zoomLevel, canvas, upperBoundPoint);
		}
	}

	public final void d() {
		this.b_3.clear();
	}

	@Override
	public final int c() {
		return this.a;
	}

	public final List<f> e() {
		return this.b_3;
	}

	@Override
	public final int b() {
		return 2147481425;
	}


	@Override
	public final void a() {
	}

	@Override
	public final boolean a(MotionEvent event, MapView mapView) {
		return false;
	}


	@Override
	public final boolean equals(Object object) {
		if (object != null && object instanceof d) {
			return this.a == ((d) object).c();
		}
		return false;
	}

	@Override
	public final boolean a(MapView mapview) {
		return false;
	}
}
