// Stand-in for the map SDK (com.skobbler.ngx): a position fix.
package com.skobbler.ngx.positioner;

import android.location.Location;

public class SKPosition {
	final Location location;

	public SKPosition(Location location) { this.location = location; }
}
