/*
 * Shows a map in a dialog. The coordinates go into the arguments, which are handed unchanged to
 * the GoogleLocateMapFragment child. The OK button calls onOk, which subclasses such as MapPicker
 * override to read the centre through getMapCenter before closing.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.map.googlemarker.GoogleLocateMapFragment;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A map shown in a dialog, centred on a coordinate; OK closes it.
 */
public class MapFragmentLauncher extends DialogFragment {

	public static void showMap(android.support.v4.app.FragmentManager fm, double latitude, double longitude) {
		MapFragmentLauncher dialog = new MapFragmentLauncher();
		dialog.setArguments(centerArgs(latitude, longitude));
		dialog.show(fm, "MAP_DIALOG");
	}

	/**
	 * Shared with subclasses, so their arguments use the same keys as showMap.
	 */
	protected static Bundle centerArgs(double latitude, double longitude) {
		Bundle args = new Bundle();
		args.putDouble("center_latitude_key", latitude);
		args.putDouble("center_longitude_key", longitude);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.locate_on_map_activity, container, false);
		view.findViewById(R.id.locateOkBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
		// The child manager restores the map after a recreation, so the map is added only when its
		// tag is absent.
		if (getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP") == null) {
			GoogleLocateMapFragment map = new GoogleLocateMapFragment();
			map.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().add(R.id.mapFragmentContainer, map, "CURRENT_FRAGMENT_MAP").commit();
		}
		return view;
	}

	protected void onOk() {
		dismiss();
	}

	protected final GeoCoordinate getMapCenter() {
		// Null until the child map is added; the centre itself is also null while that map has no
		// map view.
		BaseMapFragment map = (BaseMapFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
		return map == null ? null : map.getCenter();
	}
}
