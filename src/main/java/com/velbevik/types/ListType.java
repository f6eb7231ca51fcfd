package com.velbevik.types;

/** The screen a route or booking dialog was opened from. */
public enum ListType {
	TRIP,
	POI_DETAIL
}
