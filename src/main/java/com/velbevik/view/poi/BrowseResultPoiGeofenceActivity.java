package com.velbevik.view.poi;

import android.content.Context;
import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.fragment.poi.PoiBrowserFragment;

/**
 * The POI that a geofence notification or a check-in names (its id in "_id", its subject in
 * "ZSUBJECT_ZIDMTRIP"), in the POI pager.
 */
public class BrowseResultPoiGeofenceActivity extends BaseFacebookActivity {

	@Override
	protected void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.guide_browser_list_activity);
		if (savedInstanceState == null) {
			final Bundle args = new Bundle();
			args.putInt("mode_poi_dialog", 61000);
			args.putInt("ID_POI_KEY", getIntent().getIntExtra("_id", -1));
			args.putInt("SUBJECT_ID_MTRIP_1", getIntent().getIntExtra("ZSUBJECT_ZIDMTRIP", -1));
			final PoiBrowserFragment fragment = new PoiBrowserFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public void handleBackPressed() {
		Navigator.startGuideActivity((Context) this);
	}
}
