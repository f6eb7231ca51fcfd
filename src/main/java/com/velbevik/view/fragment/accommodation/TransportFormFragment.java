/*
 * Shows a form for adding or editing a car, private car, train or bus transport, with hints and
 * visible sections chosen from the transport type in the fragment arguments. onCreate reads the
 * type, onViewCreated binds the views and listeners, and onActivityCreated builds the Places
 * client and the adapters, then loads dates and any stored entry in the background. Picking an
 * autocomplete suggestion asks GeoDataApi for the place; the result callback fills the address
 * field and stores the place's LatLng as the view's tag, and a non-null tag is what counts as a
 * resolved place. Every change re-checks validity and reports it to a FlightFormListener host. A
 * WaitingButton task deletes the stored entry.
 */
package com.velbevik.view.fragment.accommodation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.aruba.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.Navigator;
import com.velbevik.api.TransportApi;
import com.velbevik.core.VoyageImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.flight.FlightFormListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous AsyncTask and callbacks that hold this fragment. The
 * view fields are package-private because TransportSubmitTask reads them directly, so they must
 * stay non-private and be bound before a submit runs.
 */
@SuppressLint("StaticFieldLeak")
public class TransportFormFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, GoogleApiClient.OnConnectionFailedListener, DateSelector.CurrencySelectionListener {

    /**
     * Built in onActivityCreated and auto-managed by the activity. Both adapters and both place
     * lookups use it. onDestroy detaches it from the activity before dropping it.
     */
    protected GoogleApiClient apiClient;
    /**
     * The item-click handlers read these to map a list position to a prediction. They are null
     * before onActivityCreated and after onDestroy, which is why the departure handler checks for
     * null.
     */
    PlaceAdapter departureAdapter;
    PlaceAdapter arrivalAdapter;
    /**
     * Its tag holds the LatLng of the resolved arrival place, or null. updateValidity and the
     * submit task both read the tag.
     */
    EditTextAutoCompleteTVMtrip arrivalAutoComplete;
    EditTextMtrip arrivalAddress;
    EditTextMtrip departureAddress;
    EditTextMtrip confirmationNumber;
    /**
     * Child fragment found in onViewCreated. getArrivalMillis gives the start time and
     * getDepartureMillis the end time. Values below 2 are treated as unset.
     */
    TowDateFragment dateFragment;
    View coordinatorLayout;
    EditTextAutoCompleteTVMtrip departureAutoComplete;
    EditTextMtrip note;
    EditTextMtrip carType;
    /**
     * Compared case-insensitively with "Car", "Private car", "Train" and "Bus". Any other value
     * falls into the default branches of every check.
     */
    String transportType;
    /**
     * Assigned only for Car and Private car and stays null for the other types, so every reader
     * must reach it only after a car check or a null check.
     */
    SwitchButton sameAsPickUpSwitch;
    private WaitingButton deleteButton;
    /**
     * Created in onActivityCreated; the submit task uses it to derive city names from the tags.
     */
    Geocoder geocoder;
    EditTextMtrip seatNumber;
    EditTextMtrip classNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before onViewCreated, because every layout choice there depends on the type.
        // If the fragment was created without arguments, getArguments() returns null and this call
        // throws.
        transportType = getArguments().getString("NETWORK_3G_PING_SPEED_ID");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the fragment's references to views, adapters and callbacks once it is destroyed.
        if (departureAdapter != null) {
            departureAdapter = null;
        }
        if (arrivalAdapter!=null)
            arrivalAdapter = null;
        coordinatorLayout = null;
        // The client was tied to getActivity() through enableAutoManage, so it is detached from
        // that activity before the reference is cleared.
        if (apiClient != null) {
            apiClient.stopAutoManage(getActivity());
            apiClient = null;
        }
        arrivalAddress = null;
        departureAddress = null;
        confirmationNumber = null;
        geocoder = null;
        deleteButton = null;
        dateFragment = null;
        departureAutoComplete = null;
        departurePlaceCallback = null;
        sameAsPickUpSwitch = null;
        transportType = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates. Binding waits for onViewCreated, where the child TowDateFragment can be
        // found.
        View v = inflater.inflate(R.layout.add_a_car_fragment, container, false);


        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null if the layout lacks this child fragment; updateValidity checks for null
        // before reading it.
        dateFragment =  (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);


        arrivalAddress = (EditTextMtrip) view.findViewById(R.id.addressArrETM);
        departureAddress = (EditTextMtrip) view.findViewById(R.id.addressDepETM);
        confirmationNumber = (EditTextMtrip) view.findViewById(R.id.confirmationNumberETM);
        note = (EditTextMtrip) view.findViewById(R.id.noteET);
        carType = (EditTextMtrip) view.findViewById(R.id.type_of_car_etm);
        View trainLayout = view.findViewById(R.id.train_layout);


        departureAutoComplete = (EditTextAutoCompleteTVMtrip)view.findViewById(R.id.carRentalDep);
        arrivalAutoComplete = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.carRentalArrTV);

        classNumber = (EditTextMtrip) view.findViewById(R.id.class_number_ETM);
        seatNumber = (EditTextMtrip) view.findViewById(R.id.seat_number_ETM);

        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        // Turns a departure pick into a place lookup. departurePlaceCallback later fills the
        // departure address and sets the LatLng tag. The null checks cover an adapter already
        // released in onDestroy and a position with no prediction.
        departureAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                PlaceAdapter adapter = departureAdapter;
                if (adapter != null) {
                    AutocompletePrediction prediction = adapter.getPrediction(position);
                    if (prediction != null) {
                        String placeId = prediction.getPlaceId();
                        Places.GeoDataApi.getPlaceById(apiClient, placeId).setResultCallback(departurePlaceCallback);
                    }
                }
            }
        });
        // Arrival counterpart of the handler above; arrivalPlaceCallback receives the result.
        arrivalAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                PlaceAdapter adapter = arrivalAdapter;
                if (adapter != null) {
                    String placeId = adapter.getPrediction(position).getPlaceId();
                    Places.GeoDataApi.getPlaceById(apiClient, placeId).setResultCallback(arrivalPlaceCallback);
                }
            }
        });

        // Clears both the resolved place (the tag) and the address filled from it, so the form
        // stays invalid until a new suggestion is picked.
        departureAutoComplete.setCleanBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                departureAutoComplete.setTag(null);
                departureAddress.clearText();
                updateValidity();
            }
        });

        // Only empty text drops the tag. Editing the text after a pick keeps the earlier LatLng,
        // and the field stays resolved.
        departureAutoComplete.setOnTextChange(new EditTextAutoCompleteTVMtrip.OnTextChange() {

            @Override
            public void onAfterTextChanged(Editable s) {
                if (AndroidUtils.isEmptyText(s)) {
                    departureAutoComplete.setTag(null);
                }
                updateValidity();
            }

            @Override
            public void onBeforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onOnTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        // Arrival counterpart of the departure clear button: resets the tag and the address, then
        // re-checks validity.
        arrivalAutoComplete.setCleanBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                arrivalAutoComplete.setTag(null);
                arrivalAddress.clearText();
                updateValidity();
            }
        });

        // Same rule as for departure: the arrival tag is cleared only when the text becomes empty.
        arrivalAutoComplete.setOnTextChange(new EditTextAutoCompleteTVMtrip.OnTextChange() {

            @Override
            public void onAfterTextChanged(Editable s) {
                if (AndroidUtils.isEmptyText(s)) {
                    arrivalAutoComplete.setTag(null);
                }
                updateValidity();
            }

            @Override
            public void onBeforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onOnTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        // Only Car and Train relabel these three fields; other types keep the hints from the
        // layout.
        if ("Car".equalsIgnoreCase(transportType)) {
            arrivalAutoComplete.setHint(getString(R.string.Drop_off_address));
            departureAddress.setHint(getString(R.string.Pick_up_address));
            departureAutoComplete.setHint(getString(R.string.Car_rental_company));
        } else if ("Train".equalsIgnoreCase(transportType)) {
            arrivalAutoComplete.setHint(getString(R.string.Arrival_station));
            departureAddress.setHint(getString(R.string.Departure_station));
            departureAutoComplete.setHint(getString(R.string.Railway_company));
        }

       View arrivalContainer = view.findViewById(R.id.arrivalContainerLL);

        // Train and Bus show the seat and class layout and use the confirmation hint. Every other
        // type hides that layout and asks for a reservation number.
        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
            confirmationNumber.setHint(getString(R.string.Confirmation__));
            trainLayout.setVisibility(View.VISIBLE);

        }
        else
        {
            trainLayout.setVisibility(View.GONE);
            confirmationNumber.setHint(getString(R.string.Reservation__));


        }


        // For Car and Private car: shows the car type field, retitles the sections to pick-up and
        // drop-off, and starts with the arrival container hidden. The switch then controls the
        // container: checked hides it, unchecked shows it.
        if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
            carType.setVisibility(View.VISIBLE);
            ( (TextView) view.findViewById(R.id.departureTitleTV)).setText(R.string.Pick_up);
            ((TextView) view.findViewById(R.id.arrivalTitleTV)).setText(R.string.Drop_off);
            arrivalContainer.setVisibility(View.GONE);
            sameAsPickUpSwitch  =  (SwitchButton) view.findViewById(R.id.sameAsPickedUpSB);
            sameAsPickUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                    {
                        arrivalContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        arrivalContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
            view.findViewById(R.id.sameAsPickUpLL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Toggling through setChecked fires the listener above, so tapping anywhere on
                   // the row also updates the arrival container.
                   sameAsPickUpSwitch.setChecked(!sameAsPickUpSwitch.isChecked());
                }
            });

        }
        else
        {
            // Other types hide the car type field and the same-as-pick-up row, so
            // sameAsPickUpSwitch stays null for them.
            carType.setVisibility(View.GONE);
            view.findViewById(R.id.sameAsPickUpLL).setVisibility(View.GONE);
            arrivalContainer.setVisibility("Car".equalsIgnoreCase(transportType)?View.GONE : View.VISIBLE);
        }

        // Hidden as soon as it is bound.
        deleteButton  = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        deleteButton.setVisibility(View.GONE);

        // performDelete produces a Boolean that onResult casts back. validate always allows the
        // delete to run.
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask()
        {

            @Override
            public void onStart() {

            }

            @Override
            public Object doInBackground() {

                return performDelete();
            }

            private Boolean performDelete() {

                try {
                    // With no stored entry JSON under "KY_DATA" there is nothing to delete, and
                    // the task returns false.
                    String jsonData = getArguments().getString("KY_DATA");

                    if (!AppUtils.isEmpty(jsonData)) {

                        JSONObject json = new JSONObject(jsonData);

                        getDatabase();
                        SettingsManager.getSingleton();

                        // Deletes by the entry's "id"; optInt gives 0 if the key is missing. Any
                        // non-null response counts as success and is followed by a voyage sync
                        // with -1. Any exception is reported and the task returns false.
                        if (TransportApi.deleteTransport(getActivity().getApplicationContext(), -1, json.optInt("id")) != null) {
                            VoyageImporter.syncVoyage(-1, (BaseMtripActivity) getActivity());

                            return true;
                        }
                    }
                }
                catch (Exception e)
                {
                    AndroidUtils.reportException(e,false);
                }

                return false;
            }

            @Override
            public boolean onResult(Object result) {

                Boolean ok = (Boolean) result;

                // When the activity is finishing, nothing is shown and the result is false
                // whatever the outcome.
                if (!isActivityFinishing())
                {
                    if ( ok )
                    {
                        TripUtils.showNotice(getActivity(), getString(R.string.The_accommodation_has_been_deleted));

                        // onTripDeleted goes to the activity first, else to the parent fragment.
                        // onFormFinished below checks the parent fragment first, else the
                        // activity, which is the opposite order.
                        if (getActivity() instanceof TransportFormListener)
                        {
                            ((TransportFormListener) getActivity()).onTripDeleted();
                        }
                        else if ( getParentFragment()  instanceof  TransportFormListener)
                        {
                            ((TransportFormListener) getParentFragment()).onTripDeleted();
                        }

                        if (getParentFragment() instanceof FlightFormListener)
                        {
                            ((FlightFormListener) getParentFragment()).onFormFinished();
                        }
                        else if (getActivity() instanceof FlightFormListener)
                        {
                            ((FlightFormListener) getActivity()).onFormFinished();
                        }
                    }
                    else
                    {
                        // The server-error text has one placeholder, which getString fills with
                        // the second argument.
                        Navigator.openWriteMessage((BaseMtripActivity)getActivity(),getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,"developer@app.example"));
                    }

                    return ok;
                }

                return false;
            }

            @Override
            public boolean validate() {

                return true;
            }
        });

        // A fragment not visible to the user skips the report here. refresh() and the end of the
        // background load report validity later.
        if (getUserVisibleHint())
        {
            updateValidity();
        }


    }

    /**
     * Connection failures are ignored here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Any date change re-checks validity, whichever date changed.
     */
    @Override
    public final void onDateSelected(long time, boolean start) {

        updateValidity();
    }

    /**
     * Implemented by the host activity or the parent fragment. Delete calls onTripDeleted and the
     * submit task calls onTripSaved.
     */
    public interface  TransportFormListener
    {
        void onTripSaved();
        void onDismissRequested();
        void onTripDeleted();
    }

    // The form is valid once a departure place is picked, an arrival place (or "same as pick-up")
    // is set for cars, and a start date is chosen.
    final void updateValidity()
    {
        // && binds tighter than ||, so the switch is read only for Car or Private car when the
        // arrival text or tag is missing, and those are the only types where the switch exists.
        // Example: a Car with a picked departure, empty arrival text and the switch off makes this
        // clause true, so the form is invalid. The departure needs both text and a tag.
        if (AppUtils.isEmpty(departureAutoComplete.getText().toString()) || departureAutoComplete.getTag()==null || (("Car".equalsIgnoreCase(transportType)||"Private car".equalsIgnoreCase(transportType)) && (AppUtils.isEmpty(arrivalAutoComplete.getText().toString()) || (arrivalAutoComplete.getTag()==null))) && !sameAsPickUpSwitch.isChecked() || (dateFragment!=null && dateFragment.getArrivalMillis()<2))
        {
            notifyParentValidity(false);
        }
        else
        {
            notifyParentValidity(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        Context context = getActivity().getApplicationContext();
        // Built on the application context and auto-managed by the activity; connection failures
        // go to onConnectionFailed.
        apiClient = new GoogleApiClient
                .Builder(context)
                .enableAutoManage(getActivity(),0,this)
                .addApi(Places.GEO_DATA_API)
                .build();

        // The two adapters share the client and identical filters. Each autocomplete gets its own
        // adapter, so a click's position is looked up in that field's own prediction list.
        departureAdapter = new PlaceAdapter(context, apiClient,new AutocompleteFilter.Builder()
                .setTypeFilter(59)
                .build());

        departureAutoComplete.setAdapter(departureAdapter);

        arrivalAdapter = new PlaceAdapter(context, apiClient,new AutocompleteFilter.Builder()
                .setTypeFilter(59)
                .build());
        arrivalAutoComplete.setAdapter(arrivalAdapter);

        // Tells the host that the form exists, preferring the parent fragment over the activity.
        if (getParentFragment() instanceof FlightFormListener)
        {
            ((FlightFormListener) getParentFragment()).onFormCreated();
        }
        else if (getActivity() instanceof FlightFormListener)
        {
            ((FlightFormListener) getActivity()).onFormCreated();
        }


        // Loads off the UI thread. The result array holds dates at index 0 (Date[2]: start, end)
        // and, for an existing entry, its JSON at index 1; it is null if loading fails.
        // onPostExecute applies it only if the activity is not finishing.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {

                return loadInBackground();
            }
            @Override
            protected void onPostExecute(Object[] data) {
                super.onPostExecute(data);

                if (!isActivityFinishing() )
                {
                    if (data != null) {
                        if (data.length > 0) {
                            // For a new entry, index 0 is the main voyage's dates field. A
                            // non-null array must hold at least two elements.
                            Date[] dates = (Date[]) data[0];
                            if (dates!=null)
                                dateFragment.updateDates(dates[0].getTime(),dates[1].getTime(),true,context);
                        }

                        if (data.length > 1) {
                            JSONObject jsonObject = (JSONObject) data[1];


                            if (jsonObject!=null) {

                                // The departure text comes from "departure_airport". The tag is
                                // set only when both coordinates exist; otherwise the form stays
                                // invalid until a place is picked.
                                departureAutoComplete.setText(AppUtils.toStringOrEmpty(jsonObject.optString("departure_airport")));
                                if (jsonObject.has("departure_lat")&&jsonObject.has("departure_lng")) {
                                    departureAutoComplete.setTag(new LatLng(jsonObject.optDouble("departure_lat"),jsonObject.optDouble("departure_lng")));

                                }


                                // Train and Bus read the confirmation from the top-level
                                // "transport_number". Other types read it from
                                // user_infos.reservation_reference and clear the fields when it is
                                // missing.
                                if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
                                    confirmationNumber.setText(AppUtils.toStringOrEmpty(jsonObject.optString("transport_number")));

                                    if (jsonObject.has("user_infos")) {
                                        JSONObject userInfos = jsonObject.optJSONObject("user_infos");
                                        if (userInfos != null) {
                                            seatNumber.setText(AppUtils.toStringOrEmpty(userInfos.optString("seat_number")));
                                            classNumber.setText(AppUtils.toStringOrEmpty(userInfos.optString("transport_class")));
                                        }
                                    }

                                }
                                else if (jsonObject.has("user_infos")) {
                                    JSONObject userInfos = jsonObject.optJSONObject("user_infos");

                                    if (userInfos!=null && userInfos.has("reservation_reference"))
                                        confirmationNumber.setText(AppUtils.toStringOrEmpty(userInfos.optString("reservation_reference")));
                                    else
                                    {
                                        confirmationNumber.setText("");
                                    }

                                    if (userInfos!=null)
                                    {
                                        seatNumber.setText(AppUtils.toStringOrEmpty(userInfos.optString("seat_number")));
                                        classNumber.setText(AppUtils.toStringOrEmpty(userInfos.optString("transport_class")));
                                    }
                                    else
                                    {
                                        seatNumber.setText("");
                                        classNumber.setText("");
                                    }

                                }
                                // The arrival fields are filled for every type, even when the
                                // arrival container is hidden.
                                arrivalAddress.setText(AppUtils.toStringOrEmpty(jsonObject.optString("arrival_address")));
                                departureAddress.setText(AppUtils.toStringOrEmpty(jsonObject.optString("departure_address")));
                                arrivalAutoComplete.setText(AppUtils.toStringOrEmpty(jsonObject.optString("arrival_airport")));

                                if (jsonObject.has("arrival_lat")&&jsonObject.has("arrival_lng")) {
                                    arrivalAutoComplete.setTag(new LatLng(jsonObject.optDouble("arrival_lat"),jsonObject.optDouble("arrival_lng")));
                                }

                                if ("Car".equalsIgnoreCase(transportType)||"Private car".equalsIgnoreCase(transportType))
                                {
                                    // Checked only when both arrival keys exist and each equals
                                    // its departure counterpart, ignoring case. Example:
                                    // arrival_address "1 Main St" against departure_address "1
                                    // main st", with the same airport text, checks the switch and
                                    // hides the arrival container.
                                    sameAsPickUpSwitch.setChecked(jsonObject.has("arrival_address") && jsonObject.has("arrival_airport") &&
                                            jsonObject.optString("arrival_address").equalsIgnoreCase(jsonObject.optString("departure_address")) &&
                                            jsonObject.optString("arrival_airport").equalsIgnoreCase(jsonObject.optString("departure_airport")));

                                }

                                note.setText(AppUtils.toStringOrEmpty(jsonObject.optString("comments")));
                                carType.setText(AppUtils.toStringOrEmpty(jsonObject.optString("transport_craft")));

                            }
                        }
                    }

                    // Runs even when the data is null, so the host always gets a verdict after
                    // loading.
                    updateValidity();
                }

            }

            // For an existing entry, parses "departure" and "arrival" with a pattern that has no
            // zone. Any parse or JSON failure falls through to the main voyage dates without the
            // entry JSON. If that fails too, the method returns null.
            private Object[] loadInBackground()
            {
                try {

                    String jsonData = getArguments().getString("KY_DATA");
                    boolean newEntity = AppUtils.isEmpty(jsonData);
                    if (!newEntity) {

                        try {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            JSONObject json = new JSONObject(jsonData);

                           Date[] dates = new Date[2];
                           dates[0] = dateFormat.parse(json.optString("departure"));
                            dates[1] = dateFormat.parse(json.optString("arrival"));

                            return new Object[]{dates,json};
                        }
                        catch (Exception e)
                        {
                            // newEntity is always false in this branch, so false is passed.
                            AndroidUtils.reportException(e,newEntity);
                        }
                    }

                    return new Object[]{VoyageQueries.getMainVoyage(getDatabase()).dates};
                }
                catch (Exception e)
                {
                    AndroidUtils.reportException(e,false);
                }

                return null;
            }

        }.execute();

    }

    /**
     * Prefers the parent fragment over the activity. If neither implements FlightFormListener, the
     * verdict is dropped.
     */
    private void notifyParentValidity(boolean valid) {

        if (getParentFragment() instanceof FlightFormListener) {
            ((FlightFormListener) getParentFragment()).onValidityChanged(valid);
        } else if (getActivity() instanceof FlightFormListener) {
            ((FlightFormListener) getActivity()).onValidityChanged(valid);
        }
    }

    /**
     * Re-checks validity unless the activity is finishing. The two autocompletes use their own
     * anonymous listeners set in onViewCreated.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        if (isActivityFinishing())
        {
            return;
        }
        else
        {

            updateValidity();
        }

    }


    /**
     * On failure it only releases the buffer, so any earlier address and tag stay. On success it
     * takes the first place, writes its address only if non-empty (otherwise the typed address
     * stays), stores the LatLng as the tag and re-checks validity. The PlaceBuffer is released on
     * both paths, as the Places API requires.
     */
    final ResultCallback<PlaceBuffer> arrivalPlaceCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            final CharSequence thirdPartyAttribution = place.getAddress();
            if (!AndroidUtils.isEmptyText(thirdPartyAttribution)) {

                arrivalAddress.setText(thirdPartyAttribution.toString());
            }
            arrivalAutoComplete.setTag(place.getLatLng());

            updateValidity();

            places.release();


        }
    };

    /**
     * Same flow for departure, writing into departureAddress and departureAutoComplete. onDestroy
     * sets this field to null.
     */
    ResultCallback<PlaceBuffer> departurePlaceCallback  = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {

            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully

                places.release();
                return;
            }

            // Get the Place object from the buffer.
            final Place place = places.get(0);

            final CharSequence thirdPartyAttribution = place.getAddress();
            if (!AndroidUtils.isEmptyText(thirdPartyAttribution)) {

                departureAddress.setText(thirdPartyAttribution.toString());
            }
            departureAutoComplete.setTag(place.getLatLng());

            updateValidity();

            places.release();
        }
    };

    /**
     * Lets a host ask for a fresh validity report, for example after a hidden fragment becomes
     * visible.
     */
    public final void refresh() {

        updateValidity();
    }
}
