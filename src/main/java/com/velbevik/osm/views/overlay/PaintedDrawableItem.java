package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;

/**
 * A {@link DrawableOverlayItem} painted onto the map by a single call to {@link Drawable#draw(Canvas)},
 * while holding the item's lock.
 *
 * @param <T> the type of item that the holder contains.
 */
public abstract class PaintedDrawableItem<T extends GeoCoordinate> extends DrawableOverlayItem<T> {

    public PaintedDrawableItem(T item) {
        super(item);
        paint.setFakeBoldText(true);
        paint.setTextSize(20.0F);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    private Paint paint = new Paint();

    /**
     * Draws the drawable onto the Canvas at the position of the item's coordinate.
     */
    @Override
    public final synchronized boolean draw(byte zoomLevel, Canvas canvas, c mapViewPosition) {
        // As in the base class, getDrawable may receive null. The bounds are set only for this
        // draw and restored afterwards.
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

        icon.setBounds(newLeft, newTop, newRight, newBottom);
        icon.draw(canvas);

        icon.setBounds(bounds); // restore the original bounds
        return visible;
    }
}
