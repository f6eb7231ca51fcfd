/*
 * Builds a parking link off the UI thread from its template. The template is filled with the
 * departure airport, departure date and time, a return date and time, the selected currency and
 * the trip identifier. The result is shown in a web dialog of the owner. The owner's
 * openParkingLink starts it with the date and the three-hours-earlier time that
 * AirportServicesTask computes.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.model.Currency2;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.web.BaseWebViewDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class FlightLinkTask extends AsyncTask<Void, Void, String> {
    final TransportFlightDialog owner;
    final AncillaryModel link;
    final String departureIata;
    final String departureDate;
    final String departureTime;
    final Context context;

    FlightLinkTask(final TransportFlightDialog owner, Context context, AncillaryModel link, String departureIata, String departureDate, String departureTime) {
        this.owner = owner;
        this.context = context;
        this.link = link;
        this.departureIata = departureIata;
        this.departureDate = departureDate;
        this.departureTime = departureTime;
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        return load();
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);
        if (!AppUtils.isBlank(url)) {
            BaseWebViewDialog.openUrlDialog(
                    owner.getChildFragmentManager(),
                    -1,
                    url,
                    true,
                    true);
        }
    }

    private String load() {
        try {
            TripDao fd = TripDao.getInstance(context);
            // A blank date or time empties its token. A null departure code makes replace throw,
            // and the catch then returns the raw template.
            String url = link.url.replace("---a_d_iata---", departureIata)
                    .replace("---f_d_date---", !AppUtils.isBlank(departureDate) ? departureDate : "")
                    .replace("---f_d_time---", !AppUtils.isBlank(departureTime) ? departureTime : "");
            // The return slot uses the arrival time stored in the trip data. A value below 1 is
            // treated as none, and the moment seven days from now is used instead, for example the
            // 3rd at 14:05 gives the 10th at 14:05.
            long planeReturnTime = DestinationQueries.findPlaneArrivalTime(fd);
            if (planeReturnTime < 1) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, 7);
                planeReturnTime = c.getTimeInMillis();
            }
            // Both formatters use the device's default time zone and locale, because neither is
            // set explicitly.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(planeReturnTime);
            String time = new SimpleDateFormat("HH:mm").format(planeReturnTime);
            url = url.replace("---f_r_date---", date)
                    .replace("---f_r_time---", time);

            Currency2 currency = Currency2.getSelected(fd);
            String currId = currency != null ? currency.name : "";

            url = TripUtils.buildUrlPlaceholders(context, url, currId, VoyageQueries.getMainIdentifier(fd));
            return url;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            // On any failure the unfilled template is returned so a page still opens. Only a null
            // link gives null.
            return link != null ? link.url : null;
        }
    }
}
