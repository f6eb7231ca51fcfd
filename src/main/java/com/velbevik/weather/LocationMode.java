package com.velbevik.weather;

/**
 * How a weather query names its place.
 */
public enum LocationMode {
	COORDINATES, CITY_COUNTRY, CITY_REGION
}
