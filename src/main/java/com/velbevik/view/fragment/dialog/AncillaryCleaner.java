/*
 * An immutable value type for one guide entry; every field is final and is set once by the
 * nine-argument constructor, in parameter order.
 */
package com.velbevik.view.fragment.dialog;

import org.mapsforge.geo.GeoCoordinate;

/** Holds the guide tiles that BoundingBox.loadGuideList reads. */
public final class AncillaryCleaner {

	public static final class GuideEntry {
		public final boolean topTen;
		public final String tile;
		public final int id;
		public final int modelId;
		public final boolean free;
		public final boolean city;
		public final boolean guide;
		public final GeoCoordinate center;
		public final int zoom;

		/**
		 * Stores each argument as given, with no checks, so tile and center may be null.
		 */
		public GuideEntry(boolean topTen, String tile, int id, int modelId, boolean free, boolean city, boolean guide, GeoCoordinate center, int zoom) {
			this.topTen = topTen;
			this.tile = tile;
			this.id = id;
			this.modelId = modelId;
			this.free = free;
			this.city = city;
			this.guide = guide;
			this.center = center;
			this.zoom = zoom;
		}
	}
}
