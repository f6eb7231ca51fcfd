package org.mapsforge.a.a;

/**
 * A point in pixel coordinates (x, y).
 */
public final class c {
	public final double a;
	public final double b;

	public c(double x, double y) {
		this.a = x;
		this.b = y;
	}
}
