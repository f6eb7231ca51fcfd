package com.velbevik.tools;

/** Hook that the periodic location job calls once it has read the last location. */
public final class LocationJobHelper {
	public static void onLocationJob() {
	}
}
