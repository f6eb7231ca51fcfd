// Stand-in for Google Play services location (play-services-location): keeps the geofences registered per
// PendingIntent; it does not watch them (a run fires the PendingIntent itself, see GeofencingEvent).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
	static final Map<PendingIntent, List<Geofence>> REGISTERED = new HashMap<>();

	GeofencingClient(Context context) {}

	public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
		List<Geofence> list = REGISTERED.get(intent);
		if (list == null) REGISTERED.put(intent, list = new ArrayList<>());
		list.addAll(request.geofences);
		return Tasks.forResult(null);
	}

	public Task<Void> removeGeofences(PendingIntent intent) {
		REGISTERED.remove(intent);
		return Tasks.forResult(null);
	}
}
