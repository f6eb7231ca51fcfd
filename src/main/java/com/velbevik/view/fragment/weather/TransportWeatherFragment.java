/*
 * Shows weather for a fixed point, such as a trip destination, reusing WeatherFragment's display
 * and loading flag. The factory stores a normalized name under "mess", the raw name as the title,
 * and the coordinates in the arguments. loadWeather and reloadAt read or rewrite these arguments,
 * then start a TransportWeatherTask, which calls WeatherLoader with no database and passes its
 * result to showWeather on the main thread. Because WEATHER_SHOW_NOW is set, the current condition
 * appears as the first forecast tile instead of in the header.
 */
package com.velbevik.view.fragment.weather;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.weather.WeatherIcon;

public class TransportWeatherFragment extends WeatherFragment {

	public static TransportWeatherFragment newInstanceAt(final String wayName, final double todoLatitude, final double todoLongitude) {

		final TransportWeatherFragment fragment = new TransportWeatherFragment();
		final Bundle newArgs = new Bundle();
		// The normalized name is what the loader uses as its cache key and, when the coordinates
		// are unusable, as the city query name.
		newArgs.putString("mess", TripUtils.normalizeName(wayName));
		newArgs.putString("title_key", wayName);
		newArgs.putDouble("center_latitude_key", todoLatitude);
		newArgs.putDouble("center_longitude_key", todoLongitude);

		newArgs.putBoolean("WEATHER_SHOW_NOW", true);

		fragment.setArguments(newArgs);
		return fragment;
	}

	@Override
	public final void loadWeather() {

		// loading is cleared only in showWeather's finally block, so a second call made before the
		// task delivers its result is ignored.
		if (loading) {
			return;
		}
		loading = true;
		final Bundle args = getArguments();
		final double lat = args.getDouble("center_latitude_key");
		final double lon = args.getDouble("center_longitude_key");

		if (MapUtils.isValidCoordinate(lat, lon)) {

			final Location userLocation = new Location("network");
			userLocation.setLatitude(lat);
			userLocation.setLongitude(lon);

			final TransportWeatherTask task = new TransportWeatherTask();
			task.execute(userLocation);
			return;
		}
		final TransportWeatherTask task = new TransportWeatherTask();
		// An empty array makes doInBackground pass a null location, so the loader falls back to a
		// name query built from "mess".
		task.execute(new Location[0]);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		final TextView iconWeater = (TextView) view.findViewById(R.id.iconWeater);
		iconWeater.setTypeface(FontCache.getClimaconsFont(getActivity().getApplicationContext()));
		iconWeater.setText(WeatherIcon.CLIMAT_ICON_SUN.glyph);

		final TextView weatherForcastTitle = (TextView) view.findViewById(R.id.weatherForcastTitle);
		weatherForcastTitle.setText(getString(R.string.Weather_forecast_for_STRING, getArguments().getString("title_key")));
	}

	/**
	 * Only the cache name and the coordinates are replaced. title_key keeps the name given at
	 * creation, so the title set in onViewCreated does not change.
	 */
	public final void reloadAt(final String wayName, final double destinationLatitude, final double destinationLongitude) {

		if (loading) {
			return;
		}
		loading = true;
		final Bundle args = getArguments();
		if (args != null) {

			args.putString("mess", TripUtils.normalizeName(wayName));
			args.putDouble("center_latitude_key", destinationLatitude);
			args.putDouble("center_longitude_key", destinationLongitude);
		}

		if (MapUtils.isValidCoordinate(destinationLatitude, destinationLongitude)) {

			final Location userLocation = new Location("network");
			userLocation.setLatitude(destinationLatitude);
			userLocation.setLongitude(destinationLongitude);

			final TransportWeatherTask task = new TransportWeatherTask();
			task.execute(userLocation);
			return;
		}

		final TransportWeatherTask task = new TransportWeatherTask();
		task.execute(new Location[0]);
	}

	@Override
	protected final int getLayoutId() {

		return R.layout.weather_transport_fragment;
	}

	private final class TransportWeatherTask extends AsyncTask<Location, Void, WeatherResult> {

		@Override
		protected WeatherResult doInBackground(final Location... params) {

			try {

				final Bundle args = getArguments();
				final Location userLocation = params != null && params.length > 0 && params[0] != null ? params[0] : null;
				// Passing a null database skips the bounding-box lookup, so the location given
				// here is used as is when it is valid.
				return WeatherLoader.loadWeatherData(userLocation, null, args.getString("mess"),
								TransportWeatherFragment.this.getActivity().getApplicationContext());

			} catch (final Exception e) {

				AndroidUtils.reportException(e, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final WeatherResult result) {

			showWeather(result);
		}
	}
}
