/*
 * Represents one guide built from a JSON entry and a dotted key, in two ways. The two-argument
 * constructor takes the key's last segment as short name and reads a date-limited free flag,
 * titles and languages. The four-argument constructor keeps the whole key as short name, resolves
 * the localized title at once, derives ownership from AppPreferences flags and writes a map-mode
 * preference. isUnlocked joins the owned, premium and free flags. equals compares short names
 * ignoring case.
 */
package com.velbevik.model;

import android.content.Context;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Guide {
	public boolean isPremium;
	public boolean isSelected = false;
	public boolean isHidden = false;
	public int sortPriority = 4;
	private String guideKey;
	public String shortName;
	public boolean isFree;
	private JSONObject titles;
	private JSONArray languages;
	public String localTitle;
	public boolean hasGenius;
	public boolean isOwned;
	
	public Guide() {
	}

	public Guide(String guideKey, JSONObject guideJson) {
		if (guideJson != null) {
			this.guideKey = guideKey;
			int lastPointIndex = guideKey.lastIndexOf(".");
			// Only a dot after the first character splits the key, so "com.x.paris" gives "paris",
			// while ".paris" or "paris" stay whole.
			if (lastPointIndex > 0) {
				shortName = guideKey.substring(lastPointIndex + 1, guideKey.length());
			} else {
				shortName = guideKey;
			}
			isFree = isFreeNow(guideJson);
			titles = guideJson.optJSONObject("titles");
			languages = guideJson.optJSONArray("languages");
		}
	}
	

	public Guide(String guideKey, JSONObject guideJson, int sortPriority, Context context) {
		if (guideJson != null) {
			this.sortPriority = sortPriority;
			this.guideKey = guideKey;
			shortName = guideKey;
			titles = guideJson.optJSONObject("titles");
			localTitle = getLocalizedTitle(context);
			hasGenius = AppPreferences.isLocatePrivatePoi(guideKey, context);
			boolean isAvailable = AppPreferences.isListPoiAroundMe(guideKey, context);
			// Owned when any of the three per-key preference flags is set; hasGenius counts as
			// ownership.
			isOwned = isAvailable || AppPreferences.isAlwaysShowAccommodation(guideKey, context)|| hasGenius;
			// Side effect on construction: stores the JSON's nb_pois_full_version under this key,
			// as 0 when the field is missing, since optInt defaults to 0.
			AppPreferences.setMapMode(AppUtils.emptyIfNull(this.guideKey), guideJson.optInt("nb_pois_full_version"), context);
		}
	}

	public String getLocalizedTitle(Context context) {
		String language = AppPreferences.getCurrentLocale(context).getLanguage();
		return findTitle(language);
	}

	public String getCleanKey (){
		return AppUtils.emptyIfNull(guideKey );
	}

	/**
	 * Lookup order is the requested language, then "en", then the key's last segment. A guide
	 * built without a "titles" object has titles null, so optString throws, the catch reports it,
	 * and the fallback is used.
	 */
	private String findTitle(String language) {
		try {
			String title = titles.optString(language);
			if (!AppUtils.isBlank(title)) {
				return title;
			} else {
				title = titles.optString("en");
				if (!AppUtils.isBlank(title)) {
					return title;
				}
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		
		return fallbackTitle();
	}

	private String fallbackTitle() {
		if (AppUtils.isBlank(guideKey)) {
			return "";
		}

		try {
			int end = guideKey.length();
			// lastIndexOf gives -1 when there is no dot, so start becomes 0 and the whole key is
			// returned.
			int start = guideKey.lastIndexOf(".") + 1;
			return guideKey.substring(start, end);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return "";
	}
	

	/**
	 * Free only when "free" is true and today falls between the start and end days inclusive, all
	 * compared at start of day. The dates are seconds. A missing date reads as 0, the epoch, so a
	 * missing end date makes the guide not free. Example: start and end both today gives true.
	 */
	private static boolean isFreeNow(JSONObject guideJson) {
		boolean isFree = false;

		if (guideJson != null) {
			try {
			isFree = guideJson.optBoolean("free");
			if (isFree) {
				Date now = AppUtils.startOfDay(new Date());
				long freeStartTime = AppUtils.secondsToMillis(guideJson.optInt("free_start_date"));
				isFree = !now.before(AppUtils.startOfDay(new Date(freeStartTime)));
				if (isFree) {
					long freeEndTime = AppUtils.secondsToMillis(guideJson.optInt("free_end_date"));
					isFree = !now.after(AppUtils.startOfDay(new Date(freeEndTime)));
				}
			}} catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
		}
		return isFree;
	}
	
	public boolean isUnlocked() {
		return isOwned || isPremium || isFree;
	}

	public ArrayList<String> getLanguages() {
		ArrayList<String> langList = new ArrayList<>();
		if (languages != null) {
			int length = languages.length();
			for (int i = 0; i < length; i++) {
				langList.add(languages.optString(i));
			}
		}
		return langList;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		} else if (object instanceof Guide) {
			// A Guide whose shortName is null throws here, since this class sets shortName only in
			// the constructors.
			return ((Guide) object).shortName.equalsIgnoreCase(shortName);
		} else {
			return super.equals(object);
		}
	}

}
