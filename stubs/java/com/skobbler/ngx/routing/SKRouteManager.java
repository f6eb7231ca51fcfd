// Stand-in for the map SDK (com.skobbler.ngx): the route manager; the stand-in computes no routes, so there is nothing to clear.
package com.skobbler.ngx.routing;

public class SKRouteManager {
	private static final SKRouteManager INSTANCE = new SKRouteManager();

	public static SKRouteManager getInstance() { return INSTANCE; }

	public void clearAllRoutesFromCache() {}

	public void clearCurrentRoute() {}
}
