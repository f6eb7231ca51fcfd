/*
 * Save action for the accommodation form, implemented as a WaitingButton task over
 * AccommodationFormFragment's fields. validate checks the name, the date pair and connectivity.
 * onStart disables the inputs. doInBackground builds the JSON body, geocodes a city and creates or
 * updates the accommodation through AccommodationApi, then resyncs the voyage. onResult notifies
 * the host and re-enables the inputs; a positive "ID_POI_KEY" argument selects update over create.
 */
package com.velbevik.view.fragment.accommodation;

import android.app.Activity;
import android.content.Context;
import android.location.Address;

import com.aruba.guide.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.Navigator;
import com.velbevik.api.AccommodationApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightFormListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaveAccommodationTask implements WaitingButton.WaitingTask {

    /**
     * The form whose views every method reads directly; onStart and validate dereference them
     * without null checks.
     */
    final AccommodationFormFragment fragment;


    SaveAccommodationTask(final AccommodationFormFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The value comes from doInBackground and is either an ApiResponse or null.
     */
    @Override
    public boolean onResult(final Object res) {
        //noinspection unchecked
        return handleSaveResult((ApiResponse<String>) res);
    }

    @Override
    public Object doInBackground() {
        return saveAccommodation();
    }

    /**
     * Locks every input so the values read in doInBackground cannot change during the save;
     * handleSaveResult unlocks them again.
     */
    @Override
    public void onStart() {
        final AccommodationFormFragment fragment = this.fragment;
        fragment.dateFragment.setLayoutsEnabled(false);
        fragment.addressField.setEnabled(false);
        fragment.phoneField.setEnabled(false);
        fragment.reservationField.setEnabled(false);
        fragment.roomTypeField.setEnabled(false);
        fragment.commentField.setEnabled(false);
        fragment.departureAutoComplete.setEnabled(false);
    }

    /**
     * Blocks saving and returns false on a blank name, with an inline error. It also blocks on a
     * missing or badly ordered date pair, opening a message, and on a failed connectivity check.
     */
    @Override
    public boolean validate() {
        final AccommodationFormFragment fragment = this.fragment;
        fragment.clearFocusAndHideKeyboard();
        final String departureCity = fragment.departureAutoComplete.getText().toString();
        final boolean cityEmpty = AppUtils.isBlank(departureCity);
        if (cityEmpty) {
            fragment.departureAutoComplete.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        final long depDate = fragment.dateFragment.getArrivalMillis();
        final long arrDate = fragment.dateFragment.getDepartureMillis();
        // depDate holds the arrival time and arrDate the departure time. An arrival below 2 ms
        // blocks saving, and returning cityEmpty gives false because the name is known to be
        // non-blank here.
        if (depDate < 2) {
            final Activity activity = fragment.getActivity();
            final BaseMtripActivity mtripActivity = (BaseMtripActivity) activity;
            Navigator.openWriteMessage(mtripActivity, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date));
            return cityEmpty;
        } else if (arrDate > 2 && (new Date(depDate).after(new Date(arrDate))
                || AppUtils.startOfDayMillis(depDate) == AppUtils.startOfDayMillis(arrDate))) {
            // Reached when a departure is set (above 2 ms) but does not fall on a later calendar
            // day than the arrival. For example, 10:00 and 18:00 on the same day share a start of
            // day and end up here.
            final Activity activity = fragment.getActivity();
            final BaseMtripActivity mtripActivity = (BaseMtripActivity) activity;
            Navigator.openWriteMessage(mtripActivity, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date));
            return cityEmpty;
        }

        //Check connexion here
        final Activity activity = fragment.getActivity();
        final BaseMtripActivity mtripActivity = (BaseMtripActivity) activity;
        // The result of ensureConnected becomes the result of validation.
        return mtripActivity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
    }


    /**
     * Returns the API response, or null when any Throwable is caught or when an edit finds no
     * mapped accommodation id; handleSaveResult treats null as failure.
     */
    private ApiResponse<String> saveAccommodation() {
        final AccommodationFormFragment fragment = this.fragment;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", fragment.departureAutoComplete.getText().toString());
            jsonObject.put("address", fragment.addressField.getText().toString());
            jsonObject.put("active_for_every_traveler", false);
            // Formats in the device's default time zone, so only the calendar day of each
            // millisecond value is sent.
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            jsonObject.put("from_date", df.format(fragment.dateFragment.getArrivalMillis()));
            jsonObject.put("to_date", df.format(fragment.dateFragment.getDepartureMillis()));
            jsonObject.put("phone", fragment.phoneField.getText().toString());
            // The tag from the place callback or from the loaded POI supplies the location.
            // Without a tag, neither location nor city is sent.
            final LatLng tag = (LatLng) fragment.departureAutoComplete.getTag();
            if (tag != null) {
                final JSONObject location = new JSONObject();
                location.put("latitude", tag.latitude);
                location.put("longitude", tag.longitude);
                jsonObject.put("location", location);
                // Address found using the Geocoder.
                List<Address> addresses = fragment.geocoder.getFromLocation(tag.latitude, tag.longitude, 1);
                // City falls back from locality to admin area to postal code. If all three are
                // blank, no city key is written.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String adminArea = address.getAdminArea();
                    String postalCode = address.getPostalCode();
                    if (!AppUtils.isBlank(locality)) {
                        jsonObject.put("city", locality);
                    } else if (!AppUtils.isBlank(adminArea)) {
                        jsonObject.put("city", adminArea);
                    } else if (!AppUtils.isBlank(postalCode)) {
                        jsonObject.put("city", postalCode);
                    }
                }
            }
            final String reservationCode = fragment.reservationField.getText().toString();
            // Booking number, room type and info are sent both at the top level and inside
            // travelers_details.
            jsonObject.put("booking_number", reservationCode);
            final String roomType = fragment.roomTypeField.getText().toString();
            jsonObject.put("type_of_room", roomType);
            final String comment = fragment.commentField.getText().toString();
            jsonObject.put("info", comment);

            // travelers_details always holds exactly one object: the booking details when any of
            // the three values is non-blank, otherwise an empty object.
            final JSONArray travelers_details = new JSONArray();
            if (!AppUtils.isBlank(reservationCode) || !AppUtils.isBlank(roomType) || !AppUtils.isBlank(comment)) {
                final JSONObject travelerObj = new JSONObject();
                travelerObj.put("booking_number", reservationCode);
                travelerObj.put("type_of_room", roomType);
                travelerObj.put("info", comment);
                travelers_details.put(travelerObj);
            } else {
                travelers_details.put(new JSONObject());
            }
            jsonObject.put("travelers_details", travelers_details);

            fragment.getDatabase();
            SettingsManager.isDevBuild();
            final int poiId = fragment.getArguments().getInt("ID_POI_KEY");
            final Activity activity = fragment.getActivity();
            final Context appCtx = activity.getApplicationContext();

            ApiResponse<String> response = null;
            // A positive POI id means an edit. The accommodation id comes from the same
            // preferences JSON map the delete path uses, keyed by the POI's share id. With a blank
            // map or an id of 0, no request is sent and response stays null.
            if (poiId > 0) {
                final BaseMtripActivity act = (BaseMtripActivity) activity;
                final AppPreferences preferencesSettings = act.getPreferences();
                AppSettings.getInstance(appCtx);
                final String key = "HACK_ACCO_ID_RELATION_POI_" + AppSettings.getAppNameLower() + '_' + AppSettings.getLegacyCategoryId(appCtx);
                final String accoIdsRelation = preferencesSettings.getString(key);
                if (!AppUtils.isBlank(accoIdsRelation)) {
                    final JSONObject relationsJson = new JSONObject(accoIdsRelation);
                    final int idShareByPk = fragment.getDatabase().getIdShareByPk(poiId, "zpoi");
                    final int accoId = relationsJson.optInt(String.valueOf(idShareByPk), 0);
                    if (accoId > 0) {
                        response = AccommodationApi.updateAccommodation(appCtx, jsonObject, accoId);
                    }
                }
            } else {
                response = AccommodationApi.createAccommodation(appCtx, jsonObject);
            }
            // Resyncs the voyage even when no request was sent.
            VoyageImporter.syncVoyage(-1, (BaseMtripActivity) fragment.getActivity());
            return response;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, true);
            return null;
        }
    }

    /**
     * Always returns false. On success, an edit reports RESULT_OK and a new entry calls
     * onAccommodationSaved, and then onFormSaved goes to a FlightFormListener host. A null or
     * unsuccessful response opens the server-connection message.
     */
    private boolean handleSaveResult(final ApiResponse<String> res) {
        final AccommodationFormFragment fragment = this.fragment;
        final boolean activityFinishing = fragment.isActivityFinishing();
        // This return comes before the try, so the finally block does not run and the inputs stay
        // disabled.
        if (activityFinishing) {
            return false;
        }
        try {
            if (res != null && res.isSuccessful()) {
                if (fragment.getArguments().getInt("ID_POI_KEY") > 0) {
                    if (fragment.getParentFragment() instanceof ParentCallbacks) {
                        ((ParentCallbacks) fragment.getParentFragment()).setResult(Activity.RESULT_OK);
                    } else if (fragment.getActivity() instanceof ParentCallbacks) {
                        ((ParentCallbacks) fragment.getActivity()).setResult(Activity.RESULT_OK);
                    }
                } else {

                    if (fragment.getParentFragment() instanceof ParentCallbacks) {
                        ((ParentCallbacks) fragment.getParentFragment()).onAccommodationSaved();
                    } else if (fragment.getActivity() instanceof ParentCallbacks) {
                        ((ParentCallbacks) fragment.getActivity()).onAccommodationSaved();
                    }
                }

                if (fragment.getParentFragment() instanceof FlightFormListener) {
                    ((FlightFormListener) fragment.getParentFragment()).onFormSaved();
                } else if (fragment.getActivity() instanceof FlightFormListener) {
                    ((FlightFormListener) fragment.getActivity()).onFormSaved();
                }
            } else {
                final Activity activity = fragment.getActivity();
                final BaseMtripActivity mtripActivity = (BaseMtripActivity) activity;
                final String msg = fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example");
                Navigator.openWriteMessage(mtripActivity, msg);
            }
        } catch (Exception e) {
            final Activity activity = fragment.getActivity();
            final String infoMessage = fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example");
            Navigator.openWriteMessage((BaseMtripActivity) activity, infoMessage);
            AndroidUtils.reportException(e, false);
        } finally {
            // Checked for null because the fragment's onDestroy clears these fields, which can
            // happen while the request is running.
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setLayoutsEnabled(true);
            }
            if (fragment.reservationField != null) {
                fragment.reservationField.setEnabled(true);
            }
            if (fragment.addressField != null) {
                fragment.addressField.setEnabled(true);
            }
            if (fragment.phoneField != null) {
                fragment.phoneField.setEnabled(true);
            }
            if (fragment.reservationField != null) {
                fragment.reservationField.setEnabled(true);
            }
            if (fragment.roomTypeField != null) {
                fragment.roomTypeField.setEnabled(true);
            }
            if (fragment.commentField != null) {
                fragment.commentField.setEnabled(true);
            }
            if (fragment.departureAutoComplete != null) {
                fragment.departureAutoComplete.setEnabled(true);
            }
        }

        return false;
    }
}
