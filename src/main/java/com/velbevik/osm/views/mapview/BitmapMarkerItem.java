/*
 * Marker that keeps a bitmap and, on tap, gives the listener a balloon drawn from that bitmap in
 * place of the default tap balloon.
 */
package com.velbevik.osm.views.mapview;

import android.graphics.Bitmap;

import com.velbevik.osm.airport.AirportGate;

/**
 * Marker item whose balloon is drawn with a given bitmap.
 */
final class BitmapMarkerItem extends BaseMapView.MarkerItem {

	final Bitmap bitmap;
	final BaseMapView outer;
	BitmapMarkerItem(BaseMapView outer, AirportGate item, Bitmap bitmap) {
		// MarkerItem is an inner class, so its constructor needs the enclosing view.
		outer.super(item);
		this.outer = outer;
		this.bitmap = bitmap;
	}

	@Override
	public final boolean isTappable() {
		if (outer.balloonListener != null && item != null) {
			outer.balloonListener.onMarkerTap(this, item, outer.createBitmapBalloonItem(item, bitmap));
		}
		return true;
	}
}
