/*
 * Sends one first-time guide analytics event that labels where the user is relative to the saved
 * trip. The last known location is tested against the selected area's bounding box, and the trip's
 * dates against the current time. The label, together with the selected guide's name, goes to
 * sendAnalyticsEvent. An exception before the send is reported, and no event is sent.
 */
package com.velbevik.view;

import android.location.Location;
import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;

import java.util.Calendar;
import java.util.Date;

final class LoadSavedTripTask extends AsyncTask<Void, Void, Void> {
    final GuideContainerSplashScreenActivity activity;

    LoadSavedTripTask(final GuideContainerSplashScreenActivity _this) {
        super();
        this.activity = _this;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        return trackArrivalState();
    }

    private Void trackArrivalState() {
        try {
            final Location location = LocationProvider.getInstance().getLastLocation();
            // Stays false when there is no location or no stored area, so such users fail the
            // inside-area test.
            boolean contains = false;
            if (location != null) {
                final BoundingBox bb = BoundingBox.loadSelectedArea(TripDao.getInstance(activity.getApplicationContext()));
                if (bb != null) {
                    contains = bb.containsLocation(location);
                }
            }
            final Trip voyage = Trip.loadTrip(TripDao.getInstance(activity.getApplicationContext()), false, false);
            final boolean hasDates = voyage.hasDates();
            String place = "At_Destination";
            // Examples: no location and no dates gives Undefined. Dates with now not after the
            // start take the dated branch and get After_Trip. A trip already started, or an
            // undated one with a location, gives Before_Trip outside the area and At_Destination
            // inside it.
            if (location == null && !hasDates) {
                place = "Undefined";
            } else {
                final Date now = Calendar.getInstance().getTime();
                if (hasDates && !now.after(new Date(voyage.getStartMillis()))) {
                    if (!now.after(new Date(voyage.getStartMillis())) || !now.before(new Date(voyage.getEndMillis()))) {
                        place = "After_Trip";
                    }
                } else if (!contains) {
                    place = "Before_Trip";
                }
            }
            activity.sendAnalyticsEvent("Guide-first-time",
                    place,
                    GuideQueries.getSelectedName(false, TripDao.getInstance(activity.getApplicationContext())), true, false);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }


}
