// Stand-in for Google Play services location (play-services-location): a circular region watched for transitions.
package com.google.android.gms.location;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;

	String getRequestId();

	final class Builder {
		private String requestId;
		double latitude, longitude;
		float radius;
		long expiration;
		int transitions;

		public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }
		public Builder setCircularRegion(double latitude, double longitude, float radius) { this.latitude = latitude; this.longitude = longitude; this.radius = radius; return this; }
		public Builder setExpirationDuration(long millis) { this.expiration = millis; return this; }
		public Builder setTransitionTypes(int transitions) { this.transitions = transitions; return this; }

		/**
		 * Keeps only the id; Play services throws if id, region, transitions or expiration is
		 * unset.
		 */
		public Geofence build() {
			final String id = requestId;
			return () -> id;
		}
	}
}
