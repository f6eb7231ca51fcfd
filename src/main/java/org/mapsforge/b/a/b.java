/*
 * Wraps one anti-aliased Paint that a_2 configures and caches, mapping the cache's own cap, style
 * and alignment values onto Paint's enums by constant name. Text measuring takes the bounds of the
 * whole string, and the hash code is the cache key passed to the constructor.
 */
package org.mapsforge.b.a;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.velbevik.tools.FontCache;

import org.mapsforge.c.a.e;
import org.mapsforge.c.a.f;

final class b implements e {
	public static int a;
	Paint b;
	private final int c;

	b(int key) {
		// Flag 1 is Paint.ANTI_ALIAS_FLAG.
		this.b = new Paint(1);
		this.b.setTypeface(Typeface.create(FontCache.getDejaVuSansCondensed(null), Typeface.NORMAL));
		this.c = key;
	}

	public final void a(int color) {
		this.b.setColor(color);
	}

	@Override
	public final int a(String text) {
		Rect rect = new Rect();
		this.b.getTextBounds(text, 0, text.length(), rect);
		return rect.height();
	}

	@Override
	public final int b(String text) {
		Rect rect = new Rect();
		this.b.getTextBounds(text, 0, text.length(), rect);
		return rect.width();
	}

	public final void a(org.mapsforge.c.a.b strokeCap) {
		if (strokeCap == null) {
			// A null cap falls back to a round cap.
			this.b.setStrokeCap(Paint.Cap.ROUND);
			return;
		}
		// valueOf throws IllegalArgumentException when Paint.Cap has no constant of the same name,
		// so the two enums must keep matching names; the style and alignment setters below depend
		// on this in the same way.
		Paint.Cap cap = Paint.Cap.valueOf(strokeCap.name());
		this.b.setStrokeCap(cap);
	}

	@Override
	public final void a(float strokeWidth) {
		this.b.setStrokeWidth(strokeWidth);
	}

	public final void a(f paintStyle) {
		if (paintStyle == null) {
			this.b.setStyle(null);
			return;
		}
		Paint.Style style = Paint.Style.valueOf(paintStyle.name());
		this.b.setStyle(style);
	}

	public final void a(org.mapsforge.c.a.a_2 textAlign) {
		if (textAlign == null) {
			this.b.setTextAlign(null);
			return;
		}
		Paint.Align align = Paint.Align.valueOf(textAlign.name());
		this.b.setTextAlign(align);
	}

	@Override
	public final void b(float textSize) {
		this.b.setTextSize(textSize);
	}

	@Override
	public final int hashCode() {
		return this.c;
	}

}
