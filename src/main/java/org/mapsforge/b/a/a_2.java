/*
 * Caches paints and string-pair keys for the rendering code in one of two instances. The static
 * a() flips between the two, disposes the one that was current and returns the other, creating it
 * if needed. After disposal the lookups return null or -1. Each paint factory computes an integer
 * key from its arguments and returns the cached b for that key if there is one; otherwise it
 * builds, configures and stores a new one.
 */
package org.mapsforge.b.a;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velbevik.tools.Diagnostics;

import java.util.ArrayList;

import org.mapsforge.c.a.c;
import org.mapsforge.c.a.d;
import org.mapsforge.c.a.e;
import org.mapsforge.c.a.f;

public final class a_2 implements org.mapsforge.c.c.a_2 {
	/**
	 * g serves mode 0 and h serves mode 1, and f_3 holds the current mode.
	 */
	private static a_2 g;
	private static a_2 h;
	private static int f_3;
	public final SparseArray<char[]> a = new SparseArray<>();
	public final SparseIntArray b_3 = new SparseIntArray();
	public final ArrayList<Integer> c = new ArrayList<>();
	final SparseArray<e> d_3 = new SparseArray<>();
	public boolean e = false;

	private a_2() {
	}

	public static synchronized a_2 a() {
		// switch modes
		f_3 = f_3 == 0 ? 1 : 0;
		// f_3 has already flipped. Starting from mode 0 it is now 1, so b() disposes g, the
		// instance that was current, and c() returns h, creating it on first use.
		b();
		return c();
	}

	public static synchronized void b() {
		if (f_3 == 0) {
			if (h != null) {
				h.a(false);
				h = null;
			}
		} else {
			if (g != null) {
				g.a(false);
				g = null;
			}
		}
	}

	public static a_2 c() {
		switch (f_3) {
			case 0:
				if (g == null) {
					g = new a_2();
				}
				return g;
			case 1:
				if (h == null) {
					h = new a_2();
				}
				return h;
			// f_3 is only ever set to 0 or 1, so this branch is not reached.
			default:
				return g;
		}
	}

	public synchronized void a(boolean gcAllowed) {
		this.getClass().getName();
		new Diagnostics();
		// e is never reset in this class, so a disposed instance keeps returning null or -1 from
		// its guarded lookups.
		this.e = true;
		this.d_3.clear();
		this.a.clear();
		this.b_3.clear();
		this.c.clear();
		if (gcAllowed) {
			System.gc();
		}
	}

	public final String a(int pathTextKey) {
		// Builds a new String from the stored characters, or returns null when the key is absent.
		// Unlike the other lookups, it does not check e.
		return this.a.indexOfKey(pathTextKey) >= 0 ? String.valueOf(this.a.get(pathTextKey)) : null;
	}

	public final Paint b(int id) {
		if (this.e) {
			return null;
		}
		if (this.d_3.indexOfKey(id) >= 0) {
			// Every factory in this class stores a b in d_3, and this cast relies on that.
			return ((b) this.d_3.get(id)).b;
		}
		return null;
	}

	public final e a(int strokeType, int color) {
		if (this.e) {
			return null;
		}
		// The key is the sum of the stroke type and the colour. A stroke type other than 0 or 1
		// still caches a paint that has only the default settings.
		int key = strokeType + color;
		if (this.d_3.indexOfKey(key) >= 0) {
			return this.d_3.get(key);
		}

		b ph = new b(key);
		switch (strokeType) {
			case 0:
				ph.a(color);
				ph.a(f.FILL);
				ph.a(org.mapsforge.c.a.b.ROUND);
				break;
			case 1:
				ph.a(color);
				ph.a(f.STROKE);
				ph.a(org.mapsforge.c.a.b.ROUND);
				break;
		}
		this.d_3.put(key, ph);
		return ph;
	}

	public final e a(float dashSize, int color, float[] dashArray,
	                 org.mapsforge.c.a.b strokeCap) {
		if (this.e) {
			return null;
		}

		// The dash array adds its identity hash, so equal dash patterns held in separate arrays
		// get separate entries.
		int key = (int) (4 + dashSize + color + (dashArray != null ? dashArray.hashCode() : 1) + (strokeCap != null ? strokeCap.hashCode() : 2));

		if (this.d_3.indexOfKey(key) >= 0) {
			return this.d_3.get(key);
		}

		b ph = new b(key);
		ph.a(f.STROKE);
		ph.a(color);
		ph.a(strokeCap);
		if (dashArray == null) {
			ph.b.setPathEffect(null);
		} else {
			// A phase of 0 starts the dash pattern at its first interval.
			DashPathEffect pathEffect = new DashPathEffect(dashArray, 0.0f);
			ph.b.setPathEffect(pathEffect);
		}
		ph.a(dashSize);
		this.d_3.put(key, ph);
		return ph;
	}

	public final e a(int symbolType, c style, d displayModel, int fillColor, int strokeColor, float strokeWidth) {
		if (this.e) {
			return null;
		}
		// A null style or display model adds a fixed constant instead. strokeWidth is summed as a
		// float before the cast truncates the total, so a width of 1.5 loses its .5.
		int paintHash = (int) (symbolType + (style != null ? style.hashCode() : 3232) + (displayModel != null ? displayModel.hashCode() : 32326752) + fillColor + strokeColor + strokeWidth);
		if (this.d_3.indexOfKey(paintHash) >= 0) {
			return this.d_3.get(paintHash);
		}

		b ph = new b(paintHash);
		// Type 7 builds a centred fill paint and type 8 a centred stroke paint with strokeWidth;
		// any other type keeps the defaults.
		switch (symbolType) {
			case 7:
				ph.a(fillColor);
				ph.a(f.FILL);
				ph.a(org.mapsforge.c.a.a_2.CENTER);
				break;
			case 8:
				ph.a(strokeColor);
				ph.a(f.STROKE);
				ph.a(org.mapsforge.c.a.a_2.CENTER);
				ph.a(strokeWidth);
				break;
		}
		this.d_3.put(paintHash, ph);
		return ph;
	}

	public final e b(int labelType, c borderType, d textAlign, int fillColor, int strokeColor, float strokeWidth) {
		if (this.e) {
			return null;
		}
		int paintHash = (int) (labelType + (borderType != null ? borderType.hashCode() : 3232) + (textAlign != null ? textAlign.hashCode() : 32326752) + fillColor + strokeColor + strokeWidth);
		if (this.d_3.indexOfKey(paintHash) >= 0) {
			return this.d_3.get(paintHash);
		}

		b ph = new b(paintHash);
		// Types 2 and 3 match 7 and 8 but align text to the left.
		switch (labelType) {
			case 2:
				ph.a(fillColor);
				ph.a(f.FILL);
				ph.a(org.mapsforge.c.a.a_2.LEFT);
				break;
			case 3:
				ph.a(strokeColor);
				ph.a(f.STROKE);
				ph.a(org.mapsforge.c.a.a_2.LEFT);
				ph.a(strokeWidth);
				break;
		}
		this.d_3.put(paintHash, ph);
		return ph;
}

	public final e a(int pathType, float lineWidth, boolean hasAltRendering, int fillColor, int strokeColor, float strokeWidth) {
		if (this.e) {
			return null;
		}

		int paintHash = (int) (pathType + lineWidth + (hasAltRendering ? 23 : 32) + fillColor + strokeColor + strokeWidth);
		if (this.d_3.indexOfKey(paintHash) >= 0) {
			return this.d_3.get(paintHash);
		}

		b ph = new b(paintHash);
		switch (pathType) {
			case 5:
				ph.a(f.FILL);
				ph.a(fillColor);
				this.d_3.put(paintHash, ph);
				break;
			case 6:
				ph.a(f.STROKE);
				ph.a(strokeColor);
				// With hasAltRendering set, the stroke width stays at the paint's default.
				if (!hasAltRendering) {
					ph.a(strokeWidth);
				}
		}
		this.d_3.put(paintHash, ph);
		return ph;
	}

	@Override
	public final int a(String color) {
		return Color.parseColor(color);
	}

	public final int b(String keyVal) {
		int disposed = this.e ? 1 : 0;
		if (disposed != 0) {
			return -1;
		}
		// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Text with no '='
		// makes substring throw.
		int split = keyVal.indexOf('=');
		return a(keyVal.substring(disposed, split), keyVal.substring(split + 1));
	}

	public final int a(String key, String value) {
		if (this.e) {
			return -1;
		}
		int cacheKey = org.mapsforge.geo.CacheKey.hashOf(key, value);
		// A pair counts as known when an entry is stored at its hash; otherwise CacheKey.register
		// supplies the key.
		char[] storedKey = this.a.get(cacheKey);
		return storedKey != null ? cacheKey : org.mapsforge.geo.CacheKey.register(key, value);
	}

	public final boolean c(int intKey) {
		return !this.e && this.b_3.indexOfKey(intKey) >= 0;
	}

	public final int d(int intKey) {
		// SparseIntArray.get gives 0 for an absent key, so call c() first to tell an absent key
		// from a stored 0.
		return this.e ? -1 : this.b_3.get(intKey);
	}

	public final e e(int symbolId) {
		if (this.e) {
			return null;
		}

		if (this.d_3.indexOfKey(symbolId) >= 0) {
			return this.d_3.get(symbolId);
		}

		return null;
	}
}
