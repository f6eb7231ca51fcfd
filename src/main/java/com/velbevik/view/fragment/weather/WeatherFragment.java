/*
 * Shows the current weather and a row of forecast tiles for the device's last known location, and
 * serves as the base for fixed-point weather views. The view is inflated hidden. loadWeather
 * starts a WeatherTask that calls WeatherLoader off the main thread. showWeather then fills the
 * header, builds one tile per forecast entry with createForecastItem and makes the view visible,
 * or keeps it hidden when nothing came back. The protected loading flag is shared with subclasses,
 * which set it before a load; showWeather clears it.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.weather.view.SwitchTemperatureUnitButton;
import com.velbevik.weather.model.WeatherCondition;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WeatherFragment extends BaseMtripFragment {

	/**
	 * True while a load started by a subclass is in flight. It is reset in the finally block of
	 * showWeather whatever the outcome.
	 */
	protected boolean	loading			= false;
	private SwitchTemperatureUnitButton	unitSwitch;
	private ViewGroup			forecastContainer;

	private TextView			titleView;

	private TextView			iconView;

	private TextView			tempView;

	@Override
	public void onDestroy() {

		super.onDestroy();
		unitSwitch = null;
		forecastContainer = null;
		// Clearing these makes showWeather return early if a task finishes after destruction.
		titleView = tempView = iconView = null;
	}

	public static WeatherFragment newInstance() {

		final WeatherFragment fragment = new WeatherFragment();
		final Bundle newArgs = new Bundle();

		// Setting this makes showWeather leave the header blank and, when a forecast exists, show
		// the current condition as the first forecast tile.
		newArgs.putBoolean("WEATHER_SHOW_NOW", true);
		fragment.setArguments(newArgs);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(getLayoutId(), container, false);

		iconView = (TextView) v.findViewById(R.id.weatherIcon);
		iconView.setTypeface(FontCache.getClimaconsFont(getActivity().getApplicationContext()));

		tempView = (TextView) v.findViewById(R.id.weatherTemp);

		titleView = (TextView) v.findViewById(R.id.titleWeather);

		forecastContainer = (ViewGroup) v.findViewById(R.id.weatherForcastLL);

		unitSwitch = (SwitchTemperatureUnitButton) v.findViewById(R.id.switchTemperatureUnitLL);
		unitSwitch.setTextOn("\u2103");
		unitSwitch.setTextOff("\u2109");
		// Both the switch and the whole view stay hidden until showWeather has data to show.
		unitSwitch.setVisibility(View.GONE);

		unitSwitch.setOnCheckedChangeListener(new TemperatureUnitListener(this));

		v.setVisibility(View.GONE);
		return v;
	}

	protected int getLayoutId() {

		return R.layout.weather_fragment;
	}

	public void loadWeather() {

		// This is called before getAppNameLower, whose value becomes the city key for both the
		// cache and the database bounding-box lookup.
		AppSettings.getInstance(getActivity().getApplicationContext());
		final String appName = AppSettings.getAppNameLower();

		final WeatherTask weatherTask = new WeatherTask(this, appName);
		weatherTask.execute(LocationProvider.getInstance().getLastLocation());
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		if (unitSwitch != null) {
			unitSwitch.setChecked(AppPreferences.usesCelsius(getActivity().getApplicationContext()));
		}
	}

	/**
	 * Holds the fragment weakly so a pending task does not keep a destroyed fragment reachable. If
	 * the fragment has been collected, the task yields null.
	 */
	public final static class WeatherTask extends AsyncTask<Location, Void, WeatherResult> {

		private final WeakReference<WeatherFragment>	fragmentRef;
		private final String						cityKey;

		public WeatherTask(final WeatherFragment fragment, final String cityKey) {

			fragmentRef = new WeakReference<>(fragment);
			this.cityKey = cityKey;
		}

		@Override
		protected WeatherResult doInBackground(final Location... params) {

			try {

				final WeatherFragment fragment = fragmentRef.get();
				Location userLocation = null;
				if (fragment == null) {

					return null;
				}

				if (params != null && params.length > 0 && params[0] != null) {

					userLocation = params[0];
				}
				return WeatherLoader.loadWeatherData(userLocation, fragment.getDatabase(), cityKey,
								fragment.getActivity().getApplicationContext());
			} catch (final Exception e) {

				AndroidUtils.reportException(e, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final WeatherResult result) {

			final WeatherFragment fragment = fragmentRef.get();
			// Results are dropped when the fragment is gone or its activity is finishing, so views
			// are not touched on a closing screen.
			if (fragment == null || fragment.isActivityFinishing()) {

				return;
			}
			fragment.showWeather(result);
		}
	}

	/**
	 * Either field may be null. showWeather treats a result with no current condition and no
	 * forecast entries the same as a null result and hides the view.
	 */
	public static final class WeatherResult {

		WeatherCondition			current;
		ArrayList<WeatherCondition>	forecast;
	}

	protected final void showWeather(final WeatherResult resultPara) {

		try {

			if (isActivityFinishing() || unitSwitch == null || iconView == null || titleView == null) {

				return;
			}
			WeatherResult result = resultPara;
			final View rootView = getView();
			if (result == null || (result.current == null && (result.forecast == null || result.forecast.isEmpty()))) {

				// hide all
				if (rootView != null) {

					rootView.setVisibility(View.GONE);
				}
				return;
			}
			// Tiles from an earlier load are removed first, so a reload, such as after a unit
			// change, does not append duplicates.
			forecastContainer.removeAllViews();
			final Context context = getActivity().getApplicationContext();
			boolean showNow = false;

			if (getArguments() != null) {

				showNow = getArguments().getBoolean("WEATHER_SHOW_NOW", false);
			}

			// The header shows the current condition only when WEATHER_SHOW_NOW is off. Otherwise
			// the header is blanked and the current condition goes to the tile row.
			if (result.current != null && !showNow) {
				iconView.setText(result.current.icon);
				if (AppPreferences.usesCelsius(getActivity().getApplicationContext())) {
					tempView.setText(result.current.temperature.celsius());
				} else {
					tempView.setText(result.current.temperature.fahrenheit());
				}
				titleView.setText(AppUtils.capitalize(result.current.description));
			} else {
				iconView.setText("");
				tempView.setText("");
				titleView.setText("");
			}

			unitSwitch.setVisibility(View.VISIBLE);

			if (result.forecast != null && !result.forecast.isEmpty()) {
				// A 7 dp gap, converted to pixels for this screen, separates the tiles. Day labels
				// use the short weekday pattern "E" in the app's locale.
				final int nextDaysWeatherMargin = AndroidUtils.toPixels(7, getResources().getDisplayMetrics());

				final SimpleDateFormat simpleDate = new SimpleDateFormat("E", AppPreferences.getCurrentLocale(context));

				final LinearLayout.LayoutParams nextDaysWeatherLayoutP = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				nextDaysWeatherLayoutP.weight = 1;

				final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final int forcastSize = result.forecast.size();
				final boolean usesCelsius = AppPreferences.usesCelsius(getActivity().getApplicationContext());

				// The current condition becomes an extra leading tile, passed with index 0, and
				// the separate now_ll block is hidden so the condition is not shown twice.
				if (result.current != null && showNow) {
					View nowView = rootView.findViewById(R.id.now_ll);
					if (nowView != null)
						nowView.setVisibility(View.GONE);

					final View forecastItemView = createForecastItem(context, nextDaysWeatherMargin, simpleDate, inflater, forcastSize, usesCelsius, 0, result.current);
					forecastContainer.addView(forecastItemView);
				}

				for (int i = 0; i < forcastSize; i++) {
					if (isActivityFinishing() || forecastContainer == null) {

						break;
					}
					final View forecastItemView = createForecastItem(context, nextDaysWeatherMargin, simpleDate, inflater, forcastSize,
									usesCelsius, i, result.forecast.get(i));
					forecastContainer.addView(forecastItemView);
				}
			}
			if (rootView != null) {
				rootView.setVisibility(View.VISIBLE);
			}
		} catch (final Exception e) {

			AndroidUtils.reportException(e, false);
		} finally {
			loading = false;
		}
	}

	/**
	 * Each tile shows the condition's icon and its temperature in the chosen unit: a single value
	 * when isNow is set, or "min - max" otherwise. Its label is the word now or the weekday of its
	 * timestamp.
	 */
	private View createForecastItem(final Context context, final int nextDaysWeatherMargin, final SimpleDateFormat simpleDate,
					final LayoutInflater inflater, final int forcastSize, final boolean usesCelsius, final int i,
					final WeatherCondition weatherCondition) {

		final View forecastItemView = inflater.inflate(R.layout.weather_forcast_items, forecastContainer, false);

		final TextView weatherIconTV = (TextView) forecastItemView.findViewById(R.id.weatherIconTV);

		weatherIconTV.setTypeface(FontCache.getClimaconsFont(context));
		weatherIconTV.setText(weatherCondition.icon);
		final TextView temperatureTV = (TextView) forecastItemView.findViewById(R.id.temperatureTV);
		if (usesCelsius) {
			temperatureTV.setText(weatherCondition.isNow ? weatherCondition.temperature.celsius() : weatherCondition.minTemperature.celsius()
							+ " - " + weatherCondition.maxTemperature.celsius());
		} else {
			temperatureTV.setText(weatherCondition.isNow ? weatherCondition.temperature.fahrenheit() : weatherCondition.minTemperature
							.fahrenheit() + " - " + weatherCondition.maxTemperature.fahrenheit());
		}

		if (weatherCondition.isNow) {
			final TextView dateTV = (TextView) forecastItemView.findViewById(R.id.dateTV);
			dateTV.setText(R.string.now);
		} else {
			final TextView dateTV = (TextView) forecastItemView.findViewById(R.id.dateTV);
			dateTV.setText(simpleDate.format(AppUtils.timestampToDate(weatherCondition.timestamp)));
		}
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) forecastItemView.getLayoutParams();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.weight = 1;
		// Margins keep the outer edges flush: index 0 gets no left margin, the last index no right
		// margin, and the others get margin m on all four sides. With forcastSize 3, tile 1 gets m
		// on all sides and tile 2 gets m,m,0,m. A single tile takes the index 0 branch.
		if (i == 0) {

			params.setMargins(0, nextDaysWeatherMargin, nextDaysWeatherMargin, nextDaysWeatherMargin);
		} else if (i == forcastSize - 1) {

			params.setMargins(nextDaysWeatherMargin, nextDaysWeatherMargin, 0, nextDaysWeatherMargin);
		} else {

			params.setMargins(nextDaysWeatherMargin, nextDaysWeatherMargin, nextDaysWeatherMargin, nextDaysWeatherMargin);
		}

		return forecastItemView;
	}

	// Stores the chosen temperature unit and reloads the weather
	static void onTemperatureUnitChanged(final WeatherFragment fragment, final boolean isCelsius) {

		// loadWeather dispatches to the subclass override, so a fixed-point view reloads its own
		// coordinates rather than the device location.
		fragment.helper.putBoolean("IS_CELSIUS_TEMPERATURE_UNIT", isCelsius);
		fragment.loadWeather();
	}
}
