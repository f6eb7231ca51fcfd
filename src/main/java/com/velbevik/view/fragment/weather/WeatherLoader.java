/*
 * Produces a current condition and a daily forecast for a location or a named place, combining a
 * per-place JSON file cache with live requests to WeatherService. It first settles the query: when
 * a database is given, a missing location, or one outside the place's bounding box, is replaced by
 * the box center. A location that is still unusable switches the query to a place name. Next it
 * reads the cache file for the place and language, discards it when stale and reuses what is
 * fresh. Missing parts are fetched when the network is reachable and written back, and any
 * exception yields null.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;

import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.weather.ForecastType;
import com.velbevik.weather.LocationMode;
import com.velbevik.weather.WeatherParser;
import com.velbevik.weather.WeatherService;
import com.velbevik.weather.model.WeatherQuery;
import com.velbevik.weather.model.WeatherRequest;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public final class WeatherLoader {

	public static WeatherFragment.WeatherResult loadWeatherData(final Location userLocationPara, final TripDao db, final String cityKey, final Context context) {

		try {
			Location userLocation = userLocationPara;
			final WeatherFragment.WeatherResult result = new WeatherFragment.WeatherResult();

			final WeatherQuery weatherQuery = new WeatherQuery();
			weatherQuery.mode = LocationMode.COORDINATES;

			if (db != null) {

				org.mapsforge.geo.GeoCoordinate centerCoordinate = null;
				final BoundingBox boundingBox = BoundingBox.loadBySku(cityKey, db);
				// Example: a location outside the box loaded for cityKey is moved to the box
				// center. A location inside the box, or any location when no box exists, is kept.
				if (userLocation == null || boundingBox != null && !boundingBox.containsCoordinates(userLocation.getLatitude(), userLocation.getLongitude())) {

					if (boundingBox != null) {

						centerCoordinate = boundingBox.getCenter();
					}

					if (centerCoordinate != null) {

						final Location newUserLocation = new Location("gps");
						newUserLocation.setLatitude(centerCoordinate.getLatitude());
						newUserLocation.setLongitude(centerCoordinate.getLongitude());
						userLocation = newUserLocation;
					}
				}
			}

			if (userLocation == null || !MapUtils.isValidLocation(userLocation)) {

				weatherQuery.mode = LocationMode.CITY_REGION;
				// Name queries use cityKey itself, except that the key new_zealand_frogs is sent
				// as new zealand.
				final String cityName = "new_zealand_frogs".equalsIgnoreCase(cityKey) ? "new zealand" : cityKey;
				weatherQuery.name = cityName;
			} else {
				weatherQuery.setLatitude(userLocation.getLatitude());
				weatherQuery.setLongitude(userLocation.getLongitude());
			}

			final WeatherRequest weatherRequest = new WeatherRequest(weatherQuery, ForecastType.CURRENT);
			final AppPreferences instance = AppPreferences.getInstance(context);
			weatherRequest.language = instance.locale.getLanguage();

			final AppPaths instancePaths = AppPaths.getInstance(context);
			// The file name combines cityKey and the request language, so each language keeps a
			// separate cache.
			final String cacheFilePath = instancePaths.getWeatherCachePath(cityKey + "_weather_" + weatherRequest.language);

			JSONObject weatherCache;
			if (!(new File(cacheFilePath).exists())) {
				weatherCache = new JSONObject();
			} else {
				try {
					weatherCache = new JSONObject(AppUtils.readUtf8Text(new FileInputStream(cacheFilePath)));
					// Entries are keyed by cityKey too. optLong returns 0 when the fetch time is
					// absent, and in that case the file is discarded below.
					final long lastFetchMinutes = weatherCache.optLong("last_fetch_" + cityKey);

					if (lastFetchMinutes > 0) {
						final long millisBetween = AppUtils.secondsBetween(AppUtils.toMillisOrMinusOne(lastFetchMinutes),
										AppUtils.toMillisOrMinusOne(System.currentTimeMillis() / 1000)) / 60;

						// The computed gap, divided by 60, decides freshness. Above 120 the cache
						// is dropped. Above 30 it is dropped only when the internet is reachable,
						// so offline use keeps older data. Otherwise it is reused.
						if (millisBetween > 120) {
							weatherCache = new JSONObject();
							final File file = new File(cacheFilePath);
							file.delete();
						} else if (millisBetween > 30L && AndroidUtils.isInternetReachable(context)) {

							weatherCache = new JSONObject();
							final File file = new File(cacheFilePath);
							file.delete();
						} else {
							if (weatherQuery.mode == LocationMode.CITY_REGION) {
								if (weatherCache.has("current_condition_" + cityKey)) {
									result.current = WeatherParser.parseCondition(weatherCache.optJSONObject("current_condition_" + cityKey));
								}
								if (weatherCache.has("weather_forcast_" + cityKey)) {
									result.forecast = WeatherParser.parseForecast(weatherCache.optJSONObject("weather_forcast_" + cityKey),
													ForecastType.DAILY);
								}
							} else {
								// Cached data for coordinates is reused only when the stored
								// location is within 20000 of the current one, as measured by
								// distanceBetween. A farther location clears the cache so new data
								// is fetched.
								final double oldLat = weatherCache.optDouble("USER_LOCATION_LAT_KEY_" + cityKey);
								final double oldLon = weatherCache.optDouble("USER_LOCATION_LON_KEY_" + cityKey);

								if (!Double.isNaN(oldLat) && !Double.isNaN(oldLon)) {
									final org.mapsforge.geo.GeoCoordinate old = new org.mapsforge.geo.GeoCoordinate(oldLat, oldLon);
									if (userLocation == null || MapUtils.distanceBetween(old, new org.mapsforge.geo.GeoCoordinate(userLocation)) <= 20000) {
										if (weatherCache.has("current_condition_" + cityKey)) {
											result.current = WeatherParser.parseCondition(weatherCache.optJSONObject("current_condition_" + cityKey));
										}
										if (weatherCache.has("weather_forcast_" + cityKey)) {
											result.forecast = WeatherParser.parseForecast(weatherCache.optJSONObject("weather_forcast_" + cityKey),
															ForecastType.DAILY);
										}
									} else {
										weatherCache = new JSONObject();
										final File file = new File(cacheFilePath);
										file.delete();
									}
								}
							}
						}
					} else {
						weatherCache = new JSONObject();
						final File file = new File(cacheFilePath);
						file.delete();
					}
				} catch (final Exception e) {

					// An unreadable or malformed cache is treated as empty, so the live request
					// path runs instead.
					weatherCache = new JSONObject();
				}
			}
			final WeatherService weatherService = new WeatherService();
			boolean canUpdateCache = false;
			// The current condition is fetched only when the cache gave none, and its fetch time
			// is recorded so the next call can judge freshness.
			if (result.current == null && AndroidUtils.isInternetReachable(context)) {
				canUpdateCache = true;

				// Load current condition from server
				if (userLocation == null && weatherQuery.mode == LocationMode.COORDINATES) {
					return null;
				}

				weatherRequest.forecastType = ForecastType.CURRENT;
				final String currentWeatherJson = WeatherService.requestWeather(weatherRequest, context);
				final JSONObject currentJson = new JSONObject(currentWeatherJson);
				final long nowTimestamp = System.currentTimeMillis() / 1000;

				weatherCache.put("last_fetch_" + cityKey, nowTimestamp);
				weatherCache.put("current_condition_" + cityKey, currentJson);

				result.current = WeatherParser.parseCondition(currentJson);
			}
			// A forecast is fetched only after a current condition exists and only when the cache
			// held none, so a fresh cached forecast is kept as is.
			if (result.current != null && result.forecast == null && AndroidUtils.isInternetReachable(context)) {
				canUpdateCache = true;
				// Load forecast condition from server
				if (userLocation == null && weatherQuery.mode == LocationMode.COORDINATES) {
					return null;
				}

				weatherRequest.forecastType = ForecastType.DAILY;
				final String weatherForcastJson = WeatherService.requestWeather(weatherRequest, context);
				final JSONObject weatherForcastJsonObject = new JSONObject(weatherForcastJson);
				weatherCache.put("weather_forcast_" + cityKey, weatherForcastJsonObject);

				result.forecast = WeatherParser.parseForecast(weatherForcastJsonObject, weatherRequest.forecastType);
			}
			// Save back to cache
			if (canUpdateCache && result.current != null) {

				weatherCache.put("LANGUAGES_KEY_" + cityKey, weatherRequest.language);

				if (userLocation != null) {

					weatherCache.put("USER_LOCATION_LAT_KEY_" + cityKey, userLocation.getLatitude());
					weatherCache.put("USER_LOCATION_LON_KEY_" + cityKey, userLocation.getLongitude());
				}

				AppUtils.writeTextFile(cacheFilePath, weatherCache.toString());
			}
			return result;
		} catch (final Exception e) {

			AndroidUtils.reportException(e, false);
		}
		return null;
	}
}
