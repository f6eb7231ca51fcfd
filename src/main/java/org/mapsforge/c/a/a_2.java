package org.mapsforge.c.a;

/** Text alignment; names match android.graphics.Paint.Align. */
public enum a_2 {
	CENTER, LEFT, RIGHT
}
