package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;

/**
 * An item drawn at a coordinate on an {@link ItemListOverlay}, using the drawable
 * returned by {@link #getDrawable}.
 *
 * @see ItemListOverlay
 */
public abstract class DrawableOverlayItem<T extends GeoCoordinate> extends BaseOverlayItem {
    /**
     * The coordinate to which the marker is applied.
     */
    protected T item;

    public DrawableOverlayItem(T item) {
        this.item = item;
    }

    /**
     * Draws the item's drawable at its coordinate on the {@link Canvas}.
     *
     * @param zoomLevel       The current zoom level of the map
     * @param canvas          The canvas onto which the item draws itself
     * @param mapViewPosition The top left point of the canvas in pixels
     * @return true if the item was drawn; false if it has no coordinate or drawable
     * or lies outside the canvas.
     */
    @Override
    public boolean draw(byte zoomLevel, Canvas canvas, c mapViewPosition) {
        // getDrawable is called before the null check, so implementations must accept a null
        // coordinate.
        Drawable icon = getDrawable(item);
        if (item == null || icon == null) {
            return false;
        }


        // translate the point to pixels
        double pixelX = b.g(item.getLongitude(), zoomLevel);
        double pixelY = b.a(item.getLatitude(), zoomLevel);
        int left = (int) (pixelX - mapViewPosition.a);
        int top = (int) (pixelY - mapViewPosition.b);


        Rect bounds = icon.copyBounds();

        // determine if the bitmap is inside the visible canvas
        int newLeft = left + bounds.left;
        int newTop = top + bounds.top;
        int newRight = left + bounds.right;
        int newBottom = top + bounds.bottom;


        boolean visible = intersects(canvas, newLeft, newTop, newRight, newBottom);

        if (!visible) {
            return visible;
        }

        // These bounds are temporary. The restore below keeps the next call reading offsets rather
        // than absolute positions, which matters when getDrawable returns a shared instance.
        icon.setBounds(newLeft, newTop, newRight, newBottom);
        icon.draw(canvas);
        icon.setBounds(bounds); // restore the original bounds

        return visible;
    }

    /**
     * Edges are inclusive: a rectangle ending exactly at x = 0 still counts as visible.
     */
    protected static boolean intersects(Canvas canvas, float newLeft, float newTop, float newRight, float newBottom) {
        return newRight >= 0.0F && newLeft <= canvas.getWidth()
                && newBottom >= 0.0F && newTop <= canvas.getHeight();
    }

    /**
     * Returns a drawable that will depict this item.
     *
     * @return null if the method is unable to obtain a marker for the item.
     * If the value is null, the item is not drawn.
     */
    public abstract Drawable getDrawable(T item);

    /**
     * Compares two {@link DrawableOverlayItem}s by their geographical coordinates, returning {@code true}
     * if they have equal coordinates, and {@code false} otherwise.
     *
     * @param o the {@link DrawableOverlayItem} to be tested.
     * @return true    If the other item has an equal coordinate.
     */
    @Override
    public boolean equals(Object o) {
        // An item with a null coordinate never equals anything, itself included.
        if (item == null || o == null || !(o instanceof DrawableOverlayItem)) {
            return false;
        }
        GeoCoordinate otherItem = ((DrawableOverlayItem) o).item;
        if (otherItem == null) {
            return false;
        }
        return item.equals(otherItem);
    }

    /**
     * Returns the coordinate to which the marker is applied.
     *
     * @return May return {@code null} after {@link #clearItem()}.
     */
    public final GeoCoordinate getItem() {
        return item;
    }

    /**
     * Sets the coordinate item to {@code null}.
     */
    public final void clearItem() {
        this.item = null;
    }

    /**
     * Returns whether the item can be tapped.
     *
     * @return Default is {@code true}.
     */
    public boolean isTappable() {
        return Boolean.TRUE;
    }
}
