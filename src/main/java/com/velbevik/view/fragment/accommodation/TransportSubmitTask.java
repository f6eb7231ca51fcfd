/*
 * Submits the transport form by reading TransportFormFragment's views directly. validate gates the
 * submission and onStart disables the main inputs. doInBackground builds a JSON request and either
 * creates an entry or updates the one stored under "KY_DATA". handleResult routes the outcome to
 * the host listeners and re-enables the inputs in its finally block. The fragment's views must
 * still be bound whenever any of these methods runs.
 */
package com.velbevik.view.fragment.accommodation;

import android.location.Address;
import android.support.design.widget.Snackbar;

import com.aruba.guide.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.Navigator;
import com.velbevik.api.TransportApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightFormListener;
import com.velbevik.view.travel.TravelNavigator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the form fragment; every view, argument and listener lookup goes through it.
 */
final class TransportSubmitTask implements WaitingButton.WaitingTask {
   final TransportFormFragment fragment;

    TransportSubmitTask(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object doInBackground() {
        return this.buildAndSendRequest();
    }

    @Override
    public boolean onResult(Object result) {
        return this.handleResult((ApiResponse)result);
    }

    @Override
    public boolean validate() {
        // A true value here means the departure text is empty. That case shows the fill-fields
        // message and returns false at the end of the method.
        boolean valid = AppUtils.isEmpty(this.fragment.departureAutoComplete.getText().toString());
        if (valid) {
            // A duration of 0 is Snackbar.LENGTH_LONG.
            Snackbar.make(this.fragment.coordinatorLayout, this.fragment.getString(R.string.Please_fill_every_fields), 0).show();
        } else {
            long startTime = this.fragment.dateFragment.getArrivalMillis();
            long endTime = this.fragment.dateFragment.getDepartureMillis();
            // A start time below 2 counts as unset. An end time counts only above 2, and the start
            // must not be after it. Example: start 10:00 and end 09:00 on the same day is
            // rejected.
            if(startTime < 2L) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date),
                        0).show();
                return false;
            }

            if(endTime > 2L && (new Date(startTime)).after(new Date(endTime))) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date),
                        0).show();
                return false;
            }

            // Checked last, so field errors are reported even while offline.
            if(!((BaseMtripActivity)fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        // Locks the date layouts and four inputs while the request runs; handleResult re-enables
        // the same five.
        this.fragment.dateFragment.setLayoutsEnabled(false);
        this.fragment.departureAddress.setEnabled(false);
        this.fragment.arrivalAddress.setEnabled(false);
        this.fragment.confirmationNumber.setEnabled(false);
        this.fragment.departureAutoComplete.setEnabled(false);
    }

    /**
     * Any Throwable, including a geocoder IOException, is reported and returns null, which
     * handleResult treats as a failure.
     */
    private ApiResponse<String> buildAndSendRequest() {
        try {
            JSONObject request = new JSONObject();
            request.put("active_for_every_traveler", false);
            request.put("transport_type", this.fragment.transportType);
            // The same text is sent as both "airline_company" and "departure_airport".
            String depArrText = AppUtils.toStringOrEmpty((Object) this.fragment.departureAutoComplete.getText());
            request.put("airline_company", depArrText);
            request.put("departure_airport", depArrText);
            request.put("comments", AppUtils.toStringOrEmpty((Object) this.fragment.note.getText()));
            // transport_craft is sent only for "Car", not for "Private car".
            if ("Car".equalsIgnoreCase(this.fragment.transportType)) {
                request.put("transport_craft", AppUtils.toStringOrEmpty((Object) this.fragment.carType.getText()));
            }

            // Read for every type. Train and Bus send it at the top level as transport_number;
            // other types send it inside travelers_details.
            String reservation = AppUtils.toStringOrEmpty((Object) this.fragment.confirmationNumber.getText());
            if ("Train".equalsIgnoreCase(this.fragment.transportType) || "Bus".equalsIgnoreCase(this.fragment.transportType)) {
                request.put("transport_number", reservation);
            }

            // False for non-car types, where the switch is null.
            boolean sameAsPickUp = this.fragment.sameAsPickUpSwitch != null && this.fragment.sameAsPickUpSwitch.isChecked();
            String depAddr;
            if (sameAsPickUp) {
                // With the switch on, the departure address is used for both ends.
                depAddr = AppUtils.toStringOrEmpty((Object) this.fragment.departureAddress.getText());
                request.put("arrival_address", depAddr);
                request.put("departure_address", depAddr);
            } else {
                request.put("arrival_address", AppUtils.toStringOrEmpty(this.fragment.arrivalAddress.getText().toString()));
                request.put("departure_address", AppUtils.toStringOrEmpty(this.fragment.departureAddress.getText().toString()));
            }

            List<Address> depAddredd;
            // Without a tag, no departure location or city is sent.
            LatLng departureLatLng = (LatLng)this.fragment.departureAutoComplete.getTag();
            if (departureLatLng != null) {
                JSONObject departureCountry = new JSONObject();
                departureCountry.put("latitude", departureLatLng.latitude);
                departureCountry.put("longitude", departureLatLng.longitude);
                request.put("departure_location", departureCountry);
                if (sameAsPickUp) {
                    request.put("arrival_location", departureCountry);
                    request.put("arrival_airport", depArrText);
                }

                // Asks the geocoder for at most one address, so only the first result is ever
                // used.
                depAddredd = this.fragment.geocoder.getFromLocation(departureLatLng.latitude, departureLatLng.longitude, 1);
                if (depAddredd != null && depAddredd.size() > 0) {
                    Address arrivalCountry = depAddredd.get(0);
                    String arrDateFormat = arrivalCountry.getLocality();
                    String arrivalDepDate = arrivalCountry.getAdminArea();
                    String simpleDateFormat = arrivalCountry.getPostalCode();
                    // The city falls back from locality to admin area to postal code. Example:
                    // empty locality and admin area "Ontario" sends "Ontario". With the switch on,
                    // the same city is also sent as the arrival city.
                    if (!AppUtils.isEmpty(arrDateFormat)) {
                        request.put("departure_city", arrDateFormat);
                        if (sameAsPickUp) {
                            request.put("arrival_city", arrDateFormat);
                        }
                    } else if (!AppUtils.isEmpty(arrivalDepDate)) {
                        request.put("departure_city", arrivalDepDate);
                        if (sameAsPickUp) {
                            request.put("arrival_city", arrivalDepDate);
                        }
                    } else if (!AppUtils.isEmpty(simpleDateFormat)) {
                        request.put("departure_city", simpleDateFormat);
                        if (sameAsPickUp) {
                            request.put("arrival_city", simpleDateFormat);
                        }
                    }
                }
            }

            depAddr = null;
            // Without the switch, the arrival name, location and city come from the arrival
            // autocomplete and its tag, using the same fallback.
            if (!sameAsPickUp) {
                depAddr = AppUtils.toStringOrEmpty((Object) this.fragment.arrivalAutoComplete.getText());
                request.put("arrival_airport", depAddr);
                LatLng json = (LatLng)this.fragment.arrivalAutoComplete.getTag();
                if (json != null) {
                    JSONObject arrDateFormat1 = new JSONObject();
                    arrDateFormat1.put("latitude", json.latitude);
                    arrDateFormat1.put("longitude", json.longitude);
                    request.put("arrival_location", arrDateFormat1);
                    depAddredd = this.fragment.geocoder.getFromLocation(json.latitude, json.longitude, 1);
                    if (depAddredd != null && depAddredd.size() > 0) {
                        Address arrivalDepDate1 = depAddredd.get(0);
                        String simpleDateFormat1 = arrivalDepDate1.getLocality();
                        String departureJsonArray = arrivalDepDate1.getAdminArea();
                        String departureJsonObject = arrivalDepDate1.getPostalCode();
                        if (!AppUtils.isEmpty(simpleDateFormat1)) {
                            request.put("arrival_city", simpleDateFormat1);
                        } else if (!AppUtils.isEmpty(departureJsonArray)) {
                            request.put("arrival_city", departureJsonArray);
                        } else if (!AppUtils.isEmpty(departureJsonObject)) {
                            request.put("arrival_city", departureJsonObject);
                        }
                    }
                }
            }

            // The quoted T and Z are literal characters in the output.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'");

            long departureDate;
            try {
                // The start time from getArrivalMillis becomes "departure_date", and below the end
                // time from getDepartureMillis becomes "arrival_date". Zero or negative values are
                // skipped, and each failure is reported without stopping the submit.
                departureDate = this.fragment.dateFragment.getArrivalMillis();
                if (departureDate > 0L) {
                    request.put("departure_date", dateFormat.format(Long.valueOf(departureDate)));
                }
            } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
            }

            try {
                departureDate = this.fragment.dateFragment.getDepartureMillis();
                if (departureDate > 0L) {
                    request.put("arrival_date", dateFormat.format(Long.valueOf(departureDate)));
                }
            } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
            }

            // travelers_details always holds exactly one object. Train and Bus put seat and class
            // in it; other types put reservation_reference in it when non-empty, and otherwise the
            // object stays empty.
            JSONArray arrDateFormat2 = new JSONArray();
            JSONObject arrivalDepDate2 = new JSONObject();
            if ("Train".equalsIgnoreCase(this.fragment.transportType) || "Bus".equalsIgnoreCase(this.fragment.transportType)) {
                String simpleDateFormat2 = AppUtils.toStringOrEmpty((Object) this.fragment.seatNumber.getText());
                arrivalDepDate2.put("seat_number", simpleDateFormat2);
                String jsonArray = AppUtils.toStringOrEmpty((Object) this.fragment.classNumber.getText());
                arrivalDepDate2.put("class", jsonArray);
            }

            if (!AppUtils.isEmpty(reservation)) {
                if (!"Train".equalsIgnoreCase(this.fragment.transportType) && !"Bus".equalsIgnoreCase(this.fragment.transportType)) {
                    arrivalDepDate2.put("reservation_reference", reservation);
                    arrDateFormat2.put(arrivalDepDate2);
                } else {
                    arrDateFormat2.put(arrivalDepDate2);
                }
            } else {
                arrDateFormat2.put(arrivalDepDate2);
            }

            request.put("travelers_details", arrDateFormat2);
            this.fragment.getDatabase();
            SettingsManager.getSingleton();
            // The stored entry JSON decides between create and update.
            String jsonStringObject = this.fragment.getArguments().getString("KY_DATA");
            ApiResponse response;
            // Empty KY_DATA creates an entry. Otherwise the entry is updated with its voyage_id
            // and id, and on success that voyage is re-imported and response.body is replaced by
            // the stored JSON for the id.
            if (AppUtils.isEmpty(jsonStringObject)) {
                response = TransportApi.createTransport(this.fragment.getActivity().getApplicationContext(), request);
            } else {
                JSONObject jsonObject = new JSONObject(jsonStringObject);
                response = TransportApi.updateTransport(this.fragment.getActivity().getApplicationContext(), request, jsonObject.optInt("voyage_id"), jsonObject.optInt("id"));
                if (response != null && response.isSuccessful()) {
                    VoyageImporter.syncVoyage(jsonObject.optInt("voyage_id"), (BaseMtripActivity)this.fragment.getActivity());
                    response.body = DestinationQueries.getVisitsById(this.fragment.getDatabase(), jsonObject.optInt("id"));
                }
            }

            // Runs after both create and update, whether they succeeded or not, before the
            // response is returned.
            VoyageImporter.syncVoyage(-1, (BaseMtripActivity)this.fragment.getActivity());
            return response;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, true);
            return null;
        }
    }

    /**
     * Returns false on every path. When the activity is finishing, it returns at once and leaves
     * the inputs disabled.
     */
    private boolean handleResult(ApiResponse<String> response) {
        boolean finishing = this.fragment.isActivityFinishing();
        if(finishing) {
            return false;
        } else {
            try {
                if(response != null && response.isSuccessful()) {
                    // With a positive "ID_POI_KEY", the host is told the trip was saved. If the
                    // body parses to JSON with a positive id, the transport view opens and the
                    // method returns before onFormFinished; finally still re-enables the inputs.
                    if(this.fragment.getArguments().getInt("ID_POI_KEY") > 0) {
                        if(this.fragment.getActivity() instanceof TransportFormFragment.TransportFormListener) {
                            ((TransportFormFragment.TransportFormListener)this.fragment.getActivity()).onTripSaved();
                        } else if(this.fragment.getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                            ((TransportFormFragment.TransportFormListener)this.fragment.getParentFragment()).onTripSaved();
                        }

                        String json = response.body;
                        if(!AppUtils.isEmpty(json)) {
                            JSONObject jsonObject = new JSONObject(json);
                            if(jsonObject.optInt("id") > 0) {
                                TravelNavigator.openTransportByType(this.fragment.getActivity().getSupportFragmentManager(), json, jsonObject.optString("transport_type"), jsonObject.optInt("id"));
                                return false;
                            }
                        }

                        if(this.fragment.getParentFragment() instanceof FlightFormListener) {
                            ((FlightFormListener)this.fragment.getParentFragment()).onFormFinished();
                        } else if(this.fragment.getActivity() instanceof FlightFormListener) {
                            ((FlightFormListener)this.fragment.getActivity()).onFormFinished();
                        }
                    } else {
                        // Otherwise the host gets onTripSaved and then onFormFinished, each routed
                        // as in the branch above.
                        if(this.fragment.getActivity() instanceof TransportFormFragment.TransportFormListener) {
                            ((TransportFormFragment.TransportFormListener)this.fragment.getActivity()).onTripSaved();
                        } else if(this.fragment.getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                            ((TransportFormFragment.TransportFormListener)this.fragment.getParentFragment()).onTripSaved();
                        }

                        if(this.fragment.getParentFragment() instanceof FlightFormListener) {
                            ((FlightFormListener)this.fragment.getParentFragment()).onFormFinished();
                        } else if(this.fragment.getActivity() instanceof FlightFormListener) {
                            ((FlightFormListener)this.fragment.getActivity()).onFormFinished();
                        }
                    }
                } else {
                    // A null response, from a thrown request, or an unsuccessful one opens the
                    // message screen with the server-error text.
                    Navigator.openWriteMessage((BaseMtripActivity)this.fragment.getActivity(), this.fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, new Object[]{"developer@app.example"}));
                }
            } catch (Exception ex) {
                // For example, a body that is not valid JSON lands here, shows the same message
                // and is reported.
                Navigator.openWriteMessage((BaseMtripActivity)this.fragment.getActivity(), this.fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, new Object[]{"developer@app.example"}));
                AndroidUtils.reportException(ex, finishing);
            } finally {
                // Each view is null-checked because onDestroy can clear these fields before the
                // result arrives.
                if(this.fragment.dateFragment != null) {
                    this.fragment.dateFragment.setLayoutsEnabled(true);
                }

                if(this.fragment.confirmationNumber != null) {
                    this.fragment.confirmationNumber.setEnabled(true);
                }

                if(this.fragment.departureAddress != null) {
                    this.fragment.departureAddress.setEnabled(true);
                }

                if(this.fragment.arrivalAddress != null) {
                    this.fragment.arrivalAddress.setEnabled(true);
                }

                if(this.fragment.departureAutoComplete != null) {
                    this.fragment.departureAutoComplete.setEnabled(true);
                }

            }

            return false;
        }
    }
  }
