/*
 * Full-screen dialog for creating a point of interest or editing a stored one; the mode comes from
 * AppState.editMode, which showDialog sets from the POI id and onCreate copies into editMode. In
 * edit mode onViewCreated loads the stored POI on a background task and fills the form; in add
 * mode the form starts empty and the share switch default comes from the tile argument. Picking an
 * autocomplete suggestion in the name field starts a Google Places lookup whose result
 * PlaceResultCallback and PlaceLoadTask write back into this dialog's coordinates and fields.
 * Saving builds a PointOfInterest from the form, sending an add to LocateOnMapActivity first when
 * its coordinates are not valid, stores it and any chosen picture on AsyncTasks, and reports to
 * the parent fragment or activity through PoiDialogListener.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.aruba.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.velbevik.Navigator;
import com.velbevik.state.AppState;
import com.velbevik.state.PoiHolder;
import com.velbevik.types.LocationSource;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.accommodation.PlaceAdapter;
import com.velbevik.view.map.LocateOnMapActivity;

import java.io.File;
import java.util.UUID;

/**
 * Implements three callbacks: connection failures from the auto-managed GoogleApiClient, the range
 * chosen in the DateRangeDialog that the add path shows on RESULT_EXISTS, and the gallery/camera
 * choice from PhotoSourceDialog.
 */
public class AddPoiDialog extends BaseDialogFragment implements GoogleApiClient.OnConnectionFailedListener, DateRangeDialog.OnDateRangeSetListener, PhotoSourceDialog.PhotoOptionListener {

    /**
     * Request codes matched in onActivityResult; LOCATE_ON_MAP_REQUEST is the code this dialog
     * uses when the add path starts LocateOnMapActivity itself.
     */
    private static final int ADD_A_PICTURE_REQUEST = 81;
    private static final int LOCATE_ON_MAP_REQUEST = 923;

    /**
     * Built in onViewCreated with auto-manage bound to the host activity and shared by
     * PlaceAdapter and the place-by-id lookup; onDestroy stops the auto-manage and drops it.
     */
    protected GoogleApiClient googleApiClient;

    private final AppState appState = AppState.getInstance();

    /**
     * Snapshot of the shared AppState flag taken in onCreate; the add path's background task reads
     * AppState.editMode directly instead.
     */
    private boolean editMode;

    /**
     * Becomes true only after loadPicture has decoded a thumbnail; savePoi stores a picture only
     * while this is true.
     */
    private boolean pictureLoaded = false;
    /**
     * Set by loadPicture before the thumbnail is decoded, so it holds the chosen URI even when
     * decoding fails; the add path reads it without checking pictureLoaded.
     */
    private Uri pictureUri;

    /**
     * Bound to the emailETM view and read and written as the POI's email; package-private, like
     * the other form fields, so PlaceLoadTask can fill it.
     */
    EditTextMtrip nameField;

    EditTextMtrip phoneField;

    EditTextMtrip addressField;
    private PlaceAdapter placesAdapter;

    /**
     * Autocomplete input whose text becomes the POI name in both paths; its item clicks start the
     * Places lookup and PlaceResultCallback tags it with the picked LatLng.
     */
    EditTextAutoCompleteTVMtrip nameField2;

    EditTextMtrip descriptionField;

    /**
     * The picture view and the add-picture button are swapped by setPictureBitmap and both open
     * the photo source chooser.
     */
    ImageView pictureView;

    View addPictureButton;

    private SwitchButton shareSwitch;

    /**
     * Stored POI loaded in edit mode; it stays null in add mode or when loading fails, and then
     * savePoi returns -100 and the delete button stays hidden.
     */
    private PointOfInterest poi;
    /**
     * Maps the clicked row to its prediction's place id and asks GeoDataApi for the details; the
     * answer arrives later in placeResultCallback, not in this method.
     */
    private final AdapterView.OnItemClickListener placeClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    final String placeId = placesAdapter.getPrediction(position).getPlaceId();
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
                    placeResult.setResultCallback(placeResultCallback);
                    AndroidUtils.hideKeyboardForFocus(getActivity());
                }
            };

    /**
     * -500 lies outside every valid latitude (-90 to 90) and longitude (-180 to 180), so it marks
     * "no location yet"; it is replaced by a picked place, a map result or the loaded POI's
     * coordinates.
     */
    double latitude = -500;
    double longitude = -500;

    /**
     * Holds this dialog so the callback and its PlaceLoadTask can write coordinates and fields
     * back into it.
     */
    private final ResultCallback<PlaceBuffer> placeResultCallback = new PlaceResultCallback(this);
    /**
     * -3 marks an unset zoom; the locate-on-map handler replaces any value below -1 with the
     * bounding box's maxZoom, while a zoom returned from the map is kept.
     */
    private int zoom = -3;

    /**
     * Single listener for every button, dispatched by view id; onDestroy nulls the field, so it is
     * attached only in onViewCreated.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.deleteBtn) {
                // Runs the DAO work off the UI thread; exceptions are only reported, so
                // onPostExecute still notifies the listener and dismisses even after a failure.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            TripDao dao = TripDao.getInstance(getContext());
                            dao.saveModel(poi, TripDao.getInstance(getContext()));
                            // The picture file is removed only when PhotoDao reports that it
                            // exists, so a POI without a picture skips this step.
                            if (PhotoDao.pictureExists(poi.picture, getContext())) {
                                PhotoDao.deletePicture(poi.picture, getContext());
                            }
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Skips listener calls and dismiss once the host activity is finishing, as
                        // every onPostExecute in this class does.
                        if (!AddPoiDialog.this.isActivityFinishing()) {
                            // The parent fragment takes precedence over the activity; if neither
                            // implements PoiDialogListener nobody is told, but the dialog is still
                            // dismissed.
                            if (getParentFragment() instanceof PoiDialogListener) {
                                ((PoiDialogListener) getParentFragment()).onPoiDeleted();
                            } else if (getActivity() instanceof PoiDialogListener) {
                                ((PoiDialogListener) getActivity()).onPoiDeleted();
                            }
                            dismiss();
                        }
                    }
                }.execute();

            } else if (view.getId() == R.id.locateOnMapBtn) {
                // Loads the selected area's bounding box off the UI thread to pick a start centre
                // and zoom; a failure yields null and the map opens with the current values.
                new AsyncTask<Void, Void, BoundingBox>() {

                    @Override
                    protected BoundingBox doInBackground(final Void... params) {
                        try {
                            final TripDao dao = TripDao.getInstance(getContext());
                            return BoundingBox.loadSelectedArea(dao);
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(BoundingBox boundingBox) {
                        super.onPostExecute(boundingBox);
                        if (!AddPoiDialog.this.isActivityFinishing()) {
                            // If either coordinate is still -500 both are replaced by the box
                            // centre; e.g. (-500, -500) with a box centred at (10.0, 20.0) opens
                            // the map at (10.0, 20.0), while a loaded POI's coordinates are kept.
                            if (boundingBox != null && (latitude == -500 || longitude == -500)) {
                                final org.mapsforge.geo.GeoCoordinate center = boundingBox.getCenter();
                                if (center != null) {
                                    latitude = center.getLatitude();
                                    longitude = center.getLongitude();
                                }
                            }

                            // Only an unset zoom (initially -3) is taken from the box, so a zoom
                            // already returned by the map survives later opens.
                            if (boundingBox != null && zoom < -1) {
                                zoom = boundingBox.maxZoom;
                            }
                            Navigator.locateOnMap(LocationSource.MODIFY_A_PLACE, latitude, longitude, zoom, AddPoiDialog.this, -1);
                        }
                    }
                }.execute();
            } else if (view.getId() == R.id.addAPictureIVN || view.getId() == R.id.addAPictureBtn) {
                Navigator.choosePhotoSource(AddPoiDialog.this, getContext());
            } else if (view.getId() == R.id.backBtn) {
                dismiss();
            } else if (view.getId() == R.id.addAPoiBtn) {
                final String name = nameField2.getText().toString();
                if(editMode) {
                    // Edit mode needs a non-empty name and a location; the location counts as
                    // missing only while both coordinates are still -500.
                    if (name == null || (name != null && name.length() <= 0) || (latitude == -500
                            && longitude == -500)) {
                        ((BaseMtripActivity) getActivity()).showOkDialog(
                                R.string.Please_set_at_least_the_name_and_location_of_the_place__);
                        return;
                    }
                    // Without available storage nothing is saved and this handler shows no message
                    // of its own.
                    if (((BaseMtripActivity) getActivity()).checkStorageAvailable()) {
                        // The Boolean parameter is the share switch state given to execute;
                        // savePoi returns -1 on success and -100 otherwise, after which the stored
                        // id is looked up by the original POI's localId2.
                        new AsyncTask<Boolean, Integer, Integer>() {

                            @Override
                            protected Integer doInBackground(Boolean... params) {
                                try {
                                    int poiId = savePoi(name, params[0]);
                                    if (poiId != -100) {
                                        return PointOfInterest.findPoiIdByLocalId(TripDao.getInstance(getContext()), poi.localId2);
                                    }
                                } catch (Exception e) {
                                    AndroidUtils.reportException(e, false);
                                }
                                return -1;
                            }

                            // A positive id closes the dialog through finishWithResult; -1 or a
                            // lookup result of zero or less falls back to handleBackPressed
                            // instead.
                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                if (!AddPoiDialog.this.isActivityFinishing()) {
                                    if (result != null && result > 0) {
                                        finishWithResult(result);
                                        ((BaseMtripActivity) getActivity()).sendArgMessage(93);
                                    } else {
                                        ((BaseMtripActivity) getActivity()).handleBackPressed();
                                    }
                                }
                            }

                            // sendHandlerMessage(93) here is paired with sendArgMessage(93) on
                            // success in onPostExecute.
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                ((BaseMtripActivity) getActivity()).sendHandlerMessage(93);
                            }
                        }.execute(shareSwitch.isChecked());
                    }
                } else {
                    final String userEmail = ((EditTextMtrip) getView().findViewById(R.id.userEmailETM)).getText().toString();
                    // Adding needs only a name; a missing location is dealt with below by opening
                    // the map.
                    if (name == null || (name != null && name.length() <= 0)) {
                        ((BaseMtripActivity) getActivity()).showMessagePair(R.string.Please_set_at_least_the_name__, R.string.Missing_informations);
                        return;
                    }
                    boolean storageIsAvailable = ((BaseMtripActivity) getActivity()).checkStorageAvailable();
                    if (storageIsAvailable) {
                        final PointOfInterest poiNew = new PointOfInterest();
                        // A fresh random localId2 lets the new picture row reference this POI
                        // through poiLocalId before the POI has a stored id.
                        poiNew.localId2 = AppUtils.randomUuid();
                        poiNew.fax = userEmail;
                        poiNew.subjectId = getArguments().getInt("SUBJECT_ID_MTRIP_1");
                        poiNew.categoryId = getArguments().getInt("current_category_key");

                        poiNew.setLatitude(latitude);
                        poiNew.setLongitude(longitude);

                        poiNew.name = name;
                        poiNew.street = addressField.getText().toString();
                        poiNew.phone = phoneField.getText().toString();
                        poiNew.email = nameField.getText().toString();
                        poiNew.description = descriptionField.getText().toString();
                        // storageIsAvailable is true inside this branch, so isPrivate is just the
                        // inverse of the share switch and favorite is true.
                        poiNew.isPrivate = !shareSwitch.isChecked() & storageIsAvailable;
                        poiNew.favorite = storageIsAvailable;

                        // Invalid coordinates, such as the initial (-500, -500), send the unsaved
                        // POI to LocateOnMapActivity through PoiHolder along with the picture
                        // path; this dialog does not save it on this path, and onActivityResult
                        // later closes it.
                        if (!MapUtils.isValidCoordinate(latitude, longitude)) {
                            final String urlPicture =AndroidUtils.getPathFromUri(pictureUri,getActivity());
                            LocationSource source = LocationSource.ADD_A_PLACE;
                            double lat = latitude;
                            double lon = longitude;
                            int zoomLoad = zoom;
                            Activity activity = AddPoiDialog.this.getActivity();
                            String address = addressField.getText().toString();
                            Intent intent = new Intent(activity,
                                    LocateOnMapActivity.class);
                            Bundle args = new Bundle();
                            args.putDouble("center_latitude_key", lat);
                            args.putDouble("center_longitude_key", lon);
                            args.putInt("com.velbevik.osm.views.zoom", zoomLoad);
                            args.putString("MODE_KEY", source.toString());
                            // The typed address is passed as the map's search text so the user can
                            // find the place by it.
                            args.putString("MESSAGE_KEY_OF_SEARCH", address);
                            // PoiHolder is a shared singleton; onDestroy clears this reference
                            // when the dialog goes away.
                            PoiHolder.getInstance().poi = poiNew;
                            args.putString("URL_PICTURE",urlPicture);
                            intent.putExtras(args);
                            startActivityForResult(intent, LOCATE_ON_MAP_REQUEST);
                        } else {
                            // With valid coordinates the POI, plus any picture, is stored directly
                            // on a background task.
                            new AsyncTask<Void, Void, Integer>() {

                                // Stays 0 unless the monitor-subject branch below runs, so
                                // RESULT_CREATED then reports 0 to finishWithResult.
                                private int savedId;

                                @Override
                                protected Integer doInBackground(Void... params) {
                                    try {
                                        if (poiNew != null) {
                                            Context context = getContext();
                                            String pictureUrl = AndroidUtils.getPathFromUri(pictureUri, getActivity());
                                            TripDao dao = TripDao.getInstance(getContext());
                                            // True when no picture path could be resolved; the
                                            // picture block runs only when it is false, so both
                                            // aBoolean arguments to savePicture are false there.
                                            boolean aBoolean = AppUtils.isBlank(pictureUrl);
                                            if (!aBoolean) {
                                                Uri file = AndroidUtils.getFileProviderUri(context, new File(pictureUrl));
                                                if (file != null) {
                                                    // Stored pictures are named local_<random UUID>.jpg;
                                                    // destFile is the source file, and its last-modified
                                                    // time becomes the picture's time.
                                                    String filename = "local_" + UUID.randomUUID().toString() + ".jpg";
                                                    File destFile = new File(pictureUrl);
                                                    Picture picture = new Picture();
                                                    picture.poiLocalId = poiNew.localId2;
                                                    picture.imageFileName = filename;
                                                    picture.pending = true;
                                                    picture.position = Picture.nextPosition(dao, filename);
                                                    picture.setTimeMillis(destFile.lastModified());
                                                    picture.updateLocation();
                                                    // poiNew.picture is set only when savePicture
                                                    // succeeds, so a failed copy still saves the POI,
                                                    // just without a picture.
                                                    if (PhotoDao.savePicture(file, picture, context, aBoolean, dao, aBoolean)) {
                                                        poiNew.picture = filename;
                                                    }
                                                }
                                            }
                                            boolean saved = PointOfInterest.saveWithNotify(poiNew, true,
                                                    (BaseMtripActivity) AddPoiDialog.this.getActivity(), true, dao);
                                            if (saved) {
                                                String name = poiNew.name;
                                                // For the monitor subject, look up the new place and check its visits
                                                if (!AppState.getInstance().editMode &&
                                                        poiNew.subjectId
                                                                == 900000) {
                                                    // saveWithNotify returns only a boolean, so the new
                                                    // row's id has to be found again, here by the POI
                                                    // name.
                                                    int poiId = PointOfInterest.findPoiIdByName(dao,
                                                            name);
                                                    if (poiId > 0) {
                                                        Trip.loadMainTrip(dao);
                                                        PointOfInterest.checkAllVisitsWithView(poiId,
                                                                (BaseMtripActivity) getActivity(),
                                                                dao);
                                                    }
                                                    // savedId takes the lookup result even when it is
                                                    // zero or negative.
                                                    savedId = poiId;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // -1 matches neither result case, so onPostExecute only
                                        // sends message 95 and the dialog stays open.
                                        return -1;
                                    }
                                    return 0;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    if (!AddPoiDialog.this.isActivityFinishing()) {
                                        ((BaseMtripActivity) getActivity()).sendArgMessage(95);
                                        // doInBackground yields 0 (RESULT_CREATED) whenever no
                                        // exception was thrown, including when saveWithNotify
                                        // reported failure.
                                        switch (result) {
                                            case RESULT_CREATED: {
                                                TripUtils.showNoticeResource(getActivity(), R.string.New_place_has_been_created);
                                                finishWithResult(savedId);
                                                break;
                                            }
                                            case RESULT_EXISTS: {
                                                int poiId = savedId;
                                                // The date range dialog is a child of this fragment,
                                                // and its choice comes back through onDateRangeSet.
                                                DateRangeDialog.show(getChildFragmentManager(), poiId);
                                                break;
                                            }
                                        }
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    ((BaseMtripActivity) getActivity()).sendHandlerMessage(95);
                                }
                            }.execute();
                        }
                    }
                }
            }
        }
    };
    /**
     * Result codes compared in the add path's onPostExecute.
     */
    private static final int RESULT_CREATED = 0;
    private static final int RESULT_EXISTS = 1;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Create POI");
    }

    /**
     * Removes any dialog already shown under the class tag, so at most one of these comes from
     * this method at a time. AppState.editMode is set before show because onCreate copies it:
     * poiId 7 opens an edit, while 0 or -1 opens an add. objectPlug becomes the tile argument that
     * sets the default share state in add mode.
     */
    public static void showDialog(FragmentManager fragmentManager, int categoryId, int subjectId, int objectPlug, int poiId, boolean changeVis) {
        removeExistingDialog(fragmentManager, AddPoiDialog.class.toString());
        final AddPoiDialog dialog = new AddPoiDialog();
        dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("current_category_key", categoryId);
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putInt("ID_POI_KEY", poiId);
        args.putInt("com.velbevik.osm.views.tile", objectPlug);
        args.putBoolean("set_has_acco", changeVis);
        AppState.getInstance().editMode = poiId > 0;
        dialog.setArguments(args);
        dialog.show(fragmentManager, AddPoiDialog.class.toString());
    }

    /**
     * Clears the pending add in PoiHolder, stops the Places client's auto-manage on the activity
     * and drops the view references; setPictureBitmap checks for these nulls.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PoiHolder.getInstance().poi = null;
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient = null;
        }
        placesAdapter = null;
        nameField2 = null;
        nameField = null;
        phoneField = null;
        addressField = null;
        placesAdapter = null;
        descriptionField = null;
        pictureView = null;
        addPictureButton = null;
        clickListener = null;
        shareSwitch = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after showDialog has set the shared flag; the mode stays fixed for this
        // instance even if the flag changes later.
        this.editMode = appState.editMode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled picker or map leaves the form as it was.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case ADD_A_PICTURE_REQUEST:
                    // Request code 83 is handled like a gallery pick: the picture URI comes from
                    // the result intent's data.
                    case 83:
                        if (data != null) {
                            loadPicture(data.getData());
                        }
                        break;
                    case 84: {
                        // Code 84 ignores the intent and loads the file whose path the activity's
                        // preferences hold under C_IMAGE_FILE_NAME_, turned into a FileProvider
                        // URI.
                        loadPicture(AndroidUtils.getFileProviderUri(getContext(), new File(((BaseMtripActivity) getActivity()).getPreferences().getString("C_IMAGE_FILE_NAME_"))));
                    } break;
                    // The map returns its centre and zoom in a bundle under LOCATION_BUNDLE_KEY,
                    // using the same keys the add path sends out.
                    case LOCATE_ON_MAP_REQUEST: {
                        if (data != null) {
                            final Bundle dataMap = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                            if (dataMap != null) {
                                latitude = dataMap.getDouble("center_latitude_key");
                                longitude = dataMap.getDouble("center_longitude_key");
                                zoom = dataMap.getInt("com.velbevik.osm.views.zoom");
                            }
                        }
                        // In add mode, returning from the map closes the dialog, reporting the
                        // ID_POI_KEY argument, or resultCode (RESULT_OK, which is -1) when there
                        // are no arguments.
                        if(!editMode) {
                            Bundle arguments = getArguments();
                            finishWithResult(arguments != null ? arguments.getInt("ID_POI_KEY")
                                    : resultCode);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
                Navigator.startGuideActivity(getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.add_a_poi_dialog, viewGroup, false);
    }

    /**
     * Wires every control to clickListener, builds the Places client and autocomplete adapter,
     * then either starts loading the stored POI (edit mode) or sets the share default (add mode).
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            View backBtn = view.findViewById(R.id.backBtn);
            backBtn.setOnClickListener(clickListener);
            final View deleteBtn = view.findViewById(R.id.deleteBtn);
            // The delete button stays hidden until an edit-mode load succeeds.
            deleteBtn.setVisibility(View.GONE);

            final Button addAPoiBtn = (Button) view.findViewById(R.id.addAPoiBtn);
            addAPoiBtn.setText(R.string.Save);

            view.findViewById(R.id.shareWithOtherTravellerstTV);

            shareSwitch = (SwitchButton) view.findViewById(R.id.shareWithOtherTravellersSBtn);

            pictureView = (ImageView) view.findViewById(R.id.addAPictureIVN);
            addPictureButton = view.findViewById(R.id.addAPictureBtn);

            final View userEmailLL = view.findViewById(R.id.userEmailLL);
            // The user email row is hidden here, but the add path still reads userEmailETM into
            // the POI's fax.
            userEmailLL.setVisibility(View.GONE);

            nameField2 = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.nameETAC);
            nameField2.setOnItemClickListener(placeClickListener);
            // Auto-manage ties the client's connection to the activity lifecycle under client id 0
            // and routes failures to onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(getActivity(), 0, this)
                    .addApi(Places.GEO_DATA_API)
                    .build();
            placesAdapter = new PlaceAdapter(getContext(), googleApiClient, new AutocompleteFilter.Builder()
                    .setTypeFilter(1009)
                    .build());
            nameField2.setAdapter(placesAdapter);
            pictureView.setOnClickListener(clickListener);
            addPictureButton.setOnClickListener(clickListener);
            final View locateOnMapLL = view.findViewById(R.id.locateOnMapBtn);
            // Locating on the map is offered only in edit mode; the add path opens the map itself
            // when the coordinates are invalid.
            locateOnMapLL.setVisibility(View.GONE);

            addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
            phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
            nameField = (EditTextMtrip) view.findViewById(R.id.emailETM);
            descriptionField = (EditTextMtrip) view.findViewById(R.id.descriptionETM);
            addAPoiBtn.setOnClickListener(clickListener);

            final Bundle arguments = getArguments();
            // Edit mode loads the POI with id ID_POI_KEY off the UI thread; a null result leaves
            // the form empty and delete hidden, and savePoi then returns -100.
            if (editMode) {
                addAPoiBtn.setText(R.string.Done);
                locateOnMapLL.setVisibility(View.VISIBLE);
                locateOnMapLL.setOnClickListener(clickListener);
                new AsyncTask<Void, Void, PointOfInterest>() {

                    @Override
                    protected PointOfInterest doInBackground(final Void... params) {
                        try {
                            return PointOfInterest.loadPoi(arguments.getInt("ID_POI_KEY"), TripDao.getInstance(getContext()));
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(PointOfInterest poi) {
                        super.onPostExecute(poi);
                        AddPoiDialog.this.poi = poi;
                        if (AddPoiDialog.this.poi != null) {
                            // The switch means shared, so it shows the inverse of isPrivate,
                            // matching how savePoi writes it back.
                            shareSwitch.setChecked(!AddPoiDialog.this.poi.isPrivate);
                            // Shows the stored picture only when its file exists.
                            if (PhotoDao.pictureExists(AddPoiDialog.this.poi.picture, getContext())) {
                                showPicture(PhotoDao.loadBitmap(AddPoiDialog.this.poi.picture, getContext()));
                            }
                            nameField2.setText(AddPoiDialog.this.poi.name);
                            // Copying the stored coordinates lets edit validation pass and gives
                            // the map its start centre.
                            latitude = AddPoiDialog.this.poi.getLatitude();
                            longitude = AddPoiDialog.this.poi.getLongitude();
                            addressField.setText(AddPoiDialog.this.poi.street);
                            phoneField.setText(AddPoiDialog.this.poi.phone);
                            nameField.setText(AddPoiDialog.this.poi.email);
                            descriptionField.setText(AddPoiDialog.this.poi.description);
                            deleteBtn.setVisibility(View.VISIBLE);
                            deleteBtn.setOnClickListener(clickListener);
                        }
                    }
                }.execute();
            } else {
                // Add mode shares by default when the tile argument is -1 or equals the
                // Public_Place string resource id; any other value starts unshared.
                boolean share = arguments.getInt("com.velbevik.osm.views.tile") == -1
                        | arguments.getInt("com.velbevik.osm.views.tile") == R.string.Public_Place;
                shareSwitch.setChecked(share);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            Navigator.startGuideActivity(getActivity());
        }
    }

    /**
     * Dismisses first and then notifies, preferring the parent fragment over the activity; the
     * second listener argument is true only when the subject id is 900000.
     */
    private void finishWithResult(final int resultCode) {
        dismiss();
        final boolean isCurrentCategory = this.getArguments().getInt("SUBJECT_ID_MTRIP_1")
                == 900000;
        if (getParentFragment() instanceof PoiDialogListener) {
            ((PoiDialogListener) getParentFragment()).onPoiSaved(resultCode, isCurrentCategory);
        } else if (getActivity() instanceof PoiDialogListener) {
            ((PoiDialogListener) getActivity()).onPoiSaved(resultCode, isCurrentCategory);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Resets pictureLoaded and records the URI at once, then waits 1500 ms and decodes a thumbnail
     * in the background; any exception yields null, so pictureLoaded stays false and no picture is
     * shown.
     */
    private void loadPicture(final Uri fileUri) {
        this.pictureLoaded = false;
        pictureUri = fileUri;
        new AsyncTask<Uri, Bitmap, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Uri... params) {
                try {
                    Thread.sleep(1500);
                    return AndroidUtils.loadThumbnail(params[0],getContext());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                ((BaseMtripActivity) getActivity()).sendArgMessage(93);
                final boolean hasActivity = !AddPoiDialog.this.isActivityFinishing();
                if (hasActivity) {
                    if (result != null) {
                        showPicture(result);
                        pictureLoaded = true;
                    } else {
                        pictureLoaded = !hasActivity;
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // No progress message is sent once the activity is finishing.
                if (AddPoiDialog.this.isActivityFinishing()) {
                    return;
                }
                ((BaseMtripActivity) getActivity()).sendHandlerMessage(93);
            }
        }.execute(fileUri);
    }

    /**
     * runOnUiThread lets this be called from background callbacks; on the UI thread it runs at
     * once.
     */
    private void showPicture(final Bitmap bitmap) {
        getActivity().runOnUiThread(new ShowPictureRunnable(this, bitmap));
    }

    // Shows the picture in place of the "add a picture" button, or the button when there is no picture.
    void setPictureBitmap(final Bitmap bitmap) {
        // After onDestroy both views are null, so a late call changes nothing.
        if (addPictureButton != null) {
            ImageView imageView = pictureView;
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                    addPictureButton.setVisibility(View.GONE);
                    // The bitmap becomes the view's background drawable, not its image content.
                    pictureView.setBackground(new BitmapDrawable(getResources(), bitmap));
                    return;
                }
                imageView.setVisibility(View.GONE);
                addPictureButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDateRangeSet(final int sinceYear, final int currentYear, final int goTo) {
        // Starts a sync task for the chosen range and then opens the trip or the map.
        UiHelper.runSyncTask((BaseMtripActivity) getActivity(), sinceYear, currentYear, goTo);
        Navigator.openTripOrMap((BaseMtripActivity) getActivity(), true);
    }

    @Override
    public void onOptionSelected(int opt) {
        // Option 0 opens the gallery and 1 the camera; any other value does nothing.
        if (opt == 0) {
            Navigator.pickImageFromGallery(this);
        } else if (opt == 1) {
            Navigator.takePicture(this);
        }
    }

    /**
     * Implemented by the host parent fragment or activity; the parent fragment is checked first.
     */
    public interface PoiDialogListener {
        void onPoiSaved(int savedId, boolean startsASequnce);

        void onPoiDeleted();
    }

    /**
     * Builds an updated copy of the loaded POI from the form and stores it; returns -1 when
     * saveWithNotify succeeds and -100 when it fails or no POI was loaded. The caller runs it on a
     * background thread.
     */
    private int savePoi(String name, boolean isChecked) {
        final boolean aBoolean = false;
        if (poi != null) {
            final PointOfInterest newPoi = new PointOfInterest(poi);
            final Bundle arguments = getArguments();
            newPoi.subjectId = arguments.getInt("SUBJECT_ID_MTRIP_1");
            newPoi.categoryId = arguments.getInt("current_category_key");
            newPoi.setLatitude(latitude);
            newPoi.setLongitude(longitude);
            newPoi.name = name;
            newPoi.street = addressField.getText().toString();
            newPoi.phone = phoneField.getText().toString();
            newPoi.email = nameField.getText().toString();
            newPoi.description = descriptionField.getText().toString();
            newPoi.alreadySuggested = false;
            newPoi.favorite = true;
            newPoi.poiId = -1;
            if (pictureUri != null) {
                final String pictureUrl = AndroidUtils.getPathFromUri(pictureUri, getActivity());
                if (pictureUrl != null) {
                    final File picFile = new File(pictureUrl);
                    // In edit mode the new file name is put on the POI before savePicture runs,
                    // whatever that call returns, while the other branch sets it only after a
                    // successful save.
                    if (editMode && pictureLoaded && poi != null) {
                        final boolean updatePhoto = poi.picture != null && poi.picture.length() > 0;
                        final String imageFileName = "local_" + AppUtils.randomUuid() + ".jpg";
                        newPoi.picture = imageFileName;
                        Picture picture = new Picture();
                        picture.poiShareId = poi.shareId;
                        picture.poiLocalId = poi.localId2;
                        picture.imageFileName = imageFileName;
                        picture.pending = true;
                        picture.position = 0;
                        picture.setTimeMillis(picFile.lastModified());
                        picture.updateLocation();
                        PhotoDao.savePicture(pictureUri, picture,
                                getContext(),
                                false, null, updatePhoto && PhotoDao.pictureExists(picture.imageFileName, getContext()));
                    } else if (pictureLoaded) {
                        final String imageFileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                        Picture picture = new Picture();
                        picture.imageFileName = imageFileName;
                        picture.pending = pictureLoaded;
                        picture.position = Picture.nextPosition(TripDao.getInstance(getContext()), imageFileName);
                        picture.setTimeMillis(picFile.lastModified());
                        picture.updateLocation();
                        if (PhotoDao.savePicture(pictureUri,
                                picture,
                                getContext(),
                                false, null, pictureLoaded)) {
                            newPoi.picture = imageFileName;
                        }
                    }
                }
            }
            // isChecked is the share switch state the caller passed to execute, so shared means
            // not private.
            newPoi.isPrivate = !isChecked;

            final BaseMtripActivity baseMtripActivity = (BaseMtripActivity) getActivity();
            // The second flag is false here, unlike the true passed by the add path.
            boolean saved = PointOfInterest.saveWithNotify(newPoi, aBoolean, baseMtripActivity, true,
                    TripDao.getInstance(getContext()));
            if (!saved) {
                return -100;
            } else {
                return -1;
            }
        }
        return -100;
    }
}
