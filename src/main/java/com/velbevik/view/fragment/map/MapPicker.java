package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.dao.TripDao;
import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Picks a point on the map: it opens on the selected map area and OK hands the map's centre to the
 * listener (the parent fragment or the activity).
 */
public final class MapPicker extends MapFragmentLauncher {

	public interface Listener {
		void setCustomLocation(double latitude, double longitude);
	}

	public static void showPicker(FragmentManager fm) {
		new MapPicker().show(fm, "MAP_PICKER");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() == null) {
			GeoCoordinate center = BoundingBox.selectedCenter(TripDao.getInstance(getActivity().getApplicationContext()));
			if (center != null) {
				setArguments(centerArgs(center.getLatitude(), center.getLongitude()));
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onOk() {
		GeoCoordinate center = getMapCenter();
		Listener listener = getParentFragment() instanceof Listener ? (Listener) getParentFragment()
				: getActivity() instanceof Listener ? (Listener) getActivity() : null;
		if (center != null && listener != null) {
			listener.setCustomLocation(center.getLatitude(), center.getLongitude());
		}
		dismiss();
	}
}
