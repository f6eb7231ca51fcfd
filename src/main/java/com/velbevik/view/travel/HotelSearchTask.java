/*
 * Looks up the booking URL of an ancillary service for a trip in the background and shows it in a
 * URL dialog. TravelNavigator.onTripItemClicked creates it when the hotel booking button is
 * tapped.
 */
package com.velbevik.view.travel;

import android.os.AsyncTask;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class HotelSearchTask extends AsyncTask {

    final String ancillaryType;
    final BaseMtripActivity activity;
    final int tripId;
    final long checkInMillis;
    final long checkOutMillis;
    final int tripDays;

    HotelSearchTask(String ancillaryType, BaseMtripActivity activity, int tripId, long checkInMillis, long checkOutMillis, int tripDays) {
        super();
        this.ancillaryType = ancillaryType;
        this.activity = activity;
        this.tripId = tripId;
        this.checkInMillis = checkInMillis;
        this.checkOutMillis = checkOutMillis;
        this.tripDays = tripDays;
    }

    @Override
    protected final Object doInBackground(Object[] b) {
        return loadUrl();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String url = (String) result;
        super.onPostExecute(url);
        // A blank URL, including the empty string returned after a failure, shows nothing.
        if (!AppUtils.isBlank(url)) {
            boolean newXl = true;
            // Unlike TravelNavigator.showTemplatePage, which passes false, this opens the dialog
            // with its last flag set to true.
            Navigator.showUrlDialog(activity.getSupportFragmentManager(), null, url, newXl);
        }

    }

    private String loadUrl() {
        try {
            String ancillaryUrl = AncillaryInfo.getAncillaryUrl(ancillaryType, TripDao.getInstance(activity.getApplicationContext()), tripId);
            return ancillaryUrl;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return "";
        }
    }

}
