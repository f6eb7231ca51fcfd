/*
 * Routes Android touch events for a map view through a scale detector and a gesture detector.
 * initDetectors creates both lazily and reset drops them, and onTouchEvent ignores events until
 * both exist. Events with more than one pointer go to the scale detector first and then to the
 * gesture detector. Single-pointer events go only to the gesture detector. The gesture listener
 * pans the map position on scroll unless a scale gesture is in progress. Any exception thrown
 * during dispatch is reported rather than rethrown.
 */
package org.mapsforge.android.maps.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewPosition;

public final class TouchHandler {

	private final MapView mapView;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private final MapViewPosition mapViewPosition;

	public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mapViewPosition.e();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// GestureDetector drops the rest of a gesture, including scroll, fling and taps, when
			// onDown returns false, so this must stay true.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mapView.m();
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Panning the map switches GPS mode 2 to 43411
			AppPreferences prefs = AppPreferences.getInstance(mapView.getContext());
			int gpsMode = prefs.getIntValue("GPS_MODE");
			if (gpsMode == 2) {
				prefs.putInt("GPS_MODE", 43411);
			}
			// Pan only while no pinch is active; during a two-finger scale the scroll is swallowed
			// by returning true so the map does not jump while zooming.
			if (TouchHandler.this.scaleDetector == null || !TouchHandler.this.scaleDetector.isInProgress()) {
				// Scroll distances are old position minus new, so they are negated to follow the
				// finger: dragging right by 10 px gives distanceX = -10 and passes +10.
				TouchHandler.this.mapViewPosition.a(-distanceX, -distanceY);
				return false;
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return mapView.a(e);
		}
	}

	public TouchHandler(final MapView mapView) {

		this.mapView = mapView;
		this.mapViewPosition = mapView.getMapViewPosition();
	}

	public final void initDetectors(Context ctx) {
		// The null checks make repeated calls reuse the existing detectors; after reset this
		// builds fresh ones.
		if (this.scaleDetector == null) {
			this.scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener(this.mapView));
		}

		if (this.gestureDetector == null) {
			// With a null handler the detector posts its tap-timing messages on the calling
			// thread's Looper, so this must run on a thread that has one, such as the UI thread.
			this.gestureDetector = new GestureDetector(ctx, new GestureListener(), null, true);
		}
	}

	public final boolean onTouchEvent(final MotionEvent motionEvent) {
		try {
			if (this.scaleDetector == null || this.gestureDetector == null) {
				return false;
			}

			if (motionEvent.getPointerCount() > 1) {
				// scale event first, then gesture event
				this.scaleDetector.onTouchEvent(motionEvent);
			}
			return this.gestureDetector.onTouchEvent(motionEvent);
		} catch (Exception e) {
			// On failure, l() is called on the map view when one exists, the error is reported,
			// and the event counts as unhandled.
			if (this.mapView != null) {
				this.mapView.l();
			}
			AndroidUtils.reportException(e, false);
			return false;
		}
	}

	/**
	 * After this, onTouchEvent returns false for every event until initDetectors runs again.
	 */
	public final void reset() {
		this.scaleDetector = null;
		this.gestureDetector = null;
	}

}
