package com.velbevik.view.map;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.fragment.map.display.MapRoutingFragment;

/**
 * The routing map: the route to the chosen POI with its step-by-step directions.
 */
public final class MapViewRoutingActivity extends BaseMapViewActivity<MapRoutingFragment> {

	@Override
	protected void initViews() {
		setTitle(R.string.Map);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.map_view_activity;
	}

	@Override
	protected MapRoutingFragment createMapFragment() {
		return showMapFragment(new MapRoutingFragment());
	}

	@Override
	public void handleBackPressed() {
		Navigator.startGuideActivity(this);
	}
}
