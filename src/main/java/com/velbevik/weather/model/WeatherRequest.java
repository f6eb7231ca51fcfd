/*
 * Holder for what one weather call needs: the place, the forecast type and a language that is set
 * after construction.
 */
package com.velbevik.weather.model;

import com.velbevik.weather.ForecastType;

public final class WeatherRequest {

	public WeatherQuery location;

	public ForecastType forecastType;

	public String language;

	public WeatherRequest(WeatherQuery location, ForecastType forecastType) {
		this.location = location;
		this.forecastType = forecastType;
	}
}
