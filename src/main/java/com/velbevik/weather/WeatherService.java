/*
 * Builds a weather API query from a WeatherRequest, passes it to Downloader and returns the
 * response body or null. The forecast type picks the endpoint, the location mode picks a
 * coordinate or name query, and format, units, key and optional language are appended after it. A
 * missing or unsupported location, an invalid coordinate or city-country location, and any thrown
 * error all end in null.
 */
package com.velbevik.weather;

import android.content.Context;

import com.velbevik.api.Downloader;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.weather.model.WeatherRequest;

import java.util.Formatter;
import java.util.Locale;

public final class WeatherService {

 
    public static String requestWeather(final WeatherRequest request, final Context context) {
		String service = "https://api.openweathermap.org/data/2.5/";
		try {
			
			// An unmatched forecast type adds no endpoint, leaving the base path.
			if (request.forecastType == ForecastType.CURRENT) {
				service += "weather?";
		    } else if(request.forecastType == ForecastType.HOURLY){
		    	service += "forecast/hourly?";
		    } else if(request.forecastType == ForecastType.DAILY){
		    	service += "forecast/daily?cnt=5&";
		    }
			
			if (request.location == null) {
				return null;
			}

			if (request.location.mode == LocationMode.COORDINATES) {
				if (!MapUtils.isValidLocation(request.location)) {
					return null;
				}
				// Locale.US keeps a dot as the decimal separator; four decimals, e.g. 48.85661
				// gives lat=48.8566.
				service += new Formatter(Locale.US).format("lat=%.4f&lon=%.4f", request.location.getLatitude(), request.location.getLongitude());
			} else if (request.location.mode == LocationMode.CITY_COUNTRY) {
				if (AppUtils.isBlank(request.location.name) || AppUtils.isBlank(request.location.country)) {
					return null;
				}
				// Both parts are inserted as given, e.g. Paris and FR give q=Paris,FR.
				service += String.format("q=%s,%s", request.location.name, request.location.country);
			} else if (request.location.mode == LocationMode.CITY_REGION) {
				if (!AppUtils.isBlank(request.location.name) && !AppUtils.isBlank(request.location.region)) {	
					service += String.format("q=%s,%s", request.location.name, request.location.region);
				} else if (!AppUtils.isBlank(request.location.name)) {
					service += String.format("q=%s", request.location.name);
				}
			} else {
				return null;
			}

 			// Imperial units mean temperatures come back in Fahrenheit.
 			service += "&fbMode=json&units=imperial&appid=YOUR_OPENWEATHERMAP_APP_ID";

			if (request.language != null) {
				service += "&lang=" + request.language;
			}

			return Downloader.download(service, context, false, null, 10000, 10000);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
			return null;			
		}
	}
}
