package com.velbevik.types;

/** Why a location is picked on the map. */
public enum LocationSource {
	ADD_A_PLACE,
	MODIFY_A_PLACE,
	LOCATION_ON_PICTURE,
	FOR_ROUTAGE_POI_DETAIL,
	FOR_ROUTAGE_TRIP
}
