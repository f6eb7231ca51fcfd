// Stand-in for the map SDK (com.skobbler.ngx): a map surface listener.
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

public interface SKMapTapListener {
	void onMapActionDown(SKScreenPoint point);
	void onMapActionUp(SKScreenPoint point);
	void onSingleTap(SKScreenPoint point);
	void onDoubleTap(SKScreenPoint point);
	void onLongPress(SKScreenPoint point);
	void onRotateMap();
}
