/*
 * A dialog that shows weather for a given coordinate and city alias. show() removes any dialog
 * under the same class-name tag, stores latitude, longitude and alias as arguments, and shows the
 * new one. onViewCreated narrows the container and adds one nested WeatherFragment carrying the
 * same values. The nested fragment's loadWeather starts a WeatherTask only for a valid coordinate.
 * Location access is reported as not allowed.
 */
package com.velbevik.view.weather;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment2;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

public class WeatherDialogFragment extends BaseLocationFragment {


    public static void show(FragmentManager childFragmentManager, double lat, final double lng, String cityAlias) {
        // The removal uses the same tag that show passes below, so a repeated call replaces the
        // open dialog rather than stacking a second one.
        BaseDialogFragment2.removeExistingDialog(childFragmentManager, WeatherDialogFragment.class.toString());

        final WeatherDialogFragment fragment = new WeatherDialogFragment();

        Bundle args = new Bundle();
        args.putDouble("center_latitude_key", lat);
        args.putDouble("center_longitude_key", lng);
        args.putString("KY_C_A", cityAlias);
        fragment.setArguments(args);


        fragment.show(childFragmentManager, WeatherDialogFragment.class.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Weather view");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialogView = inflater.inflate(R.layout.weather_dialog, container);
        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment fragment;

        // the weather container takes five sixths of the screen width
        final View container = view.findViewById(R.id.fragment_container_weather);
        final int screenWidth = AppPreferences.getInstance(this.getContext()).screenWidth;
        // Integer division keeps the result whole. A 1080-pixel width gives 1080 - 180 = 900, and
        // 1000 gives 1000 - 166 = 834.
        container.getLayoutParams().width = screenWidth - (screenWidth / 6);

        final FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        fragment = this.getChildFragmentManager().
                findFragmentByTag(WeatherFragment.class.toString());

        final Bundle args = this.getArguments();
        final double lat = args.getDouble("center_latitude_key");
        final double lng = args.getDouble("center_longitude_key");
        // The child fragment manager may already hold a WeatherFragment under this tag, for
        // example after state restore, so one is added only when none is found.
        if (fragment == null) {
            transaction.add(R.id.fragment_container_weather, WeatherFragment.newInstance(lat, lng,args.getString("KY_C_A")),
                    WeatherFragment.class.toString());
            transaction.commit();
        }
    }

    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }

    /**
     * A nested subclass that supplies its own layout and reads its coordinate and alias from the
     * arguments that newInstance writes.
     */
    public static class WeatherFragment extends com.velbevik.view.fragment.weather.WeatherFragment {

        @Override
        protected final int getLayoutId() {
            return R.layout.weather_fragment;
        }

        @Override
        public final void loadWeather() {
            final Bundle args = getArguments();
            final double lat = args.getDouble("center_latitude_key");
            final double lng = args.getDouble("center_longitude_key");
            // Arguments missing from the bundle read as 0.0. When MapUtils.isValidCoordinate
            // rejects the pair, no task is started and nothing loads.
            final boolean isValidCenterGcGeoLocation = MapUtils.isValidCoordinate(lat, lng);
            if (isValidCenterGcGeoLocation) {
                // The coordinate is converted to a Location through the mapsforge GeoCoordinate
                // before being handed to the task along with the alias.
                new WeatherTask(this,args.getString("KY_C_A")).execute(new org.mapsforge.geo.GeoCoordinate(lat, lng).asLocation());
            }
        }

        public static WeatherFragment newInstance(double lat, final double lng, String cityAlias) {
            final WeatherFragment fragment = new WeatherFragment();

            final Bundle args = new Bundle();
            // WEATHER_SHOW_NOW is stored as false next to the keys that loadWeather reads back.
            args.putBoolean("WEATHER_SHOW_NOW", false);
            args.putDouble("center_latitude_key", lat);
            args.putDouble("center_longitude_key", lng);
            args.putString("KY_C_A", cityAlias);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
