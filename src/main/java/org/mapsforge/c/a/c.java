package org.mapsforge.c.a;

/** Font family. */
public enum c {
	DEFAULT, MONOSPACE, SANS_SERIF, SERIF
}
