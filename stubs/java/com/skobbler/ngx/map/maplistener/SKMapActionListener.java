// Stand-in for the map SDK (com.skobbler.ngx): a map surface listener.
package com.skobbler.ngx.map.maplistener;

public interface SKMapActionListener {
	void onActionPan();
	void onActionZoom();
}
