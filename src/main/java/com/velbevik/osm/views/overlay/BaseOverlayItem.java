package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;

import org.mapsforge.a.a.c;
import org.mapsforge.android.maps.c.f;

/**
 * An item an overlay draws at its projected place; taps and long presses are answered by
 * subclasses (true when handled).
 */
public abstract class BaseOverlayItem implements f {

	public abstract boolean draw(byte zoomLevel, Canvas canvas, c mapViewPosition);

	@Override
	public final boolean a(byte zoomLevel, Canvas canvas, c upperLeft) {
		return draw(zoomLevel, canvas, upperLeft);
	}

	public boolean onTap() {
		return false;
	}

	public boolean onLongPress() {
		return false;
	}
}
