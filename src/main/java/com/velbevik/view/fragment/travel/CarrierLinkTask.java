/*
 * Builds a partner URL off the UI thread by filling placeholders in the link template with flight
 * values. It then opens the URL in a web dialog on the owner's child fragment manager. The owner's
 * openPartnerLink creates the task, putting the reservation reference into routeName and the
 * airline ICAO code into airlineCode.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.model.Currency2;
import com.velbevik.model.VoyageQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.web.BaseWebViewDialog;

final class CarrierLinkTask extends AsyncTask<Void, Void, String> {

    final TransportFlightDialog owner;
    final AncillaryModel link;
    final String airlineCode;
    final String flightNumber;
    final String departureDate;
    final String routeName;
    final String departureIata;
    final Context context;

    CarrierLinkTask(final TransportFlightDialog owner, Context context, AncillaryModel link, String routeName, String departureAirport, String airlineCode, String flightNumber, String departureDate) {
        this.owner = owner;
        this.context = context;
        this.link = link;
        this.routeName = routeName;
        this.departureIata = departureAirport;
        this.airlineCode = airlineCode;
        this.flightNumber = flightNumber;
        this.departureDate = departureDate;
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        return load();
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);
        // A blank or null URL opens nothing.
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
            // String.replace swaps every occurrence of each ---name--- token. A blank flight
            // number or date becomes empty text, so the token is removed rather than left in the
            // URL. A null departure code or airline code makes replace throw, and the catch then
            // returns the unfilled template.
            String url = link.url
                    .replace("---rn---", AppUtils.emptyIfNull(routeName))
                    .replace("---dep_air_iata---", departureIata)
                    .replace("---airline---", airlineCode)
                    .replace("---flight_num---", !AppUtils.isBlank(flightNumber) ? flightNumber : "")
                    .replace("---dep_date---", !AppUtils.isBlank(departureDate) ? departureDate : "");

            Currency2 currency = Currency2.getSelected(fd);
            // With no selected currency, the currency id is empty text.
            String currId = currency != null ? currency.name : "";

            // The partly filled URL is passed to TripUtils with the currency id and the main trip
            // identifier, and the result is the URL that gets opened.
            url = TripUtils.buildUrlPlaceholders(context, url, currId, VoyageQueries.getMainIdentifier(fd));
            return url;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            // On any failure the raw template, placeholders included, is returned so a page still
            // opens. Only a null link gives null.
            return link != null ? link.url : null;
        }
    }
}
