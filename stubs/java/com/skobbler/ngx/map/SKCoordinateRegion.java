// Stand-in for the map SDK (com.skobbler.ngx): a camera region, a center and a zoom level.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKCoordinateRegion {
	final SKCoordinate center;
	final float zoom;

	public SKCoordinateRegion(SKCoordinate center, float zoom) {
		this.center = center;
		this.zoom = zoom;
	}
}
