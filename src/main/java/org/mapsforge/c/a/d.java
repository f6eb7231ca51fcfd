package org.mapsforge.c.a;

/** Font style. */
public enum d {
	BOLD, BOLD_ITALIC, ITALIC, NORMAL
}
