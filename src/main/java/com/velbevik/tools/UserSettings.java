package com.velbevik.tools;

import android.content.Context;

/** Settings the user chooses, read from AppPreferences. */
public final class UserSettings {
	private static UserSettings instance;

	/** The user orders the itinerary by hand instead of from the current location. */
	public boolean manualOrder;

	public static UserSettings getInstance(Context context) {
		if (instance == null) {
			instance = new UserSettings();
		}
		instance.manualOrder = AppPreferences.getInstance(context).getBoolean("KY_MANUAL_ORDER", false);
		return instance;
	}
}
