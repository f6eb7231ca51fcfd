/*
 * Map overlay item that draws one drawable at a coordinate, rotated by a set angle about that
 * point. The drawable's own bounds act as offsets from the anchor; each draw shifts them onto the
 * canvas, tests visibility, draws inside a rotated canvas state and restores both. setLocation and
 * drawing synchronize on the marker, so a location change never lands mid-draw.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;
import org.mapsforge.android.maps.c.f;

public final class DirectionMarker implements f {

    /**
     * Representation of the icon for direction marker.
     */
    private Drawable icon;
    /**
     * Degrees, applied about the anchor point rather than the icon centre; 90 until setRotation is
     * called.
     */
    private float rotation = 90.0f;

    private GeoCoordinate location = null;

    public DirectionMarker(Drawable drawable) {
        this.icon = drawable;
    }

    @Override
    public synchronized boolean a(byte zoomLevel, Canvas canvas, c mapViewPosition) {
        if (location == null) {
            return false;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // translate the location to pixels
        double pixelX = b.g(lon, zoomLevel);
        double pixelY = b.a(lat, zoomLevel);
        int left = (int) (pixelX - mapViewPosition.a);
        int top = (int) (pixelY - mapViewPosition.b);

        Rect rectangle = icon.copyBounds();

        // determine if the bounding rectangle is inside the visible canvas
        int newLeft = left + rectangle.left;
        int newTop = top + rectangle.top;
        int newRight = left + rectangle.right;
        int newBottom = top + rectangle.bottom;

        // Tests the unrotated rectangle: anchor (100,50) with bounds (-16,-16,16,16) checks
        // (84,34) to (116,66).
        boolean visible = newRight >= 0 && newLeft <= canvas.getWidth()
                && newBottom >= 0 && newTop <= canvas.getHeight();

        if (!visible) {
            return visible;
        }

        canvas.save();
        canvas.rotate(rotation, left, top);
        icon.setBounds(newLeft, newTop, newRight, newBottom);
        icon.draw(canvas);
        // Restores the anchor-relative bounds so the next call offsets from them again.
        icon.setBounds(rectangle);
        canvas.restore();

        return visible;
    }

    /**
     * Sets the rotation of the marker in degrees, about its location.
     *
     * @param angle The rotation in degrees.
     */
    public void setRotation(float angle) {
        this.rotation = angle;
    }

    public synchronized void setLocation(GeoCoordinate geoCoordinate) {
        this.location = geoCoordinate;
    }
}
