// Stand-in for Google Play services location (play-services-location): the wanted priority and intervals.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 3600000L;
	long fastestInterval = 600000L;

	public static LocationRequest create() { return new LocationRequest(); }

	public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
	/**
	 * Leaves fastestInterval alone; Play services resets it to interval/6 unless it was set
	 * explicitly.
	 */
	public LocationRequest setInterval(long millis) { this.interval = millis; return this; }
	public LocationRequest setFastestInterval(long millis) { this.fastestInterval = millis; return this; }
}
