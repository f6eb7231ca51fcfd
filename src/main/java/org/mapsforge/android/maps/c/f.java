package org.mapsforge.android.maps.c;

import android.graphics.Canvas;

/**
 * One item of an overlay, drawn relative to the pixel position of the canvas's upper-left corner.
 * Returns whether it drew anything.
 */
public interface f {
	boolean a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c upperLeft);
}
