package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.types.RouteType;
import com.velbevik.view.BaseMtripActivity;

/**
 * Shows where a POI, picture or journal entry lies; OK opens the full map on it in the given
 * route mode. Journal entries are found by their local id, the others by the map position that
 * the caller stored just before (map marker 1).
 */
public final class MapRouteDialog extends MapFragmentLauncher {

	public static void show(FragmentManager fm, int poiId, int localId, RouteType routeType, boolean inside, int position) {
		MapRouteDialog dialog = new MapRouteDialog();
		Bundle args = new Bundle();
		args.putInt("poi_id", poiId);
		args.putInt("local_id", localId);
		args.putInt("route_type", routeType.id);
		args.putBoolean("inside", inside);
		args.putInt("position", position);
		dialog.setArguments(args);
		dialog.show(fm, "MAP_ROUTE_DIALOG");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (!args.containsKey("center_latitude_key")) {
			double lat;
			double lon;
			if (RouteType.fromId(args.getInt("route_type")) == RouteType.TRIP_JOURNAL) {
				MapMarker entry = ((BaseMtripActivity) getActivity()).getTripDao().getEntry(args.getInt("poi_id"));
				lat = entry == null ? -500 : entry.getLatitude();
				lon = entry == null ? -500 : entry.getLongitude();
			} else {
				lat = AppPreferences.getMapLatitude(1, getActivity().getApplicationContext());
				lon = AppPreferences.getMapLongitude(1, getActivity().getApplicationContext());
			}
			args.putAll(centerArgs(lat, lon));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onOk() {
		Bundle args = getArguments();
		dismiss();
		Navigator.openMapCenteredOn(RouteType.fromId(args.getInt("route_type")), getActivity(), args.getInt("poi_id"));
	}
}
