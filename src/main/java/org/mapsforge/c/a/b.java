package org.mapsforge.c.a;

/** Stroke cap; names match android.graphics.Paint.Cap. */
public enum b {
	BUTT, ROUND, SQUARE
}
