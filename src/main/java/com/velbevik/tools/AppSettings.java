package com.velbevik.tools;

import android.content.Context;

import com.aruba.guide.R;

import java.util.Locale;

/**
 * Application settings cached in memory and backed by AppPreferences.
 *
 */
public final class AppSettings {
	/**
	 * This is null until getInstance loads R.string.app_name or setCategoryLanguage sets it.
	 */
	private static String appNameLower;
	private static Boolean categoryPoiTranslated;
	private static Boolean filterCityPoiTranslated;

	private static AppSettings instance;
	
	// Constructor made private to singleton object
	private AppSettings() {}

	/**
	 * @return the cached lower-case application name, or an empty string when there is no context
	 */
	public static String getAppName(Context context) {
		// For a non-null context this returns the cached value without loading it, so it is null
		// unless getInstance or setCategoryLanguage ran first.
		if(context == null) {
			return "";
		}
		
		return appNameLower;
	}

	/**
	 * @return the cached lower-case application name
	 */
	public static String getAppNameLower() {
		return appNameLower;
	}

	/**
	 * @return the key for the installed flag
	 */
	public static String getInstallKey() {
		// A null app name yields "F_install_null".
		return buildInstallKey(appNameLower);
	}

	public static String buildInstallKey(String filePrefix) {
		return "F_install_" + filePrefix;
	}
	
	/**
	 * Stores the value under KY_C_A and caches it lower-cased as the application name.
	 *
	 * @param value Value to persist
	 * @param context Context for preferences access
	 */
	public static void setCategoryLanguage(String value, Context context) {
		AppPreferences preferences = AppPreferences.getInstance(context);
		preferences.putSecureString("KY_C_A", value);

		// This value replaces the app name used in derived keys such as the install and
		// map-position keys. null clears it, so the next getInstance reloads app_name.
		appNameLower = value != null ? value.toLowerCase(Locale.getDefault()) : value;
	}

	@Deprecated
	public static void setLegacyCategoryId(int value, Context context) {
		AppPreferences preferences = AppPreferences.getInstance(context);
		preferences.putSecureInt("PREF_C_A3", value);
	}

	/**
	 * Persist whether category POIs were already translated.
	 *
	 * @param isTranslated Flag indicating completion
	 * @param context Context for preferences access
	 */
	public static void setCategoryPoiTranslated(boolean isTranslated, Context context) {
		categoryPoiTranslated = isTranslated;
		AppPreferences preferences = AppPreferences.getInstance(context);
		preferences.putBooleanSecure("KY_IS_CATEGORY_POI_TRANSLATED", isTranslated);
	}

	public static void setFilterCityPoiTranslated(boolean isTranslated, Context context) {
		filterCityPoiTranslated = isTranslated;
		AppPreferences preferences = AppPreferences.getInstance(context);
		// This flag is written with the non-secure putBoolean, unlike the category flag.
		preferences.putBoolean("KY_IS_FILTER_CITY_POI_TRANSLATED", isTranslated);
	}

	@Deprecated
	public static int getLegacyCategoryId(Context context) {
		AppPreferences preferences = AppPreferences.getInstance(context);
		return preferences.getSecureInt("PREF_C_A3", -1);
	}
	
	/**
	 * @return an AppSettings instance
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings();
		}

		if ((appNameLower == null) && (context != null)) {
			// Lower-casing uses the default locale; in a Turkish locale "I" becomes dotless "ı",
			// changing every derived key.
			appNameLower = context.getString(R.string.app_name).toLowerCase(Locale.getDefault());
		}

		return instance;
	}
	
	/**
	 * Checks if the category POI has already been translated.
	 *
	 * @param context Context used for preference access
	 * @return True when category POIs are already translated
	 */
	public static boolean isCategoryPoiTranslated(Context context) {
		if (categoryPoiTranslated == null) {
			AppPreferences preferences = AppPreferences.getInstance(context);
			// Only the presence of the secure key is checked, not its stored boolean. Within a
			// process the cached field holds whatever was last set.
			categoryPoiTranslated = preferences.hasSecureKey("KY_IS_CATEGORY_POI_TRANSLATED");
		}
		return categoryPoiTranslated;
	}

	/**
	 * Returns the value, or an empty string when there is no context.
	 *
	 * @param context Context instance
	 * @param value Candidate string value
	 * @return Value when the context is non-null, else an empty string
	 */
	public static String valueOrEmpty(Context context, String value) {
		if(context == null) {
			return "";
		}
		
		return value;
	}

	public static void setFreeSampleOffline(boolean offline, Context context) {
		AppPreferences.getInstance(context).putBoolean("KY_FREE_SAMPLE_OFFLINE", offline);
	}

	public static void setOpenedGuideVersion(int version, Context context) {
		AppPreferences.getInstance(context).putInt("KY_OPENED_GUIDE_VERSION", version);
	}

	public static void setRefreshNeeded(boolean needed, Context context) {
		AppPreferences.getInstance(context).putBoolean("KY_REFRESH_NEEDED", needed);
	}

	/** The offline mode a guide download starts with: 1 for the offline free sample, else 0. */
	public static int getDownloadFlags(Context context) {
		return AppPreferences.getInstance(context).getBoolean("KY_FREE_SAMPLE_OFFLINE", false) ? 1 : 0;
	}
}
