// Stand-in for the map SDK (com.skobbler.ngx): a latitude/longitude pair.
package com.skobbler.ngx;

import java.io.Serializable;

public class SKCoordinate implements Serializable {
	private double latitude;
	private double longitude;

	public SKCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
}
