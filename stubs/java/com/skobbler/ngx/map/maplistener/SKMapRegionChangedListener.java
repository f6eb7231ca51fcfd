// Stand-in for the map SDK (com.skobbler.ngx): a map surface listener.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKCoordinateRegion;

public interface SKMapRegionChangedListener {
	void onMapRegionChanged(SKCoordinateRegion region);
	void onMapRegionChangeStarted(SKCoordinateRegion region);
	void onMapRegionChangeEnded(SKCoordinateRegion region);
}
