package org.mapsforge.c.a;

/** A paint: text measuring, stroke width and text size. */
public interface e {
	int a(String text);

	int b(String text);

	void a(float strokeWidth);

	void b(float textSize);
}
