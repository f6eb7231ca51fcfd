/*
 * Adds the point of interest to the main trip in the background, using the fragment, day and
 * period held by the AddPoiTask that started it. On the UI thread it then shows a notice, passes
 * an event to the fragment and refreshes a Refreshable parent. The background step returns TRUE
 * only when a visit was added or the visit check succeeded. Exceptions are reported and give
 * FALSE.
 */
package com.velbevik.view.fragment.poidetail;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.ItemStore;

final class AddPoiToTripTask extends AsyncTask {
    final AddPoiTask task;

    AddPoiToTripTask(AddPoiTask task)
    {
        this.task = task;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return addToTrip();
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        boolean added = (Boolean) o;
        // There is no notice, event or refresh when the fragment is destroyed or nothing was
        // added.
        if (!task.fragment.isDestroyed() && added) {
            TripUtils.showNoticeResource(task.fragment.getActivity(), R.string.Added_to_your_itinerary);
            task.fragment.handleDelayedEvent(4223, "", null);

            // Only parent fragments that implement Refreshable are refreshed; other parents are
            // left as they are.
            if (task.fragment.getParentFragment() instanceof Refreshable) {
                ((Refreshable) task.fragment.getParentFragment()).refresh();
            }
        }
    }

    private Boolean addToTrip()
    {
        try {
            TripDao db = task.fragment.getDatabase();
            Trip trip = Trip.loadMainTrip(db);

            int selectedPoiId = task.fragment.poi.poiId;
            int mainTripPoiId = Trip.findCurrentPoiId(db);

            // A visit is appended only when the selected POI differs from the trip's current POI
            // and the period is not an accommodation period type. Otherwise the existing visits
            // are checked instead.
            boolean todo = selectedPoiId != mainTripPoiId && !PeriodTypeQueries.isAccommodationPeriodType(db, task.period);

            if (todo) {

                // The activity is passed as the ItemStore only when it implements that interface;
                // otherwise null is passed.
                boolean added = TripVisit.addVisitAfterLast(selectedPoiId, task.day, task.period, trip.dbId, task
                        .fragment.getActivity() instanceof ItemStore ? (ItemStore) task.fragment.getActivity() : null,
                        db);

                // On success the in-memory usedInTrip flag is set, so a later AddPoiTask check
                // goes on to query the database. The Trip cache is also cleared.
                if (added) {
                    task.fragment.poi.usedInTrip = true;
                    Trip.clearCache();
                    return Boolean.TRUE;
                }
                AndroidUtils.noOp();

            } else {

                // This branch only sets usedInTrip and returns TRUE when the check succeeds; it
                // adds no visit here.
                boolean todayTripVisitAdded = PointOfInterest.checkAllVisitsWithView(selectedPoiId, null, db);
                if (todayTripVisitAdded) {

                    task.fragment.poi.usedInTrip = true;

                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            // Errors are reported without rethrowing, and execution falls through to the FALSE
            // result.
            AndroidUtils.reportException(e, false);
        }

        return Boolean.FALSE;
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
    }
}
