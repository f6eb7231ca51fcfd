package com.velbevik.state;

import com.velbevik.model.PointOfInterest;

/** The place being added, handed from the add-place dialog to the screen it opens. */
public final class PoiHolder {
	private static final PoiHolder INSTANCE = new PoiHolder();

	public PointOfInterest poi;

	public static PoiHolder getInstance() {
		return INSTANCE;
	}
}
