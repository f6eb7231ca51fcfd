package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velbevik.osm.airport.BoundingBox;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.c.d;

/**
 * Overlay that draws and hit-tests a list of {@link DrawableOverlayItem}s.
 *
 * @param <T> the type of items displayed in this ListOverlay.
 * @see DrawableOverlayItem
 * @see DirectionMarker
 */
public class ItemListOverlay<T extends DrawableOverlayItem> implements d {

    /**
     * The items drawn by this overlay.
     */
    private List<T> items = Collections.synchronizedList(new ArrayList<T>());

    /**
     * Defaults to true, but the two-argument constructor passes false.
     */
    public boolean singleTap = true;

    /**
     * The item that has focus.
     */
    private T focusItem;

    private int minZoom;

    /**
     * Sets the minimum zoom, whether the overlay behaves as a single-tap overlay
     * and its identifier.
     *
     * @param typeId the identifier of the overlay, returned by {@link #c()}.
     */
    public ItemListOverlay(int minZoom, boolean singleTap, int typeId) {
        super();
        this.minZoom = minZoom;
        this.singleTap = singleTap;
        this.typeId = typeId;
    }

    public ItemListOverlay(int minZoom, int typeId) {
        this(minZoom, false, typeId);
    }

    @Override
    public final void a() {
        setFocusItem(null);
    }

    @Override
    public boolean a(MapView mapView) {
        // Requires a focus item and a non-empty list. Below minZoom nothing is selectable; a
        // negative minZoom disables that check.
        if (focusItem == null || items == null || items.isEmpty()
                || (minZoom >= 0 && mapView.getMapViewPosition().b() < minZoom)) {
            return false;
        }
        return focusItem.isTappable();
    }

    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        if (items == null) {
            return false;
        }

        // Same zoom rule as a(MapView): a zoom equal to minZoom still passes here.
        if (items.isEmpty() || (minZoom >= 0 && mapView.getMapViewPosition().b() < minZoom)) {
            return false;
        }
        org.mapsforge.android.maps.f projection = mapView.getProjection();

        c touchPoint = new c(event.getX(), event.getY());
        Point result = new Point();
        // The list is locked for the whole scan, so clear() and other lockers cannot interleave
        // with it.
        synchronized (items) {
            final int length = items.size();
            // The first item hit in list order wins.
            for (int i = 0; i < length; ++i) {
                final T item = items.get(i);
                Drawable drawable;
                result = projection.a(item.getItem(), result);
                if (result == null) {
                    continue;
                }

                drawable = item.getDrawable(item.item);
                if (drawable == null) {
                    continue;
                }

                // widen the drawable bounds by 10 pixels on each side
                Rect bounds = drawable.getBounds();
                // Point (100,200) with bounds (-16,-32,16,0) accepts touches with x 74..126 and y
                // 158..210, edges included.
                final int rectLeft = result.x + bounds.left - 10;
                final int rectRight = result.x + bounds.right + 10;
                final int rectTop = result.y + bounds.top - 10;
                final int rectBottom = result.y + bounds.bottom + 10;

                boolean rightOf = rectRight >= touchPoint.a;
                boolean leftOf = rectLeft <= touchPoint.a;
                boolean below = rectBottom >= touchPoint.b;
                boolean above = rectTop <= touchPoint.b;

                if (rightOf && leftOf && below && above) {
                    // Without singleTap, tapping an item whose aN is already set clears the flag
                    // and keeps scanning. An overlapping item later in the list can then take the
                    // tap; if none does, false is returned.
                    if (!singleTap) {
                        if (item.item.enabled) {
                            item.item.enabled = false;
                            continue;
                        } else {
                            item.item.enabled = true;
                        }
                    }
                    setFocusItem(item);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Causes all items to be removed from the buffer, {@link #items}.
     */
    public final void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * Draws all items when the zoom level is above the minimum zoom.
     *
     * @param boundingBox The bounding box of the map portion to be drawn.
     * @param zoomLevel   The current zoom level
     * @param canvas      The canvas to which the overlay is drawn.
     */
    @Override
    public final synchronized void a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        // Nothing is drawn at or below minZoom; see isVisibleAtZoom.
        boolean visible = isVisibleAtZoom(zoomLevel);
        if (!visible) {
            return;
        }

        // calculate the top-left corner of the boundingBox in pixels
        double left = b.g(boundingBox.minLongitude, zoomLevel);
        double top = b.a(boundingBox.maxLatitude, zoomLevel);
        c mapViewPosition = new c(left, top);

        synchronized (items) {
            final int length = items.size();
            // visible is always true here, so this steps by one.
            for (int i = 0; i < length; i += visible ? 1 : 0) {
                T item = items.get(i);
                // Without singleTap, the focused item draws in its own list slot; with singleTap,
                // it is skipped here. Items equal to the focus by coordinate count as focused.
                if (focusItem != null && focusItem.equals(item) && !singleTap) {
                    focusItem.draw(zoomLevel, canvas, mapViewPosition);
                } else {
                    if (focusItem == null || !focusItem.equals(item)) {
                        // Without singleTap, every other item's aN is reset to false, so only the
                        // focus keeps the flag.
                        if (!singleTap) {
                            item.item.enabled = singleTap;
                        }
                        item.draw(zoomLevel, canvas, mapViewPosition);
                    }
                }
            }
        }
    }

    protected boolean isVisibleAtZoom(byte zLevel) {
        if (minZoom >= 0) {
            // Strictly above: with minZoom 15, zoom 15 is skipped and 16 is drawn.
            return zLevel > minZoom;
        } else {
            return true;
        }
    }

    /**
     * Returns the identifier of this overlay.
     *
     * @return The identifier given to the constructor.
     */
    @Override
    public final int c() {
        return this.typeId;
    }

    /**
     * Returns the drawing order of this overlay.
     */
    @Override
    public final int b() {
        return 2147482536;
    }

    @Override
    public boolean equals(Object o) {
        // Matches any d with the same c() value, including a SingleItemOverlay when typeId is 10.
        return (o != null) && (o instanceof d) &&
                (this.typeId == ((d) o).c());
    }

    /**
     * Sets the item that has focus.
     *
     * @param newFocusItem The marker that should have focus.
     */
    public void setFocusItem(T newFocusItem) {
        this.focusItem = newFocusItem;

        // Marks the new focus with aN when singleTap is off. The previous focus keeps its flag
        // until the next draw resets it.
        if (focusItem != null && focusItem.item != null && !singleTap) {
            this.focusItem.item.enabled = true;
        }
    }

    /**
     * Returns the buffer of items. Items may be added or removed by direct manipulation
     * of the collection that is returned.
     *
     * @return A reference to all items in the ListOverlay buffer.
     */
    public final List<T> getItems() {
        // Callers iterating the returned list must lock on it themselves.
        synchronized (items) {
            return items;
        }
    }

    /**
     * Clears the current buffer of items and replaces it with the given list.
     *
     * @param items The new list of items.
     * @see #getItems()
     */
    public final void setItems(List<T> items) {
        // The old list is emptied before it is replaced, so references obtained from getItems()
        // become empty. The new list is used as given, without wrapping.
        synchronized (this.items) {
            this.items.clear();
            this.items = items;
        }
    }

    /**
     * Sets the zoom level above which the items are drawn and can be tapped.
     * A negative value allows every zoom level.
     *
     * @param minZoom the zoom level above which the items are drawn.
     */
    public final void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    final int typeId;

}
