// Stand-in for a KML parser library (com.kml.parser.data): a placemark and its coordinates, the KML
// "lon,lat[,alt]" tuples joined by single spaces.
package com.kml.parser.data;

public class Placemark {
	private final String name;
	private final String coordinates;

	Placemark(String name, String coordinates) {
		this.name = name;
		this.coordinates = coordinates;
	}

	public String getName() { return name; }

	public String getCoordinates() { return coordinates; }
}
