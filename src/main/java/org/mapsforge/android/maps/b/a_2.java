package org.mapsforge.android.maps.b;

import android.content.Context;

import java.io.File;

/**
 * Where the map keeps its tile cache files.
 */
public final class a_2 {
	private a_2() {
	}

	public static File a(Context context) {
		return new File(context.getCacheDir(), "tiles");
	}
}
