// Stand-in for Google Play services' GoogleApiClient (play-services-base): the stand-in APIs need no
// connection, so the client holds its APIs and never reports a connection failure.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	final Context context;
	final List<Api> apis;
	Activity managingActivity;

	GoogleApiClient(Context context, List<Api> apis, Activity managingActivity) {
		this.context = context;
		this.apis = apis;
		this.managingActivity = managingActivity;
	}

	/**
	 * Only forgets the activity; Play services also disconnects the client.
	 */
	public void stopAutoManage(Activity activity) {
		if (managingActivity == activity) managingActivity = null;
	}

	public static final class Builder {
		private final Context context;
		private final List<Api> apis = new ArrayList<>();
		private Activity activity;

		public Builder(Context context) { this.context = context; }

		public Builder enableAutoManage(Activity activity, int clientId, OnConnectionFailedListener listener) {
			this.activity = activity;
			return this;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		/**
		 * Builds even with no API added, where Play services throws IllegalArgumentException.
		 */
		public GoogleApiClient build() { return new GoogleApiClient(context, apis, activity); }
	}
}
