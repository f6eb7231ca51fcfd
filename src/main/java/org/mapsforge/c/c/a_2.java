package org.mapsforge.c.c;

/** Parses a colour string into a colour int. */
public interface a_2 {
	int a(String color);
}
