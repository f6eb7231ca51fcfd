/*
 * Turns the service's JSON into WeatherCondition objects: parseCondition for one current reading
 * and parseForecast for each usable entry of "list", both through parseItem. A "temp" object takes
 * precedence over "main", and the icon and description come from the first "weather" element.
 */
package com.velbevik.weather;

import com.velbevik.weather.model.WeatherCondition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the weather service's JSON: a current condition ("weather", "main", "dt") and forecasts
 * ("list" of days with "temp" {day, min, max}, or of hours with "main" {temp, temp_min, temp_max}).
 */
public final class WeatherParser {

	public static WeatherCondition parseCondition(JSONObject json) {
		// Without a "main" key the result is null rather than an empty condition.
		if (json == null || !json.has("main")) {
			return null;
		}
		WeatherCondition condition = parseItem(json);
		condition.isNow = true;
		return condition;
	}

	public static ArrayList<WeatherCondition> parseForecast(JSONObject json, ForecastType type) {
		ArrayList<WeatherCondition> forecast = new ArrayList<>();
		// A null json or a missing list gives an empty list, and entries that are not objects or
		// that lack both temp and main are skipped.
		JSONArray list = json == null ? null : json.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item != null && (item.has("temp") || item.has("main"))) {
				forecast.add(parseItem(item));
			}
		}
		return forecast;
	}

	private static WeatherCondition parseItem(JSONObject json) {
		WeatherCondition condition = new WeatherCondition();
		condition.timestamp = json.optLong("dt");
		JSONObject temp = json.optJSONObject("temp");
		JSONObject main = json.optJSONObject("main");
		if (temp != null) {
			// org.json's optDouble returns NaN for a missing key, so a missing day, min or max
			// becomes a NaN temperature.
			condition.temperature = new WeatherCondition.Temperature(temp.optDouble("day"));
			condition.minTemperature = new WeatherCondition.Temperature(temp.optDouble("min"));
			condition.maxTemperature = new WeatherCondition.Temperature(temp.optDouble("max"));
		} else {
			condition.temperature = new WeatherCondition.Temperature(main.optDouble("temp"));
			// A missing temp_min or temp_max falls back to temp; for example, main {temp: 68}
			// gives 68 for all three.
			condition.minTemperature = new WeatherCondition.Temperature(main.optDouble("temp_min", main.optDouble("temp")));
			condition.maxTemperature = new WeatherCondition.Temperature(main.optDouble("temp_max", main.optDouble("temp")));
		}
		JSONArray weather = json.optJSONArray("weather");
		JSONObject first = weather == null ? null : weather.optJSONObject(0);
		condition.description = first == null ? "" : first.optString("description");
		// With no weather array, the description is empty and forCode(null) gives the cloud glyph.
		condition.icon = WeatherIcon.forCode(first == null ? null : first.optString("icon")).glyph;
		return condition;
	}
}
