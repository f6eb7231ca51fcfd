package com.velbevik.weather;

/**
 * Which weather service is asked: current condition, hourly or daily forecast.
 */
public enum ForecastType {
	CURRENT, HOURLY, DAILY
}
