package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;

public abstract class LabelledDrawableItem<T extends GeoCoordinate> extends DrawableOverlayItem<T> {

    final Rect textBounds = new Rect();

    public LabelledDrawableItem(T item) {
        super(item);
        paint.setFakeBoldText(true);
        // getTextSize is called from this constructor before subclass fields are initialised, so
        // overrides must not depend on them.
        paint.setTextSize(getTextSize());
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    private Paint paint = new Paint();

    /**
     * Must not return null; draw measures its length.
     */
    public abstract String getText();

    public float getTextSize() {
        return 20;
    }

    /**
     * Draws the drawable onto the Canvas at the position of the item's coordinate,
     * with the text of {@link #getText()} centred on it.
     */
    @Override
    public final synchronized boolean draw(byte zoomLevel, Canvas canvas, c mapViewPosition) {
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


        // determine the bounding rectangle of the text label
        String title = getText();
        paint.getTextBounds(title, 0, title.length(), textBounds);

        // Centring uses the intrinsic size, not the bounds the icon was drawn with.
        int widthIcon = icon.getIntrinsicWidth() - 1;
        int heightIcon = icon.getIntrinsicHeight();

        // The baseline sits at the icon's vertical middle plus half the text height. newTop 100,
        // intrinsic height 40 and text height 14 give 127.
        int textTop = (int) (newTop + heightIcon / 2 + textBounds.height() / 2);
        // Uses integer halves. newLeft 50, intrinsic width 41 and a text right edge of 30 give 50
        // + 20 - 15 = 55.
        int textLeft = (int) (newLeft + widthIcon / 2 - textBounds.right / 2);
        canvas.drawText(title, textLeft, textTop, paint);


        icon.setBounds(bounds); // restore the original bounds
        return visible;
    }

}
