// Stand-in for the map SDK (com.skobbler.ngx): the library singleton; it only holds the connectivity mode.
package com.skobbler.ngx;

public class SKMaps {
	public enum SKLanguage { LANGUAGE_LOCAL, LANGUAGE_EN }

	private static final SKMaps INSTANCE = new SKMaps();
	private byte connectivityMode;

	public static SKMaps getInstance() { return INSTANCE; }

	public void setConnectivityMode(byte connectivityMode) { this.connectivityMode = connectivityMode; }
}
