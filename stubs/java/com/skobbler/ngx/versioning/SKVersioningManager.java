// Stand-in for the map SDK (com.skobbler.ngx): holds the map version listener; the stand-in has one fixed map version and never checks for another.
package com.skobbler.ngx.versioning;

public class SKVersioningManager {
	private static final SKVersioningManager INSTANCE = new SKVersioningManager();
	private SKMapVersioningListener listener;

	public static SKVersioningManager getInstance() { return INSTANCE; }

	public void setMapUpdateListener(SKMapVersioningListener listener) { this.listener = listener; }
}
