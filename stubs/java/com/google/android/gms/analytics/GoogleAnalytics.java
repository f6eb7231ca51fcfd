// Stand-in for Google Analytics' entry point (play-services-analytics-impl, not served): hands out one Tracker per configuration.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.SparseArray;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final SparseArray<Tracker> trackers = new SparseArray<>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker newTracker(int configResId) {
		Tracker tracker = trackers.get(configResId);
		if (tracker == null) {
			tracker = new Tracker();
			trackers.put(configResId, tracker);
		}
		return tracker;
	}
}
