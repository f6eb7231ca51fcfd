package org.mapsforge.c.a;

/** Paint style; names match android.graphics.Paint.Style. */
public enum f {
	FILL, STROKE
}
