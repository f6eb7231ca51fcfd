package com.velbevik.osm.views.overlay;

/**
 * Items drawn only between a minimum and a maximum zoom level.
 */
public final class ZoomBoundOverlay<T extends DrawableOverlayItem> extends ItemListOverlay<T> {

	private int minZoom = -1;
	private int maxZoom = -1;

	public ZoomBoundOverlay() {
		super(-1, 11);
	}

	public void setZoomRange(int minZoom, int maxZoom) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	@Override
	protected boolean isVisibleAtZoom(byte zLevel) {
		return (minZoom < 0 || zLevel >= minZoom) && (maxZoom < 0 || zLevel <= maxZoom);
	}
}
