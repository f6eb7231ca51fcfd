package org.mapsforge.c.b.a;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Stand-in for the map file information of the mapsforge map database: the area the map file
 * covers and its start position (null when the file names none).
 */
public final class c {
	public final BoundingBox a;
	public final GeoCoordinate d;
	public final Byte startZoomLevel;

	c(BoundingBox boundingBox, GeoCoordinate startPosition, Byte startZoomLevel) {
		this.a = boundingBox;
		this.d = startPosition;
		this.startZoomLevel = startZoomLevel;
	}

	/** Reads the header of a binary map file; null when the file is not one. */
	public static c read(java.io.DataInputStream in) throws java.io.IOException {
		byte[] magic = new byte[MAGIC.length()];
		in.readFully(magic);
		if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
			return null;
		}
		// header size, file version, file size, creation date
		in.skipBytes(4 + 4 + 8 + 8);
		double minLat = in.readInt() / 1E6, minLon = in.readInt() / 1E6, maxLat = in.readInt() / 1E6, maxLon = in.readInt() / 1E6;
		// tile size, then the projection name
		in.skipBytes(2);
		in.skipBytes(readVarInt(in));
		int flags = in.readUnsignedByte();
		GeoCoordinate start = null;
		Byte startZoom = null;
		if ((flags & 0x40) != 0) {
			start = new GeoCoordinate(in.readInt() / 1E6, in.readInt() / 1E6);
		}
		if ((flags & 0x20) != 0) {
			startZoom = in.readByte();
		}
		return new c(new BoundingBox(minLat, maxLat, minLon, maxLon), start, startZoom);
	}

	private static final String MAGIC = "mapsforge binary OSM";

	private static int readVarInt(java.io.DataInputStream in) throws java.io.IOException {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			int b = in.readUnsignedByte();
			value |= (b & 0x7f) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}
}
