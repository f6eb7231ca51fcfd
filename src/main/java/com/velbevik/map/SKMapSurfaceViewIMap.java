/*
 * Wraps the Skobbler map view holder so it can serve as the application map. Most methods fetch
 * the inner SKMapSurfaceView, return early or return null when it is absent, and otherwise forward
 * to it or to the SKPositionerManager and SKRouteManager singletons. Three caches keep marker
 * views for reuse: two are keyed by name and one by menu id, and the first marker built sets a
 * shared measured height. release clears the map and drops the name and menu-id caches, after
 * which getMarkerView and getSparseMarkerView return null. zoomToBounds and setMapDef record the
 * bounding box that getMapDef reads back.
 */
package com.velbevik.map;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.UiHelper;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteManager;

import java.util.HashMap;
import java.util.List;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.a.a.b;

/**
 * Skobbler map view holder used as the application map view
 * 
 */
public class SKMapSurfaceViewIMap extends SKMapViewHolder implements MapView2 {

    /** HashMaps for the markerviews */
    private HashMap<String, View> markerViews = new HashMap<String, View>();

    /** The big marker view views */
    private final HashMap<String, View> bigMarkerViews = new HashMap<String, View>();

    /** Hashmap for the sparse marker views */
    private SparseArray<View> sparseMarkerViews = new SparseArray<View>();

    /** Map will be destroyed soon, do not do anything more */
    private boolean destroyed = false;

    /**
     * Country mapdef **
     */
    private BoundingBox mapDef;

    /** mMarker Height */
    private int markerHeight = -1;

    /**
     * On screen constructor
     * 
     * @param context
     *            context associated
     * @param attrs
     *            attribute set to initialize the map
     */
    public SKMapSurfaceViewIMap(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.destroyed = false;
        // Both constructors end by placing the attribution, so the view looks the same whether it
        // is inflated from a layout or built in code.
        this.setupAttribution();
    }

    /**
     * Constructor
     * 
     * @param context
     *            context associated
     */
    public SKMapSurfaceViewIMap(final Context context) {
        super(context);
        this.destroyed = false;
        this.setupAttribution();
    }

    /**
     * Gets SK Map settings
     * @return map settings
     */
    public SKMapSettings getMapSettings() {
        // Returns null instead of failing when the holder has no surface view yet.
        SKMapSettings result = null;
        final SKMapSurfaceView surf = getMapSurfaceView();
        if (surf != null) {
            result = surf.getMapSettings();
        }
        return result;
    }

    /**
     * Places the attribution at the bottom right of the map
     */
    private void setupAttribution() {
        // Anchors the map attribution at the bottom right corner, using the view's own context.
        this.setAttributionsLayout(this.getContext(),
                SKAttributionPosition.BOTTOM_RIGHT);
    }

    @Override
    public final void pause() {
        onPause();
    }

    @Override
    public b getMapPosition() {
        // With no surface the center is null, and so is the result. Otherwise the current center
        // and the byte zoom from getZoomLevel are passed to the constructor.
        final GeoCoordinate coordinateGeo = getCenterPoint();
        if (coordinateGeo == null) {
            return null;
        }
        return new b(coordinateGeo, this.getZoomLevel());
    }

    @Override
    public final void centerOn(final Location location, final byte zoom) {
        final SKMapSurfaceView surf = getMapSurfaceView();
        // A null location or a missing surface makes the call a no-op. The visible region is first
        // set at the requested zoom without animation, then animateToLocation is called on the
        // same center with 0 as its last argument.
        if (surf != null && location != null) {
            final SKCoordinate center = GeoCoordinate.fromLocation(location);
            final SKCoordinateRegion region = new SKCoordinateRegion(center,
                    zoom);
            surf.changeMapVisibleRegion(region, false);
            surf.animateToLocation(center, 0);
        }
    }

    @Override
    public final void zoomToBounds(final BoundingBox mapDef,
            final boolean justLoadingMap, final boolean centerOnLocation) {
        // The box is stored before the surface check, so getMapDef returns it even when the map
        // does not move.
        this.mapDef = mapDef;
        final SKMapSurfaceView surf = getMapSurfaceView();
        if (surf == null) {
            return;
        }
        final GeoCoordinate center = mapDef.getCenter();
        // The region zoom comes from the box's maxZoom field, not from the current map zoom.
        final SKCoordinateRegion region = new SKCoordinateRegion(center,
                mapDef.maxZoom);
        surf.changeMapVisibleRegion(region, false);
        surf.animateToLocation(center, 0);
    }

    /**
     * set the last know position
     */
    @Override
    public final void updateLocation(final Location location, final boolean centerOnLocation) {
        if (getMapSurfaceView() == null) {
            return;
        }
        // Without a location, a position at latitude -1 and longitude -1 is still reported to the
        // positioner. It is built on a Location whose provider string is the providers-changed
        // action constant, and the method returns before touching the map.
        if (location == null) {
            final Location dummyLocation = new Location(
                    LocationManager.PROVIDERS_CHANGED_ACTION);
            dummyLocation.setLatitude(-1);
            dummyLocation.setLongitude(-1);
            SKPositionerManager.getInstance().reportNewGPSPosition(
                    new SKPosition(dummyLocation));
            return;
        }
        String lov = "  onLocationFound on map " + location;
        AndroidUtils.noOp();
        // A real location is first reported to the positioner singleton and then set as the map's
        // current position, with centerOnLocation passed through as the third argument.
        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(
                location));
        final SKCoordinate position = GeoCoordinate.fromLocation(location);
        final SKMapSurfaceView surf = getMapSurfaceView();
        if (surf != null) {
            surf.setPositionAsCurrent(position, 0, centerOnLocation);
        }
    }

    @Override
    public final void resume() {
        onResume();
    }

    @Override
    public final void release() {
        // The flag is set and the map is cleared while the caches are still held. The name and
        // menu-id caches are then emptied and set to null, so later marker getters return null.
        // bigMarkerViews is final and keeps its entries.
        this.destroyed = true;
        clearMap();
        this.mapDef = null;
        if (this.markerViews != null) {
            this.markerViews.clear();
            this.markerViews = null;
        }
        if (this.sparseMarkerViews != null) {
            this.sparseMarkerViews.clear();
            this.sparseMarkerViews = null;
        }

    }

    /**
     * Clear the map
     */
    public final void clearMap() {
        getClass().getName();
        new Diagnostics();
        // Clear the map
        final SKMapSurfaceView surface = this.getMapSurfaceView();
        // Annotations, custom POIs and overlays are removed only when a surface exists, but the
        // route manager's cached routes and current route are cleared in every case.
        if (surface != null) {
            surface.deleteAllAnnotationsAndCustomPOIs();
            surface.clearAllOverlays();
        }
        SKRouteManager.getInstance().clearAllRoutesFromCache();
        SKRouteManager.getInstance().clearCurrentRoute();
    }

    /**
     * Follow the user location
     * 
     * @param location
     *            location to follow
     * @param followLocation
     *            true to follow location
     */
    public final void followLocation(final Location location, final boolean followLocation) {
        if (followLocation) {
            // Recenters at the current zoom, so following leaves the zoom unchanged. When
            // followLocation is false nothing happens.
            centerOn(location, this.getZoomLevel());
        }
    }

    @Override
    public byte getZoomLevel() {
        // Needs a surface to be present, since the result of getMapSurfaceView is dereferenced
        // directly. The zoom is narrowed to a byte.
        return (byte) getMapSurfaceView().getZoomLevel();
    }

    public void setZoomLevel(final byte level) {
        getMapSurfaceView().setZoom(level);
    }

    @Override
    public GeoCoordinate getCenterPoint() {
        GeoCoordinate result = null;
        final SKMapSurfaceView surf = getMapSurfaceView();
        if (surf != null) {
            // Copies the surface's center into a new GeoCoordinate. The result is null when there
            // is no surface.
            result = new GeoCoordinate(surf.getMapCenter());
        }
        return result;
    }

    /**
     * Center the map on coordinate
     * 
     * @param coordinate
     *            coordinate to center on
     */
    public final void centerOnCoordinate(final SKCoordinate coordinate) {
        // The zoom is getZoomLevelMin() - 1, that is 19 - 1 = 18. Converting the coordinate to a
        // Location lets the null and surface checks in centerOn apply.
        this.centerOn(GeoCoordinate.toLocation(coordinate),
                (byte) (getZoomLevelMin() - 1));
    }

    public BoundingBox getMapDef() {
        return mapDef;
    }

    /**
     * Replaces the stored box without moving the map, unlike zoomToBounds.
     */
    public void setMapDef(final BoundingBox mapDefiniton) {
        this.mapDef = mapDefiniton;
    }

    @Override
    public void setEnableMyLocation(boolean enableMyLocation) {
        // do nothing
    }

    public void setZoom(final int zoom) {
        // Unlike setZoomLevel, this takes an int and skips the call when there is no surface.
        final SKMapSurfaceView surface = this.getMapSurfaceView();
        if (surface == null) {
            return;
        }
        surface.setZoom(zoom);

    }

    public final void addAnnotation(final SKAnnotation annotation) {
        final SKMapSurfaceView surface = this.getMapSurfaceView();
        if (surface == null) {
            return;
        }
        // Annotations added here always use ANIMATION_NONE. addAnnotationWithSettings lets the
        // caller choose the animation.
        surface.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }
    
    public final void removeAnnotation(final int annotationid) {
        final SKMapSurfaceView surface = this.getMapSurfaceView();
        if (surface == null) {
            return;
        }
        surface.deleteAnnotation(annotationid);
    }

    public byte getZoomLevelMax() {
        // This constant is smaller than the 19 returned by getZoomLevelMin.
        return 1;
    }

    public byte getZoomLevelMin() {
        return 19;
    }

    /**
     * Views are cached by name only, so tag and charResID matter only on the first call for a
     * given name. Later calls return that same view. Only tag 900002 gets the font from FontCache;
     * other tags pass a null font. This getter never updates markerHeight.
     */
    public final View getBigMarkerView(final int tag, final int charResID, final String name) {
        View result = null;
        if (this.bigMarkerViews == null) {
            return result;
        }
        result = this.bigMarkerViews.get(name);
        if (result == null) {
            final Typeface mtripFont = (tag == 900002 ? FontCache
                    .getMtripFont(this.getContext()) : null);
            final int resourceId = R.layout.marker_big_layout;
            result = MarkerViewFactory.createMarkerView(charResID, name,
                    getContext(), mtripFont, resourceId);
            this.bigMarkerViews.put(name, result);
        }

        return result;

    }
    
    /**
     * Returns the cached marker view for the given name, creating it if
     * needed.
     * 
     * @param tag
     *            tag category to choose the font
     * @param charResID
     *            menu id to choose
     * @param name
     *            poi name to create the label
     * @return the shared marker view
     */
    public final View getMarkerView(final int tag, final int charResID, final String name) {
        View result = null;
        // A null cache means release has run, so null is returned. The key is the name alone, so a
        // later call with the same name but another tag returns the first view.
        if (this.markerViews == null) {
            return result;
        }
        result = this.markerViews.get(name);
        if (result == null) {
            final Typeface mtripFont = (tag == 900002 ? FontCache
                    .getMtripFont(this.getContext()) : null);
            final int resourceId = R.layout.marker_layout;
            result = MarkerViewFactory.createMarkerView(charResID, name,
                    getContext(), mtripFont, resourceId);
            // markerHeight is -1 until it is measured. The first view built here or in
            // getSparseMarkerView sets it, and it is not measured again.
            if (this.markerHeight == -1) {
                this.markerHeight = UiHelper.measureMarkerHeight(result);
            }
            this.markerViews.put(name, result);
        }

        return result;
    };

    /**
     * Returns the cached marker view for the given menu id, creating it if
     * needed.
     * 
     * 
     * @param menuId
     *            menu id to choose
     * @param name
     *            poi name to create the label
     * @return the shared marker view
     */
    public final View getSparseMarkerView(final int menuId, final String name) {
        View result = null;
        if (this.sparseMarkerViews == null) {
            return result;
        }
        // The key is the menu id, so name is used only when the view is first created. A later
        // call with the same id and another name returns the earlier view.
        result = this.sparseMarkerViews.get(menuId);
        if (result == null) {
            result = MarkerViewFactory.createSparseMarkerView(name, getContext());
            if (this.markerHeight == -1) {
                this.markerHeight = UiHelper.measureMarkerHeight(result);
            }
            // Reached only after a lookup miss, so each menu id is appended once.
            this.sparseMarkerViews.append(menuId, result);
        }

        return result;
    };

    public final void addAnnotationWithSettings(
            final SKAnnotation annotation, final SKAnimationSettings animationSettings) {
        final SKMapSurfaceView surface = this.getMapSurfaceView();
        if (surface == null) {
            return;
        }
        surface.addAnnotation(annotation, animationSettings);
    }

    public List<SKAnnotation> getAllAnnotations() {
        List<SKAnnotation> result = null;
        final SKMapSurfaceView surface = this.getMapSurfaceView();
        if (surface == null) {
            return result;
        }
        // Returns null, not an empty list, when there is no surface.
        result = surface.getAllAnnotations();
        return result;
    }

    /**
     * Fits the map on the passed bounding box with the given paddings.
     * 
     * @param box
     *            the box to center in
     * @param left
     *            left padding
     * @param right
     *            right padding
     * @param top
     *            top padding
     * @param bottom
     *            bottom padding
     */
    public final void fitBounds(final SKBoundingBox box, final int left, final int right,
            final int top, final int bottom) {
        // Forwards the box and the four paddings to the surface without a null check, so a surface
        // must exist. Argument order is left, right, top, bottom.
        getMapSurfaceView().fitBoundingBox(box, left, right, top, bottom);
    }

}
