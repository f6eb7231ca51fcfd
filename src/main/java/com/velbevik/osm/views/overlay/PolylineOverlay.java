/*
 * Map overlay item that strokes several independent polylines, one per coordinate list, in a
 * translucent colour with round joins and caps. The constructor copies the outer list into a
 * synchronized list; drawing locks it while iterating and rebuilds one reused Path per polyline.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velbevik.tools.AndroidUtils;
import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;
import org.mapsforge.android.maps.c.f;

public final class PolylineOverlay implements f {

    private Paint paint;

    private List<ArrayList<GeoCoordinate>> paths;

    public PolylineOverlay(List<ArrayList<GeoCoordinate>> points) {
        paint = new Paint();
        paint.setStrokeWidth(AndroidUtils.scaleIntToPixels(5));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        // setARGB below sets all four channels, so the stroke ends up at alpha 150 of 255.
        paint.setAlpha(110);
        paint.setARGB(150, 147, 39, 127);

        if (points == null) {
            paths = Collections.synchronizedList(new ArrayList<ArrayList<GeoCoordinate>>());
        } else {
            // Only the outer list is copied; the inner coordinate lists stay shared with the
            // caller. A null argument gives an empty list.
            paths = Collections.synchronizedList(new ArrayList<>(points));
        }
    }

    @Override
    public synchronized boolean a(byte zoomLevel, Canvas canvas, c mapViewPosition) {

        Path pathToDraw = new Path();

        // Iterating a synchronized list needs this explicit lock, since its own locking covers
        // single calls only.
        synchronized (paths) {
            for (List<GeoCoordinate> points : paths) {

                if (points == null) {
                    continue;
                }

                final int length = points.size();

                if (length > 0) {
                    pathToDraw.reset();

                    double lat = points.get(0).getLatitude();
                    // Each point is offset by mapViewPosition.a and .b. A one-point list yields a
                    // path with just a move and no segment.
                    pathToDraw.moveTo(
                            (float) (b.g(points.get(0).getLongitude(), zoomLevel) - mapViewPosition.a),
                            (float) (b.a(lat, zoomLevel) - mapViewPosition.b));

                    for (int i = 1; i < length; i++) {
                        lat = points.get(i).getLatitude();
                        pathToDraw.lineTo(
                                (float) (b.g(points.get(i).getLongitude(), zoomLevel) - mapViewPosition.a),
                                (float) (b.a(lat, zoomLevel) - mapViewPosition.b));
                    }

                    canvas.drawPath(pathToDraw, paint);
                }
            }
        }

        // Returns true even when nothing was drawn.
        return true;
    }
}
