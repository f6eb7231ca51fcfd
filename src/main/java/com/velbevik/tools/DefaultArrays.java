package com.velbevik.tools;

import com.velbevik.model.Poi2;

/**
 * Centralized, immutable defaults shared across the app.
 */
public final class DefaultArrays {

	/** Default weights. */
	public static final double[] defaultWeights = {0.2, 0.2, 0.2, 0.2, 2};

	/** Reusable empty Poi2 array. */
	public static final Poi2[] emptyPoiArray = new Poi2[0];
}
