/*
 * Handles the locate-on-map button for the picture on screen, choosing what to do from its
 * coordinates and the map area saved in the database. A point inside the area is stored as the map
 * position and handed to refreshPoiAt. A real point outside the area raises a confirm dialog whose
 * answer returns to handleDelayedEvent. The pair -500,-500 or 0,0 opens the map at the area's
 * centre.
 */
package com.velbevik.view.fragment.journal2;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.types.LocationSource;
import com.velbevik.model.Picture;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.MapUtils;

final class LocateOnMapListener implements View.OnClickListener {
    private final FullScreenPictureFragment activity;

    public LocateOnMapListener(FullScreenPictureFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        final String file = activity.pager.getCurrent();

        final Picture med = activity.getPoi(file);

        final double longitude =  med.getLongitude();
        final double latitude =  med.getLatitude();


        final BoundingBox selectedBBoxAndZoom = BoundingBox.loadSelectedArea(activity.getDatabase());
        final boolean locationExists = MapUtils.isValidCoordinate(latitude, longitude);

        // This path runs when the coordinate is invalid, no area is saved, or the area does not
        // contain the point.
        if (!locationExists || selectedBBoxAndZoom==null || !selectedBBoxAndZoom.containsPoint(new org.mapsforge.geo.GeoCoordinate(latitude, longitude)))
        {

            // Example: lat -500 with lon 10 matches neither branch below, so the click does
            // nothing.
            if (latitude != -500 && longitude != -500 && (latitude != 0 || longitude != 0))
            {

                String message = activity.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n" + activity.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__);

                // The tag "lat;lon" lets handleDelayedEvent open this point in the external maps
                // query.
                Navigator.showConfirmDialog(activity.getChildFragmentManager(), activity.getString(R.string.Cancel), activity.getString(R.string.OK), message, R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map, latitude + ";" + longitude);

                return;

            }else if((latitude == -500 && longitude == -500) || ((latitude == 0 && longitude == 0)))
            {

                LocationSource source = LocationSource.LOCATION_ON_PICTURE;

                org.mapsforge.geo.GeoCoordinate coordinate = BoundingBox.selectedCenter(activity.getDatabase());

                double centerLatitude = latitude;
                double centerLongitude = longitude;

                if(coordinate!=null)
                {
                    centerLatitude = coordinate.getLatitude();
                    centerLongitude = coordinate.getLongitude();
                }

                // Zoom goes one level past the area's maxZoom; when no centre is stored, the
                // picture's own coordinates are used instead.
                int toZoom = BoundingBox.loadSelectedArea(activity.getDatabase()).maxZoom+1;

                Navigator.locateOnMap(source, centerLatitude, centerLongitude, toZoom, activity.getActivity(), activity.pager.getPosition());


                return;
            }

            return;
        }



        // locationExists is always true at this point, so the flag passed is 1.
        AppPreferences.setMapLatitude(latitude, locationExists ? 1 : 0, activity.getActivity().getApplicationContext());
        AppPreferences.setMapLongitude(longitude, locationExists ? 1 : 0, activity.getActivity().getApplicationContext());

        activity.getArguments().getInt("id_poi_key_of_br");

        activity.refreshPoiAt(activity.pager.getPosition(), med);
    }
}
