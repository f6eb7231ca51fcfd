// Stand-in for Google Play services location (play-services-location): reads a geofence event from the intent
// extras "geofence_transition" (int), "geofence_ids" (String[] of request ids) and "geofence_error" (int).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	private final int errorCode;
	private final int transition;
	private final List<Geofence> triggering = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra("geofence_error", -1);
		transition = intent.getIntExtra("geofence_transition", -1);
		final String[] ids = intent.getStringArrayExtra("geofence_ids");
		if (ids != null) for (String id : ids) triggering.add(new Geofence.Builder().setRequestId(id).build());
	}

	public static GeofencingEvent fromIntent(Intent intent) { return new GeofencingEvent(intent); }

	public boolean hasError() { return errorCode != -1; }
	public int getGeofenceTransition() { return transition; }
	public List<Geofence> getTriggeringGeofences() { return triggering; }
}
