/*
 * Checks in the background whether the fragment's point of interest is already planned in the main
 * trip for this task's day and period. On the UI thread it then shows a message if it is, or
 * starts an AddPoiToTripTask, which reads the fragment, day and period back from this task.
 */
package com.velbevik.view.fragment.poidetail;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;

final class AddPoiTask extends AsyncTask {
    final PoiDetailFragment4 fragment;
    final int day;
    final int period;

    AddPoiTask(PoiDetailFragment4 fragment, int day, int period)
    {
        this.fragment = fragment;
        this.day = day;
        this.period = period;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return isAlreadyInTrip();
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        Boolean alreadyInTrip = (Boolean) o;
        super.onPostExecute(alreadyInTrip);
        // UI work is skipped once the fragment is destroyed, because the check can finish after
        // the fragment is gone.
        if (fragment.isDestroyed()) return;

        if (alreadyInTrip) {

            Navigator.showOkMessageDialog(fragment.getActivity(), fragment.getString(R.string
                    .This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period));

        } else {
            new AddPoiToTripTask(this).execute(new Void[0]);
        }
    }

    /**
     * Returns true only when the POI's usedInTrip flag is set and a visit exists for this POI,
     * day, period and main trip id. A false flag skips the database query. Any exception yields
     * false, so the add is attempted anyway.
     */
    private Boolean isAlreadyInTrip()
    {
        try {
            boolean result = fragment.poi.usedInTrip;
            if (result && TripVisit.hasVisit(fragment.getDatabase(), fragment.poi.poiId, day, period, Trip
                    .loadMainTrip(fragment.getDatabase()).dbId)) {
                result = true;
            } else {
                result = false;
            }

            return result;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
}
