package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.googlemarker.PoiMapFragment;

/**
 * The guide map as a tab of the guide home: the POI map with the GPS button over it.
 */
public final class MapFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_view_activity, container, false);
		if (getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP") == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.mapFragmentContainer, new PoiMapFragment(), "CURRENT_FRAGMENT_MAP")
					.add(R.id.gpsWaitingContainer, new WaitingGPSFragment())
					.commit();
		}
		return view;
	}
}
