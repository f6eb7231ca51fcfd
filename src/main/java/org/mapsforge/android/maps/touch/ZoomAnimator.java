/*
 * Runs a 200 ms zoom animation on a worker thread. start records the scale range and pivot, sets
 * running and wakes the thread. The thread steps only while running is true. Each step scales the
 * map's frame buffer around the pivot by the ratio between the target scale for the elapsed time
 * and the scale already applied. The last step clears running and calls l() on the map view.
 */
package org.mapsforge.android.maps.touch;

import android.os.SystemClock;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.WorkerThread;

public final class ZoomAnimator extends WorkerThread {

	private final MapView mapView;
	private boolean running;
	private float startScale;
	private float pivotX;
	private float pivotY;
	private float scaleDelta;
	private float currentScale;
	private long startTime;

	public ZoomAnimator(MapView mapView) {
		this.mapView = mapView;
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final void start(float from, float to, float pivotX, float pivotY) {
		this.startScale = from;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.scaleDelta = to - from;
		this.currentScale = this.startScale;
		this.running = true;
		this.startTime = SystemClock.uptimeMillis();
		// notify must be called while holding this object's monitor, otherwise Java throws
		// IllegalMonitorStateException.
		synchronized (this) {
			notify();
		}
	}

	@Override
	protected Priority getPriority() {
		return Priority.ABOVE_NORMAL;
	}

	@Override
	protected boolean shouldRun() {
		return this.running;
	}

	@Override
	protected void step() throws InterruptedException {
		long elapsedTime = SystemClock.uptimeMillis() - this.startTime;
		// progress of the 200 ms animation, capped at 1
		float progress = Math.min(1.0f, elapsedTime / 200.0f);
		float newScale = this.startScale + progress * this.scaleDelta;
		// The frame buffer gets an incremental factor, not an absolute scale. For 1→2 at 100 ms,
		// newScale is 1.5; if 1.2 is already applied, the step is 1.25, and 1.2 × 1.25 = 1.5.
		float scaleStep = newScale / this.currentScale;
		this.currentScale *= scaleStep;
		this.mapView.getFrameBuffer().a(scaleStep, scaleStep, this.pivotX, this.pivotY);
		// progress is capped at 1, so this final step lands exactly on the target scale before the
		// animation stops.
		if (elapsedTime >= 200) {
			this.running = false;
			this.mapView.l();
		} else {
			this.mapView.postInvalidate();
			sleep(0);
		}
	}

	@Override
	protected void onThreadStop() {
		if (this.mapView == null) {
			return;
		}
		this.mapView.m();
	}

	@Override
	protected String getThreadName() {
		return "C";
	}

	@Override
	public boolean isInterrupted() {
		// The thread also counts as interrupted when there is no map view or when n() on it
		// returns true.
		return super.isInterrupted() || this.mapView == null || this.mapView.n();
	}
}
