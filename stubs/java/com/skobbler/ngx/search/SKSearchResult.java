// Stand-in for the map SDK (com.skobbler.ngx): a search result and its location.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKSearchResult {
	private final SKCoordinate location;

	public SKSearchResult(SKCoordinate location) { this.location = location; }

	public SKCoordinate getLocation() { return location; }
}
