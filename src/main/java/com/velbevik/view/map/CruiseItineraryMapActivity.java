/*
 * Shows the cruise itinerary map with a back button that opens the voyage screen. It reuses or
 * creates the tagged map fragment, hands it the trip geo point and cruise id from the launching
 * intent, and attaches or shows it before initServices returns.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleIconTextView;
import com.velbevik.view.fragment.map.cruise.CruiseItineraryMapFragment;

public class CruiseItineraryMapActivity extends BaseMtripActivity {
	
	@Override
	protected final void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.cruise_itinerary_map_activity);
		CircleIconTextView backButton = (CircleIconTextView) findViewById(R.id.backBtn);
    backButton.setBackgroundColor(AndroidUtils.getColorCompat(getApplicationContext(), R.color.shadow_light_light3));
    backButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        Navigator.openVoyage(CruiseItineraryMapActivity.this);
      }
    });
		FragmentManager fragmentManager = getSupportFragmentManager();
		String mapFragmentTag = "TC_MAP";
		// Looking the fragment up by tag first reuses one the manager restored, rather than adding
		// a second map to the container.
		Fragment mapFragment = fragmentManager.findFragmentByTag(mapFragmentTag);
		if (mapFragment == null) {
			mapFragment = new CruiseItineraryMapFragment();
		}
		Intent intent = getIntent();
		
		if (intent != null) {
			
		  String geoPoint = intent.getStringExtra("ZDS_ZTRIPGEOPOINT");
		  Bundle mapFragmentInitialArgs = new Bundle();
  		// A blank geo point is left out of the arguments, so the fragment finds no such key
  		// instead of an empty value. The cruise id falls back to -1 when the intent lacks it.
  		if (!AppUtils.isBlank(geoPoint)) {
  		  mapFragmentInitialArgs.putString("ZDS_ZTRIPGEOPOINT", geoPoint);
  		}
  		
  		mapFragmentInitialArgs.putInt("ZDS_CRUISEID", intent.getIntExtra("ZDS_CRUISEID", -1));
  		
  		mapFragment.setArguments(mapFragmentInitialArgs);
		}
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(!mapFragment.isAdded()) {
			fragmentTransaction.add(R.id.map_fragment_container, mapFragment, mapFragmentTag);
		} else {
			fragmentTransaction.show(mapFragment);
		}
		fragmentTransaction.commit();
		// Executing the commit at once means the fragment is attached by the time initServices
		// returns.
		fragmentManager.executePendingTransactions();
	}

	@Override
	public final void handleBackPressed() {
		Navigator.openVoyage(this);
	}
}
