package com.velbevik.weather.model;

/**
 * One weather condition: now (temperature) or a forecast day (min and max), with its icon glyph.
 */
public final class WeatherCondition {

	public String icon;

	public String description;

	public Temperature temperature;

	public Temperature minTemperature;

	public Temperature maxTemperature;

	public boolean isNow;

	/** Unix seconds. */
	public long timestamp;

	/**
	 * A temperature as the service gives it, in degrees Fahrenheit.
	 */
	public static final class Temperature {

		private final double fahrenheit;

		public Temperature(double fahrenheit) {
			this.fahrenheit = fahrenheit;
		}

		public String fahrenheit() {
			return Math.round(fahrenheit) + "\u00b0";
		}

		public String celsius() {
			return Math.round((fahrenheit - 32) * 5 / 9) + "\u00b0";
		}
	}
}
