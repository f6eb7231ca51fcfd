package com.velbevik.view.map;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.fragment.map.googlemarker.PoiMapFragment;

/**
 * The guide map (map tab): the POIs of the selected area on a Google map.
 */
public final class MapViewActivity extends BaseMapViewActivity<PoiMapFragment> {

	@Override
	protected void initViews() {
		setTitle(R.string.Map);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.map_view_activity;
	}

	@Override
	protected PoiMapFragment createMapFragment() {
		return showMapFragment(new PoiMapFragment());
	}

	@Override
	public void handleBackPressed() {
		Navigator.startGuideActivity(this);
	}
}
