/*
 * Map marker state built on DatedPoint, filled from a PointOfInterest or copied from another
 * marker. Fields the constructors do not set keep their declared defaults, with -1 marking an
 * unset rank, duration, order index or group.
 */
package com.velbevik.model;

import android.graphics.Bitmap;

import java.util.Date;

import com.velbevik.tools.AppUtils;

public final class MapMarker extends DatedPoint {
    public int order;
    public String label = "";
    public String sourceId = "";
    public String subtitle = "";
    public String address;
    public int rank = -1;
    public int duration = -1;
    public String datePattern = AppUtils.newAaLocalId();
    public String timePattern = AppUtils.newApoiId();
    public Date time;
    public int kind;
    public int orderIndex = -1;
    public int sequence;
    public int offset = 0;
    public Bitmap icon;
    public String prefix = "";
    public String separator = "_";
    public boolean selected;
    public int groupId = -1;
    public int categoryId;

    public MapMarker(int order) {
        this.order = order;
    }

    /**
     * A null poi leaves only order set. Pictures are stored with a "local_" prefix unless they are
     * blank or already start with "local".
     */
    public MapMarker(PointOfInterest poi, int order) {
        this(order);

        if (poi != null) {
            this.sequence = poi.subjectId;
            this.setLatitude(poi.getLatitude());
            this.setLongitude(poi.getLongitude());
            this.timePattern = poi.localId2;
            this.rank = poi.mtripId;
            this.subtitle = poi.name;
            this.address = poi.categoryName;
            this.categoryId = poi.categoryId;
            this.duration = poi.shareId;
            this.sourceId = AppUtils.isBlank(poi.picture) || poi.picture.startsWith("local") ? poi.picture : "local_"+poi.picture;
            this.separator = poi.hasYelp2;
        }
    }

    /**
     * Copies position and descriptive fields but not label, duration, kind or icon. The order is
     * always 1, and sequence is taken from the source only when positive, otherwise it stays
     * 900002.
     */
    public MapMarker(MapMarker marker) {
        this(1);

        if (marker != null) {
            this.sequence = 900002;
            this.setLatitude(marker.getLatitude());
            this.setLongitude(marker.getLongitude());
            this.timePattern = marker.timePattern;
            this.rank = marker.rank;
            this.subtitle = marker.subtitle;
            this.address = marker.address;
            this.categoryId = marker.categoryId;
            this.sourceId = marker.sourceId;
            if (marker.sequence > 0) this.sequence = marker.sequence;
        }
    }

    public final boolean hasCoordinates() {
        // A value of -500 on either axis counts as no coordinate.
        return this.getLongitude() != -500 && this.getLatitude() != -500;
    }

    public final boolean hasLabel() {
        return this.label != null && this.label.length() > 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || o instanceof MapMarker == false) {
            return false;
        }
        return ((MapMarker) o).kind == this.kind;
    }
}
