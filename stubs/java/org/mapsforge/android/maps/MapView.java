package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.android.maps.touch.TouchHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the mapsforge map view: it keeps the position, zoom, projection and overlays, and
 * draws the overlays (rendered by the overlay thread) on a plain background; no map tiles.
 */
public abstract class MapView extends ViewGroup {
	private static final byte ZOOM_LEVEL_MAX = 20;
	private static final int BACKGROUND = 0xFFF2EFE9;

	private final d mapZoomControls = new d(ZOOM_LEVEL_MAX);
	private final MapViewPosition mapViewPosition = new MapViewPosition(this, (byte) 12);
	private final f projection = new f(this);
	private final List<org.mapsforge.android.maps.c.d> overlays = Collections.synchronizedList(new ArrayList<org.mapsforge.android.maps.c.d>());
	private final org.mapsforge.android.maps.c.e overlayController = new org.mapsforge.android.maps.c.e(this);
	private final org.mapsforge.c.b.c mapDatabase = new org.mapsforge.c.b.c();
	private final TouchHandler touchHandler = new TouchHandler(this);
	private boolean destroyed;
	private boolean builtInZoomControls;
	private boolean myLocationEnabled;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
		this.touchHandler.initDetectors(context);
	}

	public MapViewPosition getMapViewPosition() {
		return this.mapViewPosition;
	}

	public f getProjection() {
		return this.projection;
	}

	public d getMapZoomControls() {
		return this.mapZoomControls;
	}

	public byte getZoomLevelMax() {
		return this.mapZoomControls.getMaxZoomLevel();
	}

	/** The overlays, drawn in ascending b() order; iterate it holding its lock. */
	public List<org.mapsforge.android.maps.c.d> getOverlays() {
		return this.overlays;
	}

	public org.mapsforge.android.maps.c.e getOverlayController() {
		return this.overlayController;
	}

	public org.mapsforge.android.maps.c.e getFrameBuffer() {
		return this.overlayController;
	}

	public org.mapsforge.c.b.c getMapDatabase() {
		return this.mapDatabase;
	}

	/** Opens the map file; returns whether it could be read. */
	public boolean a(File mapFile) {
		boolean opened = this.mapDatabase.a(mapFile);
		l();
		return opened;
	}

	/** Keeps the centre within the given area. */
	public void a(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
		this.mapViewPosition.setLimits(new BoundingBox(minLatitude, maxLatitude, minLongitude, maxLongitude));
		l();
	}

	public void a(BoundingBox boundingBox, boolean zoomToBounds, boolean relayout) {
		a(boundingBox.maxLatitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.minLongitude);
	}

	public void a(Location location, boolean hasFix) {
		if (hasFix && location != null) {
			this.mapViewPosition.a(location.getLatitude(), location.getLongitude());
		}
	}

	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	public void setEnableMyLocation(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	/** A tap: the first overlay hit takes it. */
	public boolean a(MotionEvent event) {
		synchronized (this.overlays) {
			for (int i = this.overlays.size() - 1; i >= 0; i--) {
				org.mapsforge.android.maps.c.d overlay = this.overlays.get(i);
				if (overlay != null && overlay.a(event, this)) {
					a(overlay);
					return overlay.a(this);
				}
			}
		}
		return false;
	}

	/** The given overlay took a tap: its items may have changed, so the overlays are redrawn. */
	public void a(org.mapsforge.android.maps.c.d overlay) {
		this.overlayController.l();
	}

	/** Redraws the overlays. */
	public void l() {
		if (!this.destroyed) {
			this.overlayController.l();
		}
	}

	/** The map was moved by a gesture. */
	public void m() {
		l();
	}

	public boolean n() {
		return this.destroyed;
	}

	/** Destroys the view: stops the overlay thread and closes the map file. */
	public void c() {
		this.destroyed = true;
		this.touchHandler.reset();
		this.overlayController.interrupt();
		this.mapDatabase.a();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.touchHandler.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		this.overlayController.a(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the overlay thread starts once the view has a size, as it needs one for its buffers
		if (w > 0 && h > 0 && !this.destroyed) {
			this.overlayController.start();
			this.overlayController.k();
		}
	}
}
