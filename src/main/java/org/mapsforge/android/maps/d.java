package org.mapsforge.android.maps;

/**
 * The zoom limits of a map view: zoom levels run from the minimum to the maximum.
 */
public class d {
	private byte zoomLevelMin = 0;
	private byte zoomLevelMax;

	d(byte zoomLevelMax) {
		this.zoomLevelMax = zoomLevelMax;
	}

	/** Sets the minimum zoom level. */
	public void b(byte zoomLevelMin) {
		this.zoomLevelMin = zoomLevelMin;
	}

	public byte getMinZoomLevel() {
		return this.zoomLevelMin;
	}

	public byte getMaxZoomLevel() {
		return this.zoomLevelMax;
	}
}
