// Stand-in for the map SDK (com.skobbler.ngx): an installed map package.
package com.skobbler.ngx.packages;

public class SKPackage {
	private final String name;

	public SKPackage(String name) { this.name = name; }

	public String getName() { return name; }
}
