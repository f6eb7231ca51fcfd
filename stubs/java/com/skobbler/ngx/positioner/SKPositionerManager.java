// Stand-in for the map SDK (com.skobbler.ngx): keeps the last position reported to the map.
package com.skobbler.ngx.positioner;

public class SKPositionerManager {
	private static final SKPositionerManager INSTANCE = new SKPositionerManager();
	private SKPosition currentPosition;

	public static SKPositionerManager getInstance() { return INSTANCE; }

	public void reportNewGPSPosition(SKPosition position) { currentPosition = position; }
}
