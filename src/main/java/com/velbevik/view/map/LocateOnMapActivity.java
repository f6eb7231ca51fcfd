/*
 * Hosts the locate map fragment and hands it the launching intent's extras. The OK button or back
 * then becomes the result for the caller.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.view.fragment.map.googlemarker.GoogleLocateMapFragment;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Lets the user place a point: the map opens on the extras' center and OK returns the map's center,
 * as start_lat/start_lon and as the "LOCATION_BUNDLE_KEY" bundle (with the request's other extras).
 */
public final class LocateOnMapActivity extends BaseMapViewActivity<GoogleLocateMapFragment> {

	@Override
	protected void initViews() {
		findViewById(R.id.locateOkBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnCenter();
			}
		});
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.locate_on_map_activity;
	}

	@Override
	protected GoogleLocateMapFragment createMapFragment() {
		GoogleLocateMapFragment fragment = new GoogleLocateMapFragment();
		fragment.setArguments(getIntent().getExtras());
		return showMapFragment(fragment);
	}

	final void returnCenter() {
		// With no fragment or no center yet, there is nothing to return, so the screen ends as
		// cancelled, just as back does.
		GeoCoordinate center = mapFragment == null ? null : mapFragment.getCenter();
		if (center == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The request's extras are copied into a new bundle, so the center keys are added without
		// changing the launching intent; with no extras an empty bundle is used.
		Bundle bundle = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
		bundle.putDouble("center_latitude_key", center.getLatitude());
		bundle.putDouble("center_longitude_key", center.getLongitude());
		Intent data = new Intent();
		// The same center is returned twice: as plain start_lat and start_lon extras, and inside
		// the bundle under the center keys.
		data.putExtra("start_lat", center.getLatitude());
		data.putExtra("start_lon", center.getLongitude());
		data.putExtra("LOCATION_BUNDLE_KEY", bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void handleBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
