// Stand-in for the map SDK (com.skobbler.ngx): the map package manager; the stand-in has no packages installed.
package com.skobbler.ngx.packages;

public class SKPackageManager {
	private static final SKPackageManager INSTANCE = new SKPackageManager();

	public static SKPackageManager getInstance() { return INSTANCE; }

	public SKPackage[] getInstalledPackages() { return new SKPackage[0]; }
}
