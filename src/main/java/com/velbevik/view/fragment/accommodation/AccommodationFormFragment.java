/*
 * Form fragment for creating or editing an accommodation. The name field autocompletes from the
 * Google Places Geo Data API, and picking a suggestion fetches place details that fill the address
 * and phone fields and store the coordinates as the name field's tag. When the arguments carry a
 * positive "ID_POI_KEY", a background task loads that point of interest and its dates into the
 * form and shows the delete button; otherwise the main voyage's dates are preselected. Changes to
 * the name, tag or dates run updateValidity, which reports to a parent fragment or activity
 * implementing FlightFormListener. SaveAccommodationTask reads the package-private fields
 * directly.
 */
package com.velbevik.view.fragment.accommodation;

import android.app.Activity;
import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.aruba.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.Navigator;
import com.velbevik.api.AccommodationApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.TripVisit;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.flight.FlightFormListener;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also serves as the Places client's connection-failure listener and as the date selector
 * listener, so each date pick re-runs validation.
 */
@SuppressWarnings("ConstantConditions")
public class AccommodationFormFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, GoogleApiClient.OnConnectionFailedListener, DateSelector.CurrencySelectionListener {

    /**
     * Suggestion source for departureAutoComplete, created in onActivityCreated.
     * placeClickListener reads it to map a clicked row to its prediction.
     */
    private PlaceAdapter placeAdapter;
    private View coordinatorLayout;
    private View additionalInfoLayout;
    /**
     * Hidden when the view is created and shown only once an existing point of interest has been
     * loaded, so deletion is offered only when editing.
     */
    private WaitingButton deleteButton;

    /**
     * Places client managed by the host activity's lifecycle; built in onActivityCreated and
     * detached in onDestroy.
     */
    protected GoogleApiClient apiClient;
    /**
     * Place name input. Its tag holds the LatLng of the chosen place, or null when none is chosen,
     * and a non-null tag is required for the form to be valid.
     */
    EditTextAutoCompleteTVMtrip departureAutoComplete;
    EditTextMtrip addressField;
    EditTextMtrip phoneField;
    EditTextMtrip reservationField;
    EditTextMtrip roomTypeField;
    EditTextMtrip commentField;
    TowDateFragment dateFragment;
    /**
     * Used by SaveAccommodationTask in doInBackground to look up a city for the chosen
     * coordinates.
     */
    Geocoder geocoder;

    /**
     * Receives details for a clicked suggestion. The buffer is released on both the failure and
     * the success path, since it keeps the result data until released.
     */
    private ResultCallback<PlaceBuffer> placeCallback = new ResultCallback<PlaceBuffer>() {

        @Override
        public void onResult(PlaceBuffer places) {
            // A failed lookup leaves the form, including the tag, unchanged and skips
            // re-validation.
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            // Only the first place in the buffer is used.
            final Place place = places.get(0);

            // An empty address or phone leaves any existing field text in place rather than
            // clearing it.
            final CharSequence attribution = place.getAddress();
            if (!AndroidUtils.isEmptyText(attribution)) {
                final String newAddress = attribution.toString();
                addressField.setText(newAddress);
            }
            final CharSequence phoneNumber = place.getPhoneNumber();
            if (!AndroidUtils.isEmptyText(phoneNumber)) {
                final String newPhone = phoneNumber.toString();
                phoneField.setText(newPhone);
            }
            final LatLng mapCoordinates = place.getLatLng();
            // Storing the coordinates is what lets the form become valid: updateValidity checks
            // this tag, and saving sends it as the location.
            departureAutoComplete.setTag(mapCoordinates);
            updateValidity();
            places.release();
        }
    };

    /**
     * Turns a clicked suggestion into an asynchronous place-details request whose result arrives
     * in placeCallback.
     */
    private final AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
            final PlaceAdapter adapterLocal = placeAdapter;
            final AutocompletePrediction item = adapterLocal.getPrediction(position);
            final String placeId = item.getPlaceId();
            final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(apiClient, placeId);
            placeResult.setResultCallback(placeCallback);
        }
    };


    /**
     * Drops the view and client references once the fragment is destroyed. stopAutoManage undoes
     * the activity registration made with client id 0 in onActivityCreated, so a later instance
     * can register the same id again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        placeAdapter = null;
        coordinatorLayout = null;
        if (apiClient != null) {
            apiClient.stopAutoManage(getActivity());
            apiClient = null;
        }
        addressField = null;
        phoneField = null;
        reservationField = null;
        roomTypeField = null;
        commentField = null;
        geocoder = null;
        additionalInfoLayout = null;
        deleteButton = null;
        dateFragment = null;
        departureAutoComplete = null;
        placeCallback = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.search_acco_fragment, container, false);
        return view;
    }

    /**
     * Binds views and listeners. This runs before onActivityCreated, which depends on
     * departureAutoComplete being set here to attach the adapter.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        additionalInfoLayout = view.findViewById(R.id.additionalAccoInfoLL);
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
        phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
        reservationField = (EditTextMtrip) view.findViewById(R.id.reservationETM);
        roomTypeField = (EditTextMtrip) view.findViewById(R.id.typeOfRoomETM);
        commentField = (EditTextMtrip) view.findViewById(R.id.commentETM);
        departureAutoComplete = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.depCityET);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        departureAutoComplete.setOnItemClickListener(placeClickListener);
        departureAutoComplete.setCleanBtnOnClickListener(new ClearButtonListener(this));
        departureAutoComplete.setOnTextChange(new TextChangeListener(this));
        deleteButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        final WaitingButton deleteBtn = deleteButton;
        // Made visible again only in onPostExecute, when a point of interest has been loaded.
        deleteBtn.setVisibility(View.GONE);
        // The deletion task. Its validate always returns true, so only the work in doInBackground
        // and onResult decides the outcome.
        deleteBtn.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public void onStart() {
                clearFocusAndHideKeyboard();
            }

            @Override
            public boolean validate() {
                return true;
            }

            @Override
            public Object doInBackground() {
                return linkPoiToAccommodation();
            }


            // Returns TRUE only when a positive POI id maps, through the stored JSON relation, to
            // an accommodation id and the delete call returns a non-null response; any non-null
            // response counts, whatever its status. Every other path returns FALSE, including a
            // blank relation string or any exception.
            private Boolean linkPoiToAccommodation() {
                final Boolean result = Boolean.FALSE;
                try {
                    // Bundle.getInt yields 0 for a missing key, so without an id nothing is
                    // deleted and FALSE is returned.
                    final int poiId = getArguments().getInt("ID_POI_KEY");
                    if (poiId > 0) {
                        final Activity activity = getActivity();
                        final Context appCtx = activity.getApplicationContext();
                        final BaseMtripActivity act = (BaseMtripActivity) activity;
                        final AppPreferences preferencesSettings = act.getPreferences();
                        AppSettings.getInstance(appCtx);
                        // The relation map is stored under a key built from the app name and
                        // legacy category. Its JSON keys are share ids, so the POI id is converted
                        // with getIdShareByPk before the lookup.
                        final String key = "HACK_ACCO_ID_RELATION_POI_" + AppSettings.getAppNameLower() + '_' + AppSettings.getLegacyCategoryId(appCtx);
                        final String accoIdsRelation = preferencesSettings.getString(key);
                        if (!AppUtils.isBlank(accoIdsRelation)) {
                            final JSONObject jsonObject = new JSONObject(accoIdsRelation);
                            // A share id that is absent from the map gives accoId 0.
                            final int accoId = jsonObject.optInt(String.valueOf(getDatabase().getIdShareByPk(poiId, "zpoi")), 0);
                            getDatabase();
                            SettingsManager.isDevBuild();
                            final ApiResponse<String> deleteAccoApiResponse = AccommodationApi.deleteAccommodation(appCtx, accoId);
                            if (deleteAccoApiResponse == null) {
                                return result;
                            }
                            // Stores a PointOfInterest built from the id alone, then calls
                            // syncVoyage with -1 so local data is refreshed after the server
                            // change.
                            getDatabase().saveModel(new PointOfInterest(poiId), getDatabase());
                            VoyageImporter.syncVoyage(-1, (BaseMtripActivity) getActivity());
                            return Boolean.TRUE;

                        }
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return result;
                }
                return result;
            }

            // Receives the Boolean from doInBackground. A finishing activity stops any UI work. On
            // success the parent fragment is notified first, falling back to the activity; on
            // failure a message with the server-connection error text is opened.
            @Override
            public boolean onResult(final Object res) {
                final Boolean isOk = (Boolean) res;
                if (isActivityFinishing()) {
                    return false;
                }
                if (isOk) {
                    TripUtils.showNotice(getActivity(), getString(R.string.The_accommodation_has_been_deleted));
                    if (getParentFragment() instanceof ParentCallbacks) {
                        ((ParentCallbacks) getParentFragment()).onAccommodationDeleted();
                    } else if (getActivity() instanceof ParentCallbacks) {
                        ((ParentCallbacks) getActivity()).onAccommodationDeleted();
                    }
                } else {
                    final Activity activity = getActivity();
                    final BaseMtripActivity mtripActivity = (BaseMtripActivity) activity;
                    final String msg = getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example");
                    Navigator.openWriteMessage(mtripActivity, msg);
                }
                return isOk;
            }
        });
        // Validity is pushed at creation only when the fragment is visible. Otherwise it is first
        // computed when onPostExecute finishes loading data.
        final boolean visible = getUserVisibleHint();
        if (visible) {
            updateValidity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        AnalyticsLogger.logActivityView("Search accomodation");
        geocoder = new Geocoder(activity, Locale.getDefault());
        // enableAutoManage ties connecting and disconnecting to the activity's lifecycle and
        // routes failures to onConnectionFailed, which ignores them.
        apiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                .enableAutoManage(activity, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        // Set up the adapter that will retrieve suggestions from the Places Geo Data API.
        placeAdapter = new PlaceAdapter(activity.getApplicationContext(), apiClient, new AutocompleteFilter.Builder()
                .setTypeFilter(59)
                .build());
        // Suggestions start only from here, because the adapter needs the apiClient built above.
        departureAutoComplete.setAdapter(placeAdapter);


        // The parent fragment takes precedence over the activity; every host callback in this file
        // uses the same order.
        if (getParentFragment() instanceof FlightFormListener) {
            ((FlightFormListener) getParentFragment()).onFormLoaded();
        } else if (activity instanceof FlightFormListener) {
            ((FlightFormListener) activity).onFormLoaded();
        }

        // Loads form data off the main thread. The result is [dates] for a new accommodation,
        // [dates, pointOfInterest] for an existing one, or null if loading threw.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(final Void... params) {
                return loadData();
            }


            private Object[] loadData() {
                try {
                    final int poiId = getArguments().getInt("ID_POI_KEY");
                    final TripDao database = getDatabase();
                    if (poiId > 0) {
                        final boolean takeFirstCurrentDayNumber = getArguments().getBoolean("takeFirstCurrentDayNumber");
                        final PointOfInterest pointOfInterest = PointOfInterest.loadVisit(poiId, takeFirstCurrentDayNumber, database);
                        final List<?> accommodationDates = TripVisit.accommodationDates(getDatabase(), pointOfInterest);
                        // The first accommodation date range is used. When there is none, the main
                        // voyage's dates are shown, and the POI fields still load.
                        if (accommodationDates.size() > 0) {
                            final Object dateRange = accommodationDates.get(0);
                            return new Object[]{dateRange, pointOfInterest};
                        }
                        return new Object[]{VoyageQueries.getMainVoyage(database).dates, pointOfInterest};
                    }
                    return new Object[]{VoyageQueries.getMainVoyage(database).dates};
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }


            @Override
            protected void onPostExecute(final Object[] object) {
                super.onPostExecute(object);
                final boolean activityFinishing = isActivityFinishing();
                if (activityFinishing) {
                    return;
                }


                if (object != null) {
                    if (object.length > 0) {
                        // object[0] is cast to a Date array whose elements 0 and 1 are the start
                        // and end, passed to updateDates as epoch millis.
                        final Date[] dates = (Date[]) object[0];
                        if (dates != null) {
                            dateFragment.updateDates(dates[0].getTime(), dates[1].getTime(), true, getActivity().getApplicationContext());
                        }
                    }
                    if (object.length > 1) {
                        final PointOfInterest pointOfInterest = (PointOfInterest) object[1];
                        if (pointOfInterest != null) {
                            addressField.setText(pointOfInterest.address2);
                            phoneField.setText(pointOfInterest.phone);
                            reservationField.setText(pointOfInterest.reservationCode);
                            departureAutoComplete.setText(pointOfInterest.name);
                            departureAutoComplete.setTag(pointOfInterest.asLatLng());
                            roomTypeField.setText(pointOfInterest.roomType);
                            commentField.setText(pointOfInterest.comments);
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Runs even when loading failed, so the host learns the current validity once
                // loading ends.
                updateValidity();
            }
        }.execute();


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    @Override
    public void onDateSelected(long startDate, boolean isDateNew) {
        updateValidity();
    }

    /**
     * Clears focus from whichever field has it, moves focus to the coordinator layout, then hides
     * the soft keyboard using that layout's window token.
     */
    public final void clearFocusAndHideKeyboard() {
        if (getView() != null) {
            View currentFocus = getView().findFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
        final View coordLayout = coordinatorLayout;
        if (coordLayout != null) {
            coordLayout.requestFocus();
            coordLayout.requestFocusFromTouch();
        }
        final Activity activity = getActivity();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final IBinder windowToken = coordinatorLayout.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Skipped while the activity is finishing; otherwise it only re-checks validity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isActivityFinishing()) {
            return;
        }
        updateValidity();
    }

    /**
     * Valid requires three things: a non-blank name, a place tag, and, when the date fragment
     * exists, an arrival time of at least 2 ms. Example: "Hotel A" with a tag and arrival 0 gives
     * false, while the same entry with a real arrival date gives true. In the date branch,
     * cityEmpty is already known false, so assigning it yields false.
     */
    final void updateValidity() {
        final String departureCityString = departureAutoComplete.getText().toString();
        final boolean cityEmpty = AppUtils.isBlank(departureCityString);
        boolean isValid;
        if (cityEmpty || departureAutoComplete.getTag() == null) {
            isValid = false;
        } else {
            isValid = true;
            if (dateFragment != null && dateFragment.getArrivalMillis() < 2) {
                isValid = cityEmpty;
            }
        }
        notifyParentValidity(isValid);
    }

    private void notifyParentValidity(boolean isValid) {
        // INVISIBLE rather than GONE keeps the space of the extra fields in the layout while they
        // are hidden.
        additionalInfoLayout.setVisibility(isValid ? View.VISIBLE : View.INVISIBLE);
        if (getParentFragment() instanceof FlightFormListener) {
            ((FlightFormListener) getParentFragment()).setFormValid(isValid);
        } else if (getActivity() instanceof FlightFormListener) {
            ((FlightFormListener) getActivity()).setFormValid(isValid);
        }
    }

    /**
     * Public way for the host to re-run validation and re-notify the listener.
     */
    public final void refresh() {
        updateValidity();
    }

    // Resets the selected place and clears the form fields.
    void onClearButtonClicked() {
        departureAutoComplete.setTag(null);
        addressField.clearText();
        phoneField.clearText();
        reservationField.clearText();
        roomTypeField.clearText();
        commentField.clearText();
        updateValidity();
    }

    // An emptied place name drops the selected place.
    void onDepartureTextChanged(final Editable editable) {
        // Non-empty edits keep the old tag, so changing a chosen name stays valid until the text
        // is cleared completely.
        if (AndroidUtils.isEmptyText(editable)) {
            departureAutoComplete.setTag(null);
        }
        updateValidity();
    }

}
