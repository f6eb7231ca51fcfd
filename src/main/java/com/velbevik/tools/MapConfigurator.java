package com.velbevik.tools;

import android.content.res.Resources;

import com.velbevik.map.SKMapSurfaceViewIMap;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPolyline;

import java.util.List;

/**
 * A convenience and utility class that configures the provided map 
 * and creates map overlays.
 */
public final class MapConfigurator {
	
	/**
	 * Creates the specified polyline.
	 * 
	 * @param identifier the id of the polyline
	 * @param nodes the polyline nodes
	 * @return the polyline
	 */
	public static SKPolyline createPolyline (final int identifier, final List<SKCoordinate> nodes, final Resources resources) {
		// The fill has line size 0, so only the dotted outline draws. All pixel sizes pass through
		// toPixels with the display metrics.
		final SKPolyline polyline= new SKPolyline();
		/* set Id */
		polyline.setIdentifier(identifier);
		/* line size - thickness in case we deal with linestrings */
		polyline.setLineSize(0);
		/* outline size */
		polyline.setOutlineSize(AndroidUtils.toPixels(2, resources.getDisplayMetrics()));
		/* outline dotted pixels skip and solid */
		final int dottedSolid= AndroidUtils.toPixels(20, resources.getDisplayMetrics());
		polyline.setOutlineDottedPixelsSkip(AndroidUtils.toPixels(10, resources.getDisplayMetrics()));
		polyline.setOutlineDottedPixelsSolid(dottedSolid);
		/* polyline color - semi-transparent grey, in normalized RGBA values */
		final float[] color= {0.27450982f, 0.27450982f, 0.27450982f, 0.5f};
		// Fill and outline share the same color array.
		polyline.setColor(color);
		polyline.setOutlineColor(color);
		/* set nodes */
		polyline.setNodes(nodes);
		return polyline;
	}	
		
	/**
	 * Configures the appearance of the map for day mode.
	 * 
	 * @param map the map view to be configured
	 * @param connectivity the online mode
	 */
	public static void applyDayStyle (final SKMapSurfaceViewIMap map, final boolean connectivity) {
		// Connected maps to mode 1 and offline to mode 2, through the mapping at the SKMaps call
		// below.
		final int connectivityMode= connectivity ? 1 : 0;

		// A null map returns before the global connectivity mode is touched.
		if (map == null) return;
		
		final SKMapSettings mapSettings= map.getMapSettings();
		
		String path= MapUtils.getMapsDirectory(map.getContext());

        // getMapsDirectory ends with a slash, so this resolves to ".../SKMaps/daystyle/".
        final SKMapViewStyle style= new SKMapViewStyle(path.concat("daystyle/"), "daystyle.json");
		mapSettings.setMapStyle(style);
		
		/* do not center the map on the user location and do not rotate the map*/
		mapSettings.setFollowPositions(false);
		mapSettings.setMapRotationEnabled(false);
		
		/* enable the zooming and panning gestures and set the panning to anchor type*/
		mapSettings.setMapZoomingEnabled(true);
		mapSettings.setMapPanningEnabled(true);
		mapSettings.setZoomWithAnchorEnabled(true);
		map.getMapSurfaceView().showHeadingIndicator(false);

		/* disable the inertia when rotating and enable for the zooming and panning */
		mapSettings.setInertiaRotatingEnabled(false);
		mapSettings.setInertiaZoomingEnabled(true);
		mapSettings.setInertiaPanningEnabled(true);
		
		/* do not show the compass */
		mapSettings.setCompassShown(false);	
		
		setLanguageOptions(map);
		
		SKMaps.getInstance().setConnectivityMode(connectivityMode == 0 ? (byte) 2 : (byte) connectivityMode);
		
		// The day style allows zoom 3 to 19, against 3 to 8 in applyDefaultMapSettings.
		mapSettings.setZoomLimits(3, 19);
	}
	
	/**
	 * Sets the map label languages.
	 * 
	 * @param map
	 */
	private static void setLanguageOptions(SKMapSurfaceViewIMap map) {
		// Labels show the local name first and the international name second, both visible.
		// English is the fallback, with no transliteration backup.
		final SKMapInternationalizationSettings internationalizationSettings = new SKMapInternationalizationSettings();
		internationalizationSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
		internationalizationSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
		internationalizationSettings.setPrimaryLanguage(SKMaps.SKLanguage.LANGUAGE_LOCAL);
		internationalizationSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
		internationalizationSettings.setShowBothLabels(true);
		internationalizationSettings.setBackupTranslit(false);
		map.getMapSettings().setMapInternationalizationSettings(internationalizationSettings);
	}
	
	/**
	 * Configures settings for the specified map.
	 * 
	 * @param map the map to be configured
	 */
	public static void applyDefaultMapSettings (final SKMapSurfaceViewIMap map) {
		
		// For a null map nothing changes, including the global connectivity mode.
		if (map == null) return;
	
		final SKMapSettings mapSettings= map.getMapSettings();
		
		/* do not center the map on the user location and do not rotate the map*/
		mapSettings.setFollowPositions(false);
		mapSettings.setMapRotationEnabled(false);
		
		/* enable the zooming and panning gestures and set the panning to anchor type*/
		mapSettings.setMapZoomingEnabled(true);
		mapSettings.setMapPanningEnabled(true);
		mapSettings.setZoomWithAnchorEnabled(true);
		map.getMapSurfaceView().showHeadingIndicator(false);
	
		/* disable the inertia when rotating and enable for the zooming and panning */
		mapSettings.setInertiaRotatingEnabled(false);
		mapSettings.setInertiaZoomingEnabled(true);
		mapSettings.setInertiaPanningEnabled(true);
		
		/* do not show the compass */
		mapSettings.setCompassShown(false);	
		
		setLanguageOptions(map);
		
		// Always mode 2 here, whatever the connectivity.
		SKMaps.getInstance().setConnectivityMode((byte) 2);
		
		mapSettings.setZoomLimits(3, 8);
		
		mapSettings.setShowBicycleLanes(false);
		
		mapSettings.setCurrentPositionShown(true);
		
		mapSettings.setImportantPoisShown(false);
		mapSettings.setHouseNumbersShown(false);
	
		mapSettings.setMinimumZoomForTapping(1);		
	}
	
}
