/*
 * Renders the map view's overlays on a worker thread into a pair of bitmaps and hands the finished
 * one to the view. step() first makes sure both bitmaps match the view size. When a redraw is
 * pending, it draws every overlay into the back bitmap, builds a matrix that maps that frame onto
 * the current map position, swaps the bitmaps and posts an invalidate. a(Canvas) draws the front
 * bitmap through that matrix, k() and l() raise the resize and redraw flags and wake the thread,
 * and the gesture methods adjust the matrix until the next frame replaces it.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mapsforge.android.maps.MapView;

public final class e extends org.mapsforge.android.maps.WorkerThread {
	/**
	 * n() takes the write lock to allocate the bitmaps and step() takes the read lock to draw, so
	 * the buffers are not reallocated in the middle of a frame.
	 */
	private final ReentrantReadWriteLock b_4 = new ReentrantReadWriteLock();
	private final MapView c;
	/**
	 * h is set when the bitmaps must be checked against the view size.
	 */
	private boolean h;
	/**
	 * k is set when a new frame must be drawn.
	 */
	private boolean k;

	private int l;
	private int i;

	/**
	 * step() draws into g (the back buffer), and a(Canvas) shows f (the front buffer).
	 */
	private Bitmap g;
	private Bitmap f;
	private Canvas j;

	/**
	 * Maps the front buffer onto the screen. It is locked on every use, so a buffer swap and its
	 * new matrix change together.
	 */
	private final Matrix d;
	private final Comparator<d> e_3 = new Comparator<d>() {
		@Override
		public int compare(d lhs, d rhs) {
			if (lhs == null || rhs == null) {
				return AppUtils.compareNullable(lhs, rhs);
			}
			return AppUtils.compareInts(lhs.b(), rhs.b());
		}
	};

	public e(MapView mapView) {
		this.c = mapView;
		this.d = new Matrix();
		this.h = true;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		m();
	}

	/**
	 * Recycles both bitmaps and drops the canvas. Exceptions are reported rather than thrown, so
	 * stopping the thread goes on.
	 */
	private void m() {
		try {
			if (f != null) {
				f.recycle();
				f = null;
			}
			if (g != null) {
				g.recycle();
				g = null;
			}
			j = null;
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	@Override
	protected Priority getPriority() {
		return Priority.BELOW_NORMAL;
	}

	@Override
	protected boolean shouldRun() {
		return this.h || this.k;
	}

	@Override
	protected void step() {
		if (this.c == null || this.c.n() || !this.n()) {
			return;
		}
		this.b_4.readLock().lock();
		try {
			if (k) {
				k = false;
				try {
					// Checked again after taking the lock, because the thread may have stopped or
					// the buffers may have been released in the meantime.
					if (stopped || c == null || c.n() || g == null) {
						return;
					}
					if (this.j == null) {
						this.j = new Canvas();
					}

					// Clears the back buffer to fully transparent before the overlays draw on it.
					g.eraseColor(0);
					j.setBitmap(g);
					// The position and box are read once, so every overlay draws the same frame;
					// mercator.b is what is passed as the zoom.
					org.mapsforge.a.a.b mercator = c.getMapViewPosition().d();
					BoundingBox bbox = c.getMapViewPosition().a();
					List<d> overlays = c.getOverlays();
					// Sorting and drawing both happen inside the list's monitor.
					synchronized (overlays) {
						Collections.sort(overlays, e_3);
						for (d overlay : overlays) {
							if (overlay != null && !c.n()) {
								overlay.a(bbox, mercator.b, j);
							}
							if (stopped) {
								break;
							}
						}
					}
					if (!stopped && c != null && !c.n()) {
						// The view may have moved while the overlays were drawn, so the matrix
						// maps the rendered frame onto the current centre.
						org.mapsforge.a.a.b currCenter = c.getMapViewPosition().d();
						synchronized (this.d) {
							org.mapsforge.android.maps.f projection = c.getProjection();
							Point p1 = projection.a(mercator.a, mercator.b);
							Point p2 = projection.a(currCenter.a, mercator.b);
							// If the zoom went up by one level since rendering, scale is 2^1 = 2,
							// which enlarges the frame about the canvas centre.
							float scale = (float) Math.pow(2.0D, currCenter.b - mercator.b);
							int w = this.j.getWidth() / 2;
							int h = this.j.getHeight() / 2;
							this.d.reset();
							this.d.postTranslate(p1.x - p2.x, p1.y - p2.y);
							this.d.postScale(scale, scale, w, h);

							// swap the front and back buffers
							Bitmap tmp = f;
							f = g;
							g = tmp;
						}
						if (!stopped && c != null && !c.n()) {
							c.postInvalidate();
						}
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
			}
		} finally {
			this.b_4.readLock().unlock();
		}
	}

	@Override
	protected void onThreadStop() {
		m();
	}

	private boolean n() {
		this.b_4.writeLock().lock();
		try {
			if (this.h) {
				// False here means the bitmaps were due a check but none were created, and step()
				// then skips this pass.
				boolean created = this.o();
				if (!created) {
					return created;
				}
			}
			return true;
		} finally {
			this.b_4.writeLock().unlock();
		}
	}

	private boolean o() {
		try {
			if (stopped) {
				return false;
			}
			int width = this.c.getWidth();
			int height = this.c.getHeight();
			// A view of zero size leaves h set, so allocation is tried again on a later pass.
			if (width > 0 && height > 0) {
				if (l != width || i != height) {
					m();
					l = width;
					i = height;
					this.f = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					this.g = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					this.h = false;
					this.k = true;
					return true;
				}

				// When the size is unchanged, both flags are cleared and false is returned, so
				// step() draws nothing on this pass.
				this.h = false;
				this.k = false;
				return false;
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory leaves h set; a collection is requested and false is returned.
			System.gc();
		}
		return false;
	}

	public final void a(Canvas canvas) {
		if (f != null && canvas != null) {
			synchronized (this.d) {
				canvas.drawBitmap(this.f, this.d, null);
			}
		}
	}

	public final void k() {
		this.h = true;
		this.p();
	}

	private void p() {
		// Wakes a thread waiting on this object. When the view is null or c.n() is true, the
		// pending redraw is dropped instead.
		if (this.c != null && !c.n()) {
			synchronized (this) {
				this.notify();
			}
		} else {
			this.k = false;
		}
	}

	/**
	 * The gesture zoom stays on the current frame until step() resets the matrix at the next swap.
	 */
	public final void a(float mScaleX, float mScaleY, float scaleFocusX, float scaleFocusY) {
		synchronized (this.d) {
			this.d.postScale(mScaleX, mScaleY, scaleFocusX, scaleFocusY);
		}
	}

	public final void a(float dx, float dy) {
		synchronized (this.d) {
			this.d.postTranslate(dx, dy);
		}
	}

	public final void l() {
		this.k = true;
		this.p();
	}

	@Override
	public final boolean isInterrupted() {
		return stopped || super.isInterrupted() || c == null || c.n();
	}

	@Override
	protected final String getThreadName() {
		return "B";
	}
}
