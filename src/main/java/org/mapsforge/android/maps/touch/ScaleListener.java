package org.mapsforge.android.maps.touch;

import android.view.ScaleGestureDetector;

import org.mapsforge.android.maps.MapView;

/**
 * Pinch zoom: scales the shown image while the fingers move, and at the end changes the zoom level
 * by the nearest whole power of two of the total scale.
 */
final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
	private final MapView mapView;
	private float scaleFactor;

	ScaleListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		this.scaleFactor = 1;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float factor = detector.getScaleFactor();
		this.scaleFactor *= factor;
		this.mapView.getFrameBuffer().a(factor, factor, detector.getFocusX(), detector.getFocusY());
		this.mapView.postInvalidate();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		int zoomDiff = (int) Math.round(Math.log(this.scaleFactor) / Math.log(2));
		byte zoomLevel = this.mapView.getMapViewPosition().b();
		// also redraws at the new zoom level
		this.mapView.getMapViewPosition().a((byte) (zoomLevel + zoomDiff));
	}
}
