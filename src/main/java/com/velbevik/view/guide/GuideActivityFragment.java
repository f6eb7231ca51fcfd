/*
 * Shows the guide home list. onActivityCreated starts loader 0, which builds a screen-item cursor
 * from the database on a background thread; onLoadFinished then wraps that cursor in a
 * GuideAdapter on a non-scrolling recycler inside the parallax scroll view. Dialog callbacks for
 * subjects, POIs, geofencing and sync all call reloadData, which restarts that loader. onPause
 * saves the scroll offset under KY_KEY_SCROLL_STATE, and a non-empty reload posts a runnable to
 * bring it back; restoreScrollState scrolls there and removes the key. onClick routes the buttons
 * to map, favourites, search and purchase actions, and a QR scan result opens either a URL dialog
 * or a POI dialog.
 */
package com.velbevik.view.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aruba.guide.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.velbevik.Navigator;
import com.velbevik.core.GuideLauncher;
import com.velbevik.core.MapActions;
import com.velbevik.dao.Database;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.component.NestedScrollViewParallaxAnim;
import com.velbevik.view.component.OnClickWhenDisableLinearLayout;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddDialog;
import com.velbevik.view.fragment.dialog.CouponDialog;
import com.velbevik.view.fragment.dialog.GeofenceSettingsDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialog;
import com.velbevik.view.fragment.subject.FacebookSubjectDialog;
import com.velbevik.view.fragment.subject.SubjectPickerDialog;
import com.velbevik.view.fragment.trip2.SubjectListDialog;
import com.velbevik.view.fragment.dialogs.DownloadDialog;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;
import com.velbevik.view.guide.task.GuideStatusTask;
import com.velbevik.view.guide.task.LoadGuideDataTask;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.menu.MenuHost;

public class GuideActivityFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks,
                                                                        View.OnClickListener,
                                                                        MenuHost.Listener,
                                                                        AddDialog.DialogCallback,
                                                                        CouponDialog.Callback,
                                                                        AddPoiDialog.PoiDialogListener,
                                                                        GeofenceSettingsDialog.GeofenceChangeListener,
                                                                        SubjectListDialog.SubjectSelectionListener,
                                                                        SubjectPickerDialog.SubjectPickListener,
                                                                        DownloadDialog.SyncUpdateListener
{
    /**
     * Given to every GuideAdapter built in onLoadFinished. It handles the geofence row and passes
     * item actions to GuideActions with this fragment as context.
     */
    private GuideAdapter.ActionListener dialogListener = new GuideAdapter.ActionListener() {
        @Override
        public void onActivated() {
            // If geofencing is marked active, the flag is cleared, LocationService is started and
            // the list reloads. If it is inactive, the settings dialog is shown instead, and its
            // change callback reloads through onGeofenceChanged.
            if (helper.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                helper.putBoolean("IS_GEOFENCE_ACTIVED", false);
                getActivity().startService(new Intent(getActivity(), LocationService.class));
                reloadData();
            } else {
                GeofenceSettingsDialog.show(getChildFragmentManager());
            }
        }

        @Override
        public void onActionRequested(int pk, String label, String subjectTitle, int animationType) {
            GuideActions.handleAction(GuideActivityFragment.this, pk, label, subjectTitle, animationType);
        }
    };

    /**
     * Its layout manager refuses vertical scrolling so the enclosing NestedScrollView does it. It
     * is nulled in onDestroy and checked before each adapter change.
     */
    private StickyListHeadersRecyclerGridView guideListView;
    /**
     * Its enabled state is set through updateAugmentedRealityButton.
     */
    private OnClickWhenDisableLinearLayout augmentedRealityButton;
    /**
     * Package-private so restoreScrollState can reach it; onPause reads its offset.
     */
    NestedScrollView parallaxScrollView;

    @Override
    public final void onLoadFinished(final Loader arg0, final Object data)
    {
        final Cursor c = (Cursor) data;
        // Results that arrive after the activity started finishing, or after onDestroy nulled the
        // list, are dropped.
        if (!isActivityFinishing() && guideListView != null) {
            guideListView.setAdapter(new GuideAdapter (c, dialogListener, getActivity().getApplicationContext()));

            // A restore is attempted only when a positive offset was saved and the cursor has
            // rows. Posting defers the scroll to a later pass of the UI thread, after the new
            // adapter is set.
            if (parallaxScrollView != null && helper.getIntValue("KY_KEY_SCROLL_STATE") > 0 && c != null && c.getCount() > 0) {
                parallaxScrollView.post(new ScrollRestoreRunnable(this));
            }
        }
    }

    /**
     * p[1] carries the enabled flag as any object whose text is parsed by Boolean.valueOf. Only a
     * case-insensitive "true" enables, so "TRUE" enables while "yes" or "1" disables. A null p[1]
     * leaves the button unchanged.
     */
    public final void updateAugmentedRealityButton(final Object[] p)
    {
        final View rootView = this.getView();
        if (rootView == null) return;

        rootView.findViewById(R.id.localTV);

        if (this.augmentedRealityButton != null && p[1] != null)
        {
            this.augmentedRealityButton.setEnabled (Boolean.valueOf(p[1].toString()));
        }
    }

    @Override
    public final void handleEvent(final int arg0, final String arg1, final Object arg2)
    {
        // The provider-owner prompt opens the owner dialog; every other event goes to the base
        // class.
        if (arg0 == R.string.Are_you_the_provider_owner_of_this_point_of_interest__)
        {
            FacebookSubjectDialog.show(this.getChildFragmentManager());
            return;
        }

        super.handleEvent(arg0, arg1, arg2);
    }

    @Override
    public final void handleDelayedEvent(final int arg0, final String arg1, final Object arg2)
    {
        // Same routing as handleEvent, for events delivered after a delay.
        if (arg0 == R.string.Are_you_the_provider_owner_of_this_point_of_interest__)
        {
            FacebookSubjectDialog.show(this.getChildFragmentManager());
            return;
        }

        super.handleDelayedEvent(arg0, arg1, arg2);
    }

    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent intent)
    {
        // 844 is the scan request; results with any other request code go to the base class.
        if (requestCode == 844)
        {
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (intent != null)
                {
                    // The scan result carries the decoded Barcode under the "Barcode" extra, and
                    // its raw text is used as the link.
                    final Barcode barcode = intent.getParcelableExtra("Barcode");
                    String link = barcode.rawValue;
                    showMessage ("QR code", "scanned url", link);
                    boolean external = !link.startsWith ("mtrip://");
                    if (external)
                    {
                        Navigator.showUrlDialog(this.getChildFragmentManager(), "", link, !external);
                    }
                    else
                    {
                        String mtripID = link.substring("mtrip://poi/".length(), link.length());
                        showMessage("QR code", "show poi", String.valueOf(mtripID));
                        int pk = this.getDatabase().findPkByMtripIdString(mtripID, "zpoi");
                        ActivityDialogFragment.show (this.getChildFragmentManager(), 61000, pk, PointOfInterest.getPoiSubjectId(pk, (Database) getDatabase()), false, 0);
                    }
                }
            }
            else
            {
                // On any non-success code, the text from CommonStatusCodes for that code is shown
                // as a notice.
                showMessage ("QR code", "cancel", "");
                TripUtils.showNotice(this.getActivity(), CommonStatusCodes.getStatusCodeString(resultCode));
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 before the fields are nulled lets onLoaderReset still see
        // guideListView. The list is released before its reference is dropped.
        getLoaderManager().destroyLoader(0);
        if (guideListView != null) {
            guideListView.release();
        }
        guideListView = null;
        parallaxScrollView = null;
        augmentedRealityButton = null;
        dialogListener = null;
    }

    @Override
    public final void onGeofenceChanged() {
        reloadData();
    }

    public final void reloadData() {
        // restartLoader abandons any load in progress and starts a new one with these callbacks,
        // so the newest data reaches onLoadFinished, which replaces the adapter.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_activity_fragment_aruba, container, false);
    }

    @Override
    public void onViewCreated (final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.getClass().getName();
        new Diagnostics();

        Activity activity = this.getActivity();

        parallaxScrollView = (NestedScrollView) view.findViewById(R.id.parallaxId);
        guideListView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        Context applicationContext = activity.getApplicationContext();

        // Vertical scrolling is disabled here so the list moves with the header inside the
        // parallax NestedScrollView instead of scrolling on its own.
        guideListView.setLayoutManager(new LinearLayoutManager(applicationContext){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        Resources res = getResources();
        UtilsRecyclerView.addItemSpacing(guideListView, res, false, 1);

        // The local section is hidden on this screen when the layout has it.
        View ll = view.findViewById(R.id.localLL);
        if (ll != null)
        {
            ll.setVisibility(View.GONE);
        }

        this.augmentedRealityButton = (OnClickWhenDisableLinearLayout) view.findViewById(R.id.augmentedRealityBtn);

        final View mainListLayout = view.findViewById(R.id.mainListLayout);
        if (mainListLayout != null) {
            final int c = AndroidUtils.getColorCompat(applicationContext, R.color.guideCellBkg);
            // The background starts fully transparent, matching what onScrolled yields
            // at a scroll position of 0.
            mainListLayout.setBackgroundColor(Color.argb(0, Color.red(c), Color.green(c), Color.blue(c)));
        }

        View bannerInclude = view.findViewById(R.id.bannerInclude);
        bannerInclude.setBackgroundColor(Color.TRANSPARENT);

        // The city-area selector is added as a child fragment only when alerts are enabled;
        // otherwise its container is hidden.
        boolean alertsEnabled = SettingsManager.fromContext(applicationContext).alertsEnabled;
        if (alertsEnabled) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.cityAreaFragContainer, new CityAreaSelectorFragment());
            transaction.commit();
        } else {
            view.findViewById(R.id.cityAreaFragContainer).setVisibility(View.GONE);
        }

        // The host activity gets scroll offsets for its background fade only if it implements the
        // listener and the scroll view is the parallax subclass; in any other case no fade is
        // wired up.
        if (activity instanceof ScrollViewParallaxAnim.OnScrollChangedListener && parallaxScrollView instanceof NestedScrollViewParallaxAnim) {
            ((NestedScrollViewParallaxAnim) parallaxScrollView).setOnScrollChangedListener((ScrollViewParallaxAnim.OnScrollChangedListener) activity);
        }

        final ImageView headerIV = (ImageView) view.findViewById(R.id.headerIV);
        // Header height is the screen height divided by the schema version; 1920 px with version 4
        // gives 480 px. The image and background are then cleared, so the header shows nothing but
        // takes up space.
        headerIV.getLayoutParams().height = helper.screenHeight / AppPreferences.getSchemaVersion();
        headerIV.setImageBitmap(null);
        headerIV.setImageDrawable(null);
        headerIV.setBackgroundResource(0);
        headerIV.setBackgroundColor(0);

        // The button gets both the fragment's click handler and a separate WhenEnabledListener.
        this.augmentedRealityButton.setOnClickListener(this);
        this.augmentedRealityButton.setOnClickWhenEnabledListener(new WhenEnabledListener(this));

        view.findViewById(R.id.favoriteBtn).setOnClickListener(this);
        view.findViewById(R.id.searchBtn).setOnClickListener(this);
        view.findViewById(R.id.nearByBtn).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0, for example after a configuration change, or
        // else creates one through onCreateLoader. The status task runs alongside the load.
        getLoaderManager().initLoader(0, null, this);

        GuideStatusTask statusTask = new GuideStatusTask(this);
        statusTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a positive offset is saved; when the view is at the top, any earlier saved value is
        // left in place.
        if (parallaxScrollView != null && parallaxScrollView.getScrollY() > 0) {
            helper.putInt("KY_KEY_SCROLL_STATE", parallaxScrollView.getScrollY());
        }
    }

    @Override
    public void onClick(final View view)
    {
        final BaseMtripActivity activity = (BaseMtripActivity) this.getActivity();
        try
        {
            // Each listed button starts its action and returns, and other ids are ignored. An
            // exception thrown by an action is reported instead of propagating.
            switch (view.getId())
            {
                case R.id.augmentedRealityBtn:   MapActions.checkCamera(activity);return;
                case R.id.favoriteBtn:           GuideLauncher.openFavorites(activity);return;
                case R.id.nearByBtn:             MapActions.checkLocation(activity);return;
                case R.id.searchBtn:             Navigator.openMoreSearchPoi(activity);return;
                case R.id.upgradeBtn:
                {
                    final Context applicationContext = activity.getApplicationContext();
                    // The purchase is launched for this app's name.
                    activity.launchPurchase(AppSettings.getInstance(applicationContext).getAppName(applicationContext), true);
                    return;
                }
            }
        }
        catch (final Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader (final int arg0, final Bundle arg1)
    {
        // loadInBackground runs off the UI thread. A database error is reported and yields a null
        // cursor; onLoadFinished still passes that to the adapter but skips the scroll restore.
        return new AsyncCursorLoader(getActivity().getApplicationContext())
        {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor()
            {
                try
                {
                    return GuideSubject.buildScreenItemCursor(GuideActivityFragment.this.getDatabase());
                }
                catch (Exception e)
                {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }
        };
    }

    @Override
    public void onLoaderReset (final Loader arg0)
    {
        // Clears the adapter so it lets go of the cursor the loader is releasing, unless the
        // activity is finishing or the view is gone.
        if (!isActivityFinishing() && guideListView != null) {
            guideListView.setAdapter(null);
        }
    }

    /**
     * This and the POI, geofence and sync callbacks below all do the same thing: restart the
     * loader.
     */
    @Override
    public final void onRefreshRequested() {
        reloadData();
    }

    @Override
    public final void onSubjectSelected(int subjectId) {
        // A chosen subject opens the add dialog for that subject.
        AddDialog.show(this.getChildFragmentManager(), subjectId);
    }

    @Override
    public final void launchScanner(int subjectId, int pk, boolean augmentedReality) {
        // The add-POI dialog opens with -1 for the values this call does not supply.
        Navigator.showAddPoiDialog(-1, subjectId, pk, -1, getChildFragmentManager(), false);
    }

    @Override
    public final void onPoiSaved(int tableRef, boolean augmentedReality) {
        reloadData();
    }

    @Override
    public final void onAddPoi() {
        reloadData();
    }

    @Override
    public final void onPoiDeleted() {
        reloadData();
    }

    @Override
    public final void onDataChanged() {
        reloadData();
    }

    @Override
    public final void loadGuideTask(int parcelId, int schemaKey) {
        // Starts a LoadGuideDataTask on this fragment for the given parcel and schema key.
        new LoadGuideDataTask(this, parcelId, schemaKey).execute();
    }

    @Override
    public final void onSubjectPicked(int subjectId) {
        // A picked subject starts a DownloadCheckTask for it.
        new DownloadCheckTask(this, subjectId).execute();
    }

    /**
     * Checks camera and location permissions (requesting a missing one), then starts
     * augmented reality if the device has a camera, GPS and compass.
     */
    static boolean startAugmentedReality(final GuideActivityFragment fragment)
    {
        final BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
        final int permissionState;
        // From API 23, permissions are checked at runtime. If both are granted the state is 1148.
        // Otherwise one permission is requested with code 54, and state 1140 stops the flow here;
        // the grant result arrives in the activity's onRequestPermissionsResult, which handles 54
        // by running MapActions.checkCamera.
        if (Build.VERSION.SDK_INT >= 23)
        {
            final boolean cameraDenied = ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED;
            final boolean locationDenied = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
            if (!cameraDenied && !locationDenied)
            {
                permissionState = 1148;
            }
            else
            {
                if (!cameraDenied)
                {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 54);
                }
                else
                {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 54);
                }
                permissionState = 1140;
            }
        }
        else
        {
            // Below API 23, permissions are granted at install time, so state 1147 lets the device
            // checks run.
            permissionState = 1147;
        }

        // The device checks run in order: camera present, location enabled, then GPS and compass.
        // Each failure ends with its own message dialog or settings screen.
        if (permissionState != 1140 && permissionState != 1149)
        {
            if (!AndroidUtils.hasCamera(activity.getApplicationContext()))
            {
                Navigator.showOkMessageDialog(activity, activity.getString(R.string.No_camera_available));
            }
            else if (!AndroidUtils.isLocationEnabled(activity.getApplicationContext()))
            {
                // The location settings screen opens with 45535, which the activity's
                // onActivityResult maps back to the camera check.
                activity.openLocationSettings(45535);
            }
            else if (AndroidUtils.hasGpsAndCompass(activity.getApplicationContext()))
            {
                // Requests a fix tagged 45535, which the activity's onLocationUpdate turns into
                // augmented reality when the user is at the destination. If the request returns
                // false, the camera check runs again.
                if (!LocationService.requestLocationForActivity(activity, true, 45535))
                {
                    MapActions.checkCamera(activity);
                }
            }
            else
            {
                Navigator.showConfirmDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel),
                        activity.getString(R.string.Settings),
                        activity.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__),
                        45535, null);
            }
        }
        return false;
    }

    /**
     * Scrolls back to the saved position and forgets it.
     */
    static void restoreScrollState(final GuideActivityFragment fragment)
    {
        // Does nothing if the fragment is finishing or its scroll view or helper is gone. The key
        // is removed after scrolling, so a saved offset is restored at most once.
        if (!fragment.isActivityFinishing() && fragment.parallaxScrollView != null && fragment.helper != null)
        {
            fragment.parallaxScrollView.smoothScrollTo(0, fragment.helper.getIntValue("KY_KEY_SCROLL_STATE"));
            fragment.helper.removeKey("KY_KEY_SCROLL_STATE");
        }
    }

    @Override
    public final void onEmptyAction() {
    }

    @Override
    public final boolean isCameraEnabled() {
        return true;
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }
}
