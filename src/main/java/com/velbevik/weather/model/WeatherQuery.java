package com.velbevik.weather.model;

import android.location.Location;

import com.velbevik.weather.LocationMode;

/**
 * The place a weather request is about: its coordinates, or a city name with a country or region.
 */
public final class WeatherQuery extends Location {

	public LocationMode mode;

	public String name;

	public String country;

	public String region;

	public WeatherQuery() {
		super("weather");
	}
}
