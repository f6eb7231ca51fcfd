// Stand-in for the legacy Google Places API (play-services-places, not served): there is no place service
// behind the stand-in, so a lookup answers an empty buffer with a failed status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public class GeoDataApi {
	public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
		return new PendingResult<>(new PlaceBuffer(new Status(CommonStatusCodes.API_NOT_CONNECTED), Collections.<Place>emptyList()));
	}
}
