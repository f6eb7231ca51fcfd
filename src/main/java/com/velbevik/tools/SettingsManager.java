package com.velbevik.tools;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Currency2;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideInfo;
import com.velbevik.model.MetroLineMap;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;

import java.text.NumberFormat;
import java.util.Random;

/**
 * Provides and maintains the application settings.
 */
public final class SettingsManager {
	
	private static final Random RANDOM= new Random();
	
	/**
	 * Created lazily by getInstance with no locking. Only the context from the first call reaches
	 * the constructor.
	 */
	private static SettingsManager instance; //have only an instance

	private BoundingBox currentBounds;
	private NumberFormat distanceFormat, decimalFormat;
	private Currency2 unitSettings, userProfile;
	private PhotoDao dataStore;

	private final SparseArray<FilterCriteria> mapItems= new SparseArray<>(); //maps
	
	public boolean premiumActive;
	public boolean alertsEnabled;
	
	public boolean notificationsEnabled;

	public String userId;
	
	/**
	 * Kept at 1000 until a loaded guide overwrites it.
	 */
	public int zoomLevel= 1000;
	private int maxResults= 100;
	
	public boolean keepScreenOn;
	public boolean voiceEnabled;
	public boolean tabletLayout;
	public boolean darkModeEnabled;

	/**
	 * 
	 * @return the application settings manager
	 */
	public static SettingsManager fromContext(final Context context) {
		return getInstance(context);
	}
	
	/**
	 * Private constructor; the settings manager is instantiated from 
	 * {@link #getInstance(Context)}.
	 * 
	 * @param context
	 */
	private SettingsManager(Context context) {
		// Set once from AppPreferences.usesMetricUnits; loadSettings never resets it.
		this.tabletLayout= AppPreferences.usesMetricUnits(context);		
	}
	
	/**
	 * 
	 * @return the application settings manager
	 */
	/** The manager made by an earlier getInstance, or null. */
	public static SettingsManager getSingleton() {
		return instance;
	}

	/** Drops the manager, so the next getInstance reads the settings again. */
	public static void resetInstance() {
		instance = null;
	}

	public static SettingsManager getInstance(final Context context) {
		if (instance == null)
			instance= new SettingsManager(context);

		return instance;
	}

	
	
	/**
	 * Loads the application settings.
	 * 
	 * @param context
	 */
	public final void loadSettings(final Context context) {
		org.mapsforge.b.a.a_2.c().a(true);
        Trip.clearCache();

		// These resets run before the guide is read, so a missing guide leaves the flags false and
		// the bounds and profile null.
		mapItems.clear();
		alertsEnabled= notificationsEnabled= false;
        MetroLineMap.clearCache();

        userProfile= null;
        currentBounds= null;
		
		premiumActive= false;
		
		this.getClass().getName();
		new Diagnostics();
		
		final TripDao tripDao= TripDao.getInstance(context);
		final GuideInfo guide= GuideInfo.fromCursor(tripDao);
		
		// With no guide, userId, zoomLevel, maxResults, unitSettings and distanceFormat keep their
		// previous values.
		if (guide != null) {
			premiumActive= !AppSettings.isCategoryPoiTranslated(context) &&
					(guide.hasStationNames && guide.hasStations);
			
			userId= guide.defaultLanguage;
			
			alertsEnabled= guide.hasCityFilter;
			
			notificationsEnabled= guide.hasCityAreaFilter;
			
			voiceEnabled= guide.hasGeniusGuide;
			keepScreenOn= false; 
			
			zoomLevel= guide.maxDistance;
			darkModeEnabled= guide.isAvailable;
			// A guide with zero pictures gives -1.
			maxResults= guide.pictureCount - 1;
			
			AppPreferences.applyLanguage(guide.userLanguage, context);
			
			Currency2 currency= guide.localCurrency;
			
			// With no currency, unitSettings and distanceFormat keep their previous values.
			if (currency != null) {
				unitSettings= currency;
				distanceFormat= TripUtils.createCurrencyFormat(currency.name, context, true);
			}
			
			// This is the same object as this, since only getInstance creates instances.
			getInstance(context).userProfile= guide.dbCurrency;
		}
		
	}

	/**
	 * @return the currentBounds
	 */
	public final BoundingBox getCurrentBounds() {
		return currentBounds;
	}

	/**
	 * @param bounds the currentBounds to set
	 */
	public final BoundingBox setCurrentBounds(final BoundingBox bounds) {
		this.currentBounds = bounds;
		return bounds;
	}

	/**
	 * @return the unitSettings
	 */
	public final Currency2 getUnitSettings() {
		return unitSettings;
	}

	/**
	 * @param unitSettings the unitSettings to set
	 */
	public final void setUnitSettings(Currency2 unitSettings) {
		this.unitSettings = unitSettings;
	}

	/**
	 * @return the userProfile
	 */
	public final Currency2 getUserProfile() {
		return userProfile;
	}

	/**
	 * @param userProfile the userProfile to set
	 */
	public final void setUserProfile(Currency2 userProfile) {
		this.userProfile = userProfile;
	}

	/**
	 * @return the dataStore
	 */
	public final PhotoDao getDataStore() {
		// Created on first call, with no locking.
		if (this.dataStore == null)
			this.dataStore= new PhotoDao();
		
		return dataStore;
	}

	/**
	 * @return the distanceFormat
	 */
	public final NumberFormat getDistanceFormat() {
		return distanceFormat;
	}

	/**
	 * @param distanceFormat the distanceFormat to set
	 */
	public final void setDistanceFormat(NumberFormat distanceFormat) {
		this.distanceFormat = distanceFormat;
	}

	/**
	 * @return the decimalFormat
	 */
	public final NumberFormat getDecimalFormat() {
		return decimalFormat;
	}

	/**
	 * @param decimalFormat the decimalFormat to set
	 */
	public final void setDecimalFormat(NumberFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	/**
	 * @return the map item with the given id
	 */
	public final FilterCriteria getMapItem(final int id) {
		return mapItems.get(id);
	}

	/**
	 * @param mapItem the map item to store
	 */
	public final FilterCriteria putMapItem(final FilterCriteria mapItem) {
		// mapItem must not be null. An existing item with the same id is replaced.
		mapItems.put(mapItem.subjectId, mapItem);
		return mapItem;
	}
	
	/**
	 * 
	 * @return always false
	 */
	public static boolean isDevBuild() {
		return false;
	}

}
