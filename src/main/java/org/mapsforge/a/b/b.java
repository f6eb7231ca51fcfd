package org.mapsforge.a.b;

/**
 * Spherical Mercator on 256-pixel tiles: degrees to world pixels at a zoom level and back.
 */
public final class b {
	public static final int TILE_SIZE = 256;
	public static final double LATITUDE_MAX = 85.05112877980659;

	private b() {
	}

	public static long mapSize(byte zoomLevel) {
		return (long) TILE_SIZE << zoomLevel;
	}

	/** Longitude to pixel x. */
	public static double g(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * mapSize(zoomLevel);
	}

	/** Latitude to pixel y; latitudes beyond the Mercator limit are clamped. */
	public static double a(double latitude, byte zoomLevel) {
		double sin = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize(zoomLevel);
	}

	public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		return 360 * (pixelX / mapSize(zoomLevel) - 0.5);
	}

	public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		double y = 0.5 - pixelY / mapSize(zoomLevel);
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}
}
