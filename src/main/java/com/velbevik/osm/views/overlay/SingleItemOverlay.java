package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.c.d;

/**
 * Overlay that draws and hit-tests a single item.
 * @param <T>   The type of the item.
 */
public final class SingleItemOverlay<T extends DrawableOverlayItem> implements d {

    /**
     * Also returned as the identifier from c(), which equals() compares.
     */
    private final int tolerance = 10;
    /**
     * The overlay item that will be drawn.
     */
    private T item;

    /**
     * Does nothing.
     */
    @Override
    public void a() {
        //unused
    }

    /**
     * Returns whether the item is selectable.
     * @return  False if there is no item.
     */
    @Override
    public boolean a(MapView mapView) {
        if (item == null) {
            return false;
        } else {
            // Locks on the item itself, the same monitor that PaintedDrawableItem and
            // LabelledDrawableItem take in their synchronized draw.
            synchronized (item) {
                return item.onTap();
            }
        }
    }

    /**
     * Returns the drawing order of this overlay.
     * @return    The order of the overlay.
     */
    @Override
    public int b() {
        // Higher than the value ItemListOverlay returns from b().
        return Integer.MAX_VALUE - 2;
    }

    /**
     * Returns whether the touch falls on the item's drawable, widened by the tolerance.
     * @return true if the item was hit
     */
    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        if (item == null) {
            return false;
        }
        org.mapsforge.android.maps.f projection = mapView.getProjection();

        c touchPoint = new c(event.getX(), event.getY());
        Point result = new Point();
        synchronized (item) {
            Drawable drawable;
            // After release() or clearItem() the coordinate is null, and no touch hits.
            if (item.getItem() == null) {
                return false;
            }
            result = projection.a(item.getItem(), result);
            if (result == null) {
                return false;
            }
            // getDrawable receives the item's coordinate field directly.
            drawable = item.getDrawable(item.item);
            if (drawable == null) {
                return false;
            }
            // Hit area is the drawable bounds offset by the projected point and widened by
            // tolerance on each side, with edges inclusive. Point (100,200) with bounds
            // (-16,-32,16,0) accepts x 74..126 and y 158..210.
            Rect bounds = drawable.getBounds();
            final int rectLeft = result.x + bounds.left - tolerance;
            final int rectRight = result.x + bounds.right + tolerance;
            final int rectTop = result.y + bounds.top - tolerance;
            final int rectBottom = result.y + bounds.bottom + tolerance;
            boolean rightOf = rectRight >= touchPoint.a;
            boolean leftOf = rectLeft <= touchPoint.a;
            boolean below = rectBottom >= touchPoint.b;
            boolean above = rectTop <= touchPoint.b;
            return (rightOf && leftOf && below && above);
        }
    }

    /**
     * Draws the overlay item onto the provided canvas, as visibility and size
     * variables in the item determine.
     * @param boundingBox
     * 		The viewable area on the map.
     * @param zoomLevel
     * 		The current zoom level of the map.
     * @param canvas
     * 		The {@link Canvas} on which the item is drawn.
     */
    @Override
    public synchronized void a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        if (null == item) {
            return;
        }

        // calculate the top-left corner of the boundingBox in pixels
        double left = b.g(boundingBox.minLongitude, zoomLevel);
        double top = b.a(boundingBox.maxLatitude, zoomLevel);
        c mapViewPosition = new c(left, top);
        // Re-checked under the lock. draw returns without painting when the item has no coordinate
        // or no drawable.
        synchronized (item) {
            if (item != null) {
                item.draw(zoomLevel, canvas, mapViewPosition);
            }
        }
    }

    /**
     * Returns the identifier of this overlay, which equals its tolerance in pixels.
     * @return  The identifier of the overlay.
     */
    @Override
    public int c() {
        return tolerance;
    }

    @Override
    public boolean equals(Object o) {
        // Any d whose c() is 10 equals this overlay, including an ItemListOverlay created with
        // typeId 10.
        return (o != null) && (o instanceof d) &&
                (this.tolerance == ((d) o).c());
    }

    /**
     * Sets the item to be drawn.
     * @param item
     * 		The overlay item that should be drawn.
     */
    public final void setItem(T item) {
        this.item = item;
    }

    /**
     * Clears the item's coordinate and removes the item.
     */
    public void release() {
        // clearItem nulls the coordinate on the item object, so other holders of the same item
        // also see getItem() as null.
        if (item != null) {
            item.clearItem();
        }
        item = null;
    }


}
