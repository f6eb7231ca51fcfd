/*
 * Route overlay that draws its list of coordinates as one translucent red path. When userLocation
 * is set and valid, the path starts there, runs through every non-null point in order and returns
 * to it; otherwise it starts at the first point. The points list and paint come from PathOverlay,
 * and the list stays locked for the whole build and draw.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Path;

import java.util.Collection;

import com.velbevik.osm.airport.AirportGate;
import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.c;
import org.mapsforge.a.b.b;

public final class RouteOverlay extends PathOverlay {
    /**
     * Public and read on each draw; null or an invalid location falls back to starting at the
     * first point.
     */
    public AirportGate userLocation;

    /**
     * Constructor for {@link PathOverlay}.
     *
     * @param points The points of the route.
     */
    public RouteOverlay(Collection<GeoCoordinate> points) {
        super(points);
    }

    @Override
    protected final void drawPath(Canvas canvas, byte zoomLevel, c mapViewPosition) {
        synchronized (points) {
            final int length = points.size();

            // Fewer than two points draws nothing, even when a user location is set.
            if (length < 2) {
                return;
            }
            boolean needsMoveTo = Boolean.FALSE;

            final Path pathToDraw = new Path();
            pathToDraw.reset();

            if (userLocation != null && userLocation.isValid()) {
                double lat = userLocation.getLatitude();
                pathToDraw.moveTo(
                        (float) (b.g(userLocation.getLongitude(), zoomLevel) - mapViewPosition.a),
                        (float) (b.a(lat, zoomLevel) - mapViewPosition.b));
            } else if (points.size() > 0) {
                GeoCoordinate geoCoordinate = points.get(0);
                double lat = geoCoordinate.getLatitude();
                pathToDraw.moveTo(
                        (float) (b.g(geoCoordinate.getLongitude(), zoomLevel) - mapViewPosition.a),
                        (float) (b.a(lat, zoomLevel) - mapViewPosition.b));
            } else {
                needsMoveTo = true;
            }

            // Every point is joined with lineTo, so without a user location the first segment runs
            // from the first point to itself. With user U and points P0, P1 the path is U, P0, P1,
            // U.
            for (GeoCoordinate geoCoordinate : points) {
                if (geoCoordinate == null) {
                    continue;
                }
                double lat = geoCoordinate.getLatitude();

                float x = (float) (b.g(geoCoordinate.getLongitude(), zoomLevel) - mapViewPosition.a);
                float y = (float) (b.a(lat, zoomLevel) - mapViewPosition.b);

                if (needsMoveTo) {
                    pathToDraw.moveTo(x, y);
                } else {
                    pathToDraw.lineTo(x, y);
                }
            }

            if (userLocation != null && userLocation.isValid()) {
                double lat = userLocation.getLatitude();
                pathToDraw.lineTo(
                        (float) (b.g(userLocation.getLongitude(), zoomLevel) - mapViewPosition.a),
                        (float) (b.a(lat, zoomLevel) - mapViewPosition.b));
            }

            int value = 255;

            // setAlpha then replaces this alpha, giving red at alpha 120; the shared paint is
            // changed on every draw.
            paint.setARGB(100, value, 0, 0);

            paint.setAlpha(120);

            canvas.drawPath(pathToDraw, paint);
        }
    }
}
