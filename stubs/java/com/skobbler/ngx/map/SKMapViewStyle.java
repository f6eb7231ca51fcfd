// Stand-in for the map SDK (com.skobbler.ngx): a map style, its folder and its JSON file.
package com.skobbler.ngx.map;

public class SKMapViewStyle {
	final String resourcesPath;
	final String styleFileName;

	public SKMapViewStyle(String resourcesPath, String styleFileName) {
		this.resourcesPath = resourcesPath;
		this.styleFileName = styleFileName;
	}
}
