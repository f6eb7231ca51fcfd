// Stand-in for the Uber rides SDK's RideParameters (rides-android, not served), with the builder names the code
// calls: a() picks up at the rider's location, a(lat, lon, nickname, address) sets the drop-off, b() builds.
package com.uber.sdk.android.rides;

public class RideParameters {
	boolean pickupAtMyLocation;
	double dropoffLatitude, dropoffLongitude;
	String dropoffNickname, dropoffAddress;

	public static class Builder {
		private final RideParameters p = new RideParameters();

		public Builder a() { p.pickupAtMyLocation = true; return this; }

		public Builder a(double latitude, double longitude, String nickname, String address) {
			p.dropoffLatitude = latitude;
			p.dropoffLongitude = longitude;
			p.dropoffNickname = nickname;
			p.dropoffAddress = address;
			return this;
		}

		public RideParameters b() { return p; }
	}
}
