/*
 * Draws the device position as three layered pieces, an accuracy circle, a direction arrow and a
 * location marker, all given the same coordinate. updateLocation() feeds each piece the latest fix
 * and asks for a redraw only when the previous or the new fix lies in the visible area, while
 * setAccuracy() turns the arrow. The draw pass and the location update share the object lock, and
 * nothing is drawn until a non-null fix has enabled the overlay.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.aruba.guide.R;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.MapUtils;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.c.d;

/**
 * A class for drawing the my-location and compass overlays.
 */
public final class LocationOverlay implements d {

  private boolean enabled;
  private final MapView mapView;
  private final org.mapsforge.android.maps.c.c marker;
  private final org.mapsforge.android.maps.c.a_2 circle;
  private final DirectionMarker arrow;

  private Location location;
  private final int priority;

  private boolean followLocation;

  /**
   * @param context      the application environment.
   * @param mapView      the MapView on which the overlays will be drawn.
   * @param defaultDrawable the drawable used for the location marker.
   */
  public LocationOverlay(Context context, MapView mapView, Drawable defaultDrawable) {
    // Circle fill is blue at alpha 48 of 255 and the outline blue at alpha 128, so the accuracy
    // area stays translucent under a stronger edge.
    this(context, mapView, defaultDrawable,
        createPaint(Paint.Style.FILL, 48),
        createPaint(Paint.Style.STROKE, 128)
    );
  }

  private LocationOverlay(Context context, MapView mapView, Drawable drawable, Paint circleFill, Paint circleOutline) {
    // The outline width of 2 is scaled to pixels before the circle takes the paint.
    circleOutline.setStrokeWidth(AndroidUtils.scaleIntToPixels(2));


    this.mapView = mapView;
    this.marker = new org.mapsforge.android.maps.c.c(drawable);
    this.circle = new org.mapsforge.android.maps.c.a_2(circleFill, circleOutline);

    final Drawable arrowDrawable = context.getResources().getDrawable(R.drawable.orientation_gps_new);
    final int arrowWidth = arrowDrawable.getIntrinsicWidth();
    final int arrowHeight = arrowDrawable.getIntrinsicHeight();
    // These bounds put the anchor at the arrow's bottom centre: a 32x48 drawable gets
    // (-16,-48,16,0), so the arrow extends upward from the location point.
    arrowDrawable.setBounds(- arrowWidth / 2, - arrowHeight, arrowWidth / 2, 0);

    this.arrow = new DirectionMarker(arrowDrawable);
    this.priority = 16;
  }

  private static Paint createPaint(Paint.Style style, int alpha) {
    Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    outlinePaint.setStyle(style);
    outlinePaint.setColor(Color.BLUE);
    outlinePaint.setAlpha(alpha);
    return outlinePaint;
  }

  @Override
  public void a() {
  }

  @Override
  public int b() {
    return 2147483646;
  }

  @Override
  public synchronized void a(BoundingBox boundBox, byte zoom, Canvas canvas) {
    // Skipped until updateLocation() has received a non-null fix; then the circle, arrow and
    // marker are drawn in that order, so each later piece covers the earlier ones.
    if (!enabled)
      return;

    // determine the bitmap position inside the canvas
    final double left = org.mapsforge.a.b.b.g(boundBox.minLongitude, zoom);
    final double top = org.mapsforge.a.b.b.a(boundBox.maxLatitude, zoom);
    org.mapsforge.a.a.c mapPosition = new org.mapsforge.a.a.c(left, top);

    // draw the overlays to the canvas
    this.circle.a(zoom, canvas, mapPosition);
    this.arrow.a(zoom, canvas, mapPosition);
    this.marker.a(zoom, canvas, mapPosition);
  }

  @Override
  public boolean a(MapView mapView) {
    return false;
  }

  @Override
  public boolean a(MotionEvent event, MapView mapView) {
    return false;
  }

  @Override
  public int c() {
    return this.priority;
  }

  /**
   * Turns drawing on and clears followLocation; the result is always true.
   */
  public synchronized boolean enable() {
    enabled = true;
    followLocation = false;
    return true;
  }

  public synchronized Location getLocation() {
    return location;
  }

  public void updateLocation(Location location) {
    // A null fix disables drawing at once and leaves the stored location as it was.
    enabled = location != null;
    if(location == null)
      return;

    // only redraw the map if this location is actually visible
    boolean needsRepaint = mapView.getMapViewPosition().a().containsLocation(this.location);

    // needsRepaint above tested the previous fix, so a fix that moves out of view still triggers a
    // redraw; the new fix is tested after the lock. A fix MapUtils counts as the same location
    // returns here with no state change and no redraw.
    synchronized(this) {
      boolean isSameLocation = MapUtils.isSameLocation(this.location, location);
      if(isSameLocation)
        return;

      this.location = location;

      org.mapsforge.geo.GeoCoordinate geoPosition = new org.mapsforge.geo.GeoCoordinate(location.getLatitude(), location.getLongitude());

      this.marker.a(geoPosition);
      this.circle.a(geoPosition);
      this.circle.a(location.getAccuracy());
      this.arrow.setLocation(geoPosition);

      // followLocation is cleared before the map view position is given the fix, so it acts once
      // each time it is set.
      if(followLocation) {
        followLocation = false;
        mapView.getMapViewPosition().a(geoPosition);
      }
    }

    if(needsRepaint || mapView.getMapViewPosition().a().containsLocation(location))
      mapView.getOverlayController().l();
  }

  public void setAccuracy(float azimuth) {
    arrow.setRotation(azimuth);
  }

  @Override
  public boolean equals(Object o) {
    // Any d implementation whose c() returns 16, this overlay's value, counts as equal, whatever
    // its class.
    return o != null && o instanceof d && this.priority == ((d) o).c();
  }
}
