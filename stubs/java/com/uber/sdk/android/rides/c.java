// Stand-in for the Uber rides SDK's RideRequestDeeplink (rides-android, not served), with the names the code
// calls: c.a_2 is its builder (session, ride parameters, a() builds) and a() opens the ride request as an
// "uber://" link for whichever app handles it.
package com.uber.sdk.android.rides;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;


public class c {
	private final Context context;
	private final Uri uri;

	c(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	public void a() {
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static class a_2 {
		private final Context context;
		private com.uber.sdk.core.a.c session;
		private RideParameters parameters;

		public a_2(Context context) { this.context = context; }

		public a_2 a(com.uber.sdk.core.a.c session) { this.session = session; return this; }

		public a_2 a(RideParameters parameters) { this.parameters = parameters; return this; }

		public com.uber.sdk.android.rides.c a() {
			final Uri.Builder b = Uri.parse("uber://?action=setPickup").buildUpon().appendQueryParameter("client_id", session.clientId);
			if (parameters.pickupAtMyLocation) b.appendQueryParameter("pickup", "my_location");
			b.appendQueryParameter("dropoff[latitude]", String.valueOf(parameters.dropoffLatitude))
					.appendQueryParameter("dropoff[longitude]", String.valueOf(parameters.dropoffLongitude))
					.appendQueryParameter("dropoff[nickname]", parameters.dropoffNickname)
					.appendQueryParameter("dropoff[formatted_address]", parameters.dropoffAddress);
			return new com.uber.sdk.android.rides.c(context, b.build());
		}
	}
}
