// Stand-in for Google Play services location (play-services-location): geofences to register and their initial trigger.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
	final List<Geofence> geofences;
	final int initialTrigger;

	GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
		this.geofences = geofences;
		this.initialTrigger = initialTrigger;
	}

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<>();
		private int initialTrigger;

		public Builder setInitialTrigger(int trigger) { initialTrigger = trigger; return this; }
		public Builder addGeofences(List<Geofence> list) { geofences.addAll(list); return this; }
		/**
		 * Builds with no geofences, where Play services throws IllegalArgumentException.
		 */
		public GeofencingRequest build() { return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger); }
	}
}
