/*
 * Works out in the background whether the point of interest is closed today or tomorrow and sends
 * the result to the fragment as progress updates, each tagged by a leading code. It then publishes
 * the tour POIs for the POI's trip id and, unless the fragment is in dialog mode 151000, any
 * coupon POIs. onPreExecute and onPostExecute set and clear the fragment's loading flag around the
 * work. The background result is always FALSE; only the progress updates carry data.
 */
package com.velbevik.view.fragment.poidetail;

import com.aruba.guide.R;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.task.BaseAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

final class ClosedStatusTask extends BaseAsyncTask {
    final PoiDetailFragment4 fragment;
    /**
     * Passed unchanged to every updateClosedStatus call.
     */
    final int index;

    ClosedStatusTask(PoiDetailFragment4 fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    protected final Object doInBackground()
    {
        return loadClosedStatus();
    }

    private Boolean loadClosedStatus()
    {
        final String tag = this.getClass().getName();
        final Diagnostics d = new Diagnostics();

        try {

            // Every stage repeats these two checks, so work stops between database calls once the
            // fragment is destroyed or the task is cancelled.
            if (fragment.isDestroyed()) return Boolean.FALSE;
            if (isCancelled()) return Boolean.FALSE;

            Calendar cal = Calendar.getInstance();
            // Availability is checked for the current moment. Tomorrow is checked only when the
            // POI is open today, so at most one closed message is published.
            boolean isClosed = !fragment.poi.isAvailableOn(cal.getTime(), fragment.getDatabase());

            // 1119: closed status, 1117: trips, 121212: coupons
            if (isClosed) {
                if (fragment.isDestroyed()) return Boolean.FALSE;
                if (isCancelled()) return Boolean.FALSE;
                publishProgress(1119, Boolean.TRUE, AndroidUtils
                                .getColorCompat(fragment.getActivity().getApplicationContext(),
                                        R.color.closedTodayColor), fragment
                                .getString(R.string.___CLOSED_TODAY));
            } else {
                if (fragment.isDestroyed()) return Boolean.FALSE;
                if (isCancelled()) return Boolean.FALSE;
                // Adds one calendar day and keeps the time of day; for example, 14:00 on one date
                // becomes 14:00 on the next date.
                cal.add(Calendar.DATE, 1);
                boolean isClosedTomorrow = !fragment.poi.isAvailableOn(cal.getTime(), fragment.getDatabase());
                if (isClosedTomorrow) {
                    if (fragment.isDestroyed()) return Boolean.FALSE;
                    if (isCancelled()) return Boolean.FALSE;
                    publishProgress(1119, Boolean.TRUE, AndroidUtils
                                    .getColorCompat(fragment.getActivity().getApplicationContext(),
                                            R.color.closedTomorrowColor),
                            fragment.getString(R.string.___CLOSED_TOMORROW));
                } else {
                    if (fragment.isDestroyed()) return Boolean.FALSE;
                    if (isCancelled()) return Boolean.FALSE;
                    // Open on both days: publishes FALSE with a colour of -1 and null text.
                    publishProgress(1119, Boolean.FALSE, -1, null);
                }
            }

            if (fragment.isDestroyed()) return Boolean.FALSE;
            if (isCancelled()) return Boolean.FALSE;
            // Tour POIs are published whatever the closed status turned out to be.
            publishProgress(1117, PointOfInterest.loadTourPois(fragment.getDatabase
                    (), fragment.poi.mtripId));

            if (fragment.isDestroyed()) return Boolean.FALSE;
            if (isCancelled()) return Boolean.FALSE;

            if (151000 != fragment.poiDialogMode) {


                ArrayList<PointOfInterest> coupons = PointOfInterest.loadCouponPois(fragment.getDatabase()
                        , fragment.poi
                        .mtripId);
                if (fragment.isDestroyed()) return Boolean.FALSE;
                if (isCancelled()) return Boolean.FALSE;

                // Nothing is published for an empty coupon list. Otherwise the whole list is sent
                // along with the first entry's subject translation.
                if (!coupons.isEmpty()) {
                    String couponDescription = coupons.get(0).subjectTranslation;
                    publishProgress(121212, coupons, couponDescription);
                }
            }
        } catch (Exception ex) {
            // Exceptions are reported without rethrowing. Updates already published stand, and
            // onPostExecute still clears the loading flag.
            AndroidUtils.reportException(ex, false);
        }

        return Boolean.FALSE;
    }

    @Override
    protected final void onProgressUpdate(Object[] updates)
    {
        // Updates are dropped once the task is cancelled, matching the background checks.
        if (isCancelled()) return;
        PoiDetailFragment4.updateClosedStatus(fragment, updates, index);
    }

    @Override
    protected final void onPreExecute()
    {
        // Marks the fragment as loading; onPostExecute clears the flag again.
        fragment.loading = true;
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        fragment.loading = false;
    }
}
