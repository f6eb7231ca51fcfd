package com.velbevik.model;

import com.google.android.gms.maps.model.Marker;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * A map annotation of a POI or a city-area group. hidden marks it for removal on the next apply.
 */
public class BalloonItem extends SKAnnotation {
	public int itemId;
	public boolean cityArea;
	public boolean hidden;
	public boolean selectable;

	public BalloonItem(int uniqueId) {
		super(uniqueId);
	}

	public BalloonItem(Marker marker, int uniqueId) {
		super(uniqueId);
	}
}
