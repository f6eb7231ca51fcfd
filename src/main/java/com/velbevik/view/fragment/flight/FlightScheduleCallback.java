/*
 * Looks up a departing flight's schedule for the airline, flight number and date entered in a
 * FlightSearchFragment, and turns the answer into the next screen. validate runs first and needs
 * an airline code plus a connection. onStart locks both input fields, and doInBackground builds
 * and sends the schedule request as an ApiResponse. onResult hands that same ApiResponse to
 * processResponse, which picks a dialog or message by status code and flight count.
 * processResponse always unlocks the fields again in its finally block, and all reads of form
 * state go through the fragment's package-private views and getters.
 */
package com.velbevik.view.fragment.flight;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.Downloader;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

final class FlightScheduleCallback implements WaitingButton.WaitingTask {


    /**
     * Shared with the fragment: its edit texts, date tag and getters are read here and its fields
     * are toggled.
     */
    final FlightSearchFragment fragment;

    FlightScheduleCallback(FlightSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The cast holds because doInBackground returns the ApiResponse built by requestSchedule; the
     * result is always false.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean onResult(Object result) {
        return processResponse((ApiResponse<JSONObject>) result);
    }

    @Override
    public Object doInBackground() {
        //Call REST API.
        return requestSchedule();
    }

    @Override
    public void onStart() {

        // Both fields stay disabled until the finally block of processResponse turns them back on.
        fragment.airlineEditText.setEnabled(false);
        fragment.flightNumberEditText.setEnabled(false);

    }

    @Override
    public boolean validate() {
        //Validate completion + online state.
        if (AppUtils.isBlank(fragment.getIataCode()) && AppUtils.isBlank(fragment.getIcaoCode())) {
            fragment.airlineEditText.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }

        if (!((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return false;
        }

        return true;
    }


    /**
     * Fills an ApiResponse instead of throwing. The code is 200 with the parsed body, or the
     * error's httpStatusCode with the error object as body, or -500 when building, downloading or
     * parsing fails.
     */
    private ApiResponse<JSONObject> requestSchedule() {
        ApiResponse<JSONObject> apiResponse = new ApiResponse<>();

        try {

            Calendar date = Calendar.getInstance();
            // The dateText tag holds the chosen day as Long milliseconds, set by the fragment when
            // dates load or a date is picked.
            date.setTimeInMillis((Long) fragment.dateText.getTag());

            String iataCode = fragment.getIataCode();
            // IATA is preferred, and the ICAO code is used only when no IATA code is tagged. The
            // two URLs differ only in the code and the codeType value.
            boolean isUsingIcao = AppUtils.isBlank(iataCode);
            String url;
            if (isUsingIcao) {

                url = ("https://api.flightstats.com/flex/schedules/rest/v1/json/flight/"
                        + fragment.getIcaoCode() + "/"
                        + fragment.getFlightNumber() + "/"
                        + "departing" + "/"
                        + date.get(Calendar.YEAR) + "/"
                        + (date.get(Calendar.MONTH) + 1) + "/"
                        + date.get(Calendar.DATE)
                        + "?appId=" + fragment.getString(R.string.af_api)
                        + "&appKey=" + fragment.getString(R.string.af_appKey)
                        + "&utc=false&" + "codeType=icao"
                        + "&extendedOptions=" + "languageCode:" + ((BaseMtripActivity) fragment.getActivity()).getPreferences().locale.getLanguage() + ",useInlinedReferences");
            } else {
                url = ("https://api.flightstats.com/flex/schedules/rest/v1/json/flight/"
                        + iataCode + "/"
                        + fragment.getFlightNumber() + "/"
                        + "departing" + "/"
                        + date.get(Calendar.YEAR) + "/"
                        + (date.get(Calendar.MONTH) + 1) + "/"
                        + date.get(Calendar.DATE)
                        + "?appId=" + fragment.getString(R.string.af_api)
                        + "&appKey=" + fragment.getString(R.string.af_appKey)
                        + "&utc=false&" + "codeType=iata"
                        + "&extendedOptions=" + "languageCode:" + ((BaseMtripActivity) fragment.getActivity()).getPreferences().locale.getLanguage() + ",useInlinedReferences");

            }


            // The body is read as text and parsed into a JSONObject; a network or parse failure
            // jumps to the catch with code -500.
            JSONObject json = new JSONObject(Downloader.downloadText(url, fragment.getActivity().getApplicationContext()));

            if (json.has("error")) {
                JSONObject error = json.optJSONObject("error");
                apiResponse.body = error;
                // optInt gives 0 when httpStatusCode is absent, and that code falls through to the
                // generic connection message.
                apiResponse.code = error.optInt("httpStatusCode");
            } else {
                apiResponse.body = json;
                apiResponse.code = 200;
            }

        } catch (Exception e) {
            // -500 matches neither 200 nor 400, so processResponse shows the generic connection
            // message.
            apiResponse.code = -500;
            AndroidUtils.reportException(e, true);
        }


        return apiResponse;
    }


    private boolean processResponse(ApiResponse<JSONObject> apiResponse) {
        // Does nothing once the activity is finishing, though the finally block still re-enables
        // the fields.
        if (fragment.isActivityFinishing()) {
            return false;
        }
        try {
            if (apiResponse.code == 200 && apiResponse.body != null) {
                JSONArray scheduledFlights = apiResponse.body.optJSONArray("scheduledFlights");
                // A 200 body without a scheduledFlights array makes length() throw, and the catch
                // then shows the generic message.
                int scheduledFlightsCount = scheduledFlights.length();
                // For example, 3 flights open the picker with the whole body, 1 flight goes
                // straight to onScheduleSelected, and 0 shows the not-found message.
                if (scheduledFlightsCount > 1) {
                    FlightPickerDialog.newInstance(apiResponse.body.toString())
                            .show(fragment.getChildFragmentManager(), FlightPickerDialog.class.toString());

                } else if (scheduledFlightsCount == 1) {
                    fragment.onScheduleSelected(scheduledFlights.optJSONObject(0).toString());

                } else {
                    ((BaseMtripActivity) fragment.getActivity()).showMessagePair(R.string.Please_verify_your_flight_number_and_airline_information, R.string.Cannot_find_flight);
                }

            } else if (apiResponse.code == 400 && apiResponse.body != null && !AppUtils.isBlank(apiResponse.body.toString())) {
                // On 400 the body is the API's error object, and its errorMessage is shown to the
                // user.
                Navigator.openWriteMessage((BaseMtripActivity) fragment.getActivity(), apiResponse.body.optString("errorMessage"));
            } else {
                Navigator.openWriteMessage((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@company.example"));
            }
        } catch (Exception e) {
            Navigator.openWriteMessage((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@company.example"));
            AndroidUtils.reportException(e, false);
        } finally {

            // Null checks cover the case where the fragment's view was destroyed while the request
            // ran.
            if (fragment.airlineEditText != null) {
                fragment.airlineEditText.setEnabled(true);
            }
            if (fragment.flightNumberEditText != null) {
                fragment.flightNumberEditText.setEnabled(true);
            }
        }
        // Every path returns false, whatever the outcome.
        return false;
    }
}
