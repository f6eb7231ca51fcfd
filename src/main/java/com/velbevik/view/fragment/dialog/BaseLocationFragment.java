/*
 * Base fragment for screens that ask for location and storage permissions, react to the permission
 * answers, and receive location outcomes through a local broadcast. While resumed, a subclass
 * whose isLocationAllowed returns true keeps a receiver registered for the "com.velbevik.dl3"
 * action. startLocationService hands the request to LocationService. The receiver then either
 * starts a Google Play services resolution, shows the carried error text, or passes fbMode,
 * request code and location to the subclass's onLocationResult. Denials for request codes 12, 81,
 * 51 and 5151 become a delayed settings dialog on the host activity; grants for 12 and 81 go
 * straight on to the camera or the gallery.
 */
package com.velbevik.view.fragment.dialog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.aruba.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.Navigator;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment;

public abstract class BaseLocationFragment extends BaseFragment {


    /**
     * Returns the {@link JournalDao} of the host activity.
     *
     * @return {@link JournalDao}
     */
    @Deprecated
    public final JournalDao getDao() {
        // Casts the host to BaseMtripActivity, so it throws ClassCastException under any other
        // host activity and NullPointerException once the fragment is detached.
        return ((BaseMtripActivity) getActivity()).getTripDao();
    }

    /**
     * Checks whether the host activity is missing or finishing.
     *
     * @return boolean
     */
    public final boolean isActivityGone() {
        // The broadcast receiver checks this first, so results that arrive after the host has
        // detached or started finishing are dropped instead of touching a dead activity.
        return (null == getActivity() || getActivity().isFinishing());
    }

    /**
     * Whether this fragment listens for location results.
     *
     * @return boolean
     */
    public abstract boolean isLocationAllowed();


    /**
     * ask the location permission
     *
     * @param requestCode the request code
     * @return 1140 if the permission was requested, 1147 otherwise
     */
    public final int requestLocationPermission(int requestCode) {
        // From API 23 the location permission must be requested at runtime
        int fbMode;
        // Below Marshmallow the grant check is skipped, so 1147 comes back and no system dialog
        // appears; only the 1140 path later produces a call to onRequestPermissionsResult with the
        // caller's requestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fbMode = 1147;
        } else {
            fbMode = 1140;
            // Uses the fragment's own requestPermissions, so the user's answer is delivered to
            // this fragment's onRequestPermissionsResult rather than only to the activity.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
        return fbMode;
    }

    /**
     * ask the storage permission
     *
     * @return 1140 if the permission was requested, 1147 otherwise
     */
    public final int requestStoragePermission() {
        // From API 23 the storage permission must be requested at runtime
        int fbMode;
        // Same decision as for location, but keyed on WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat
                .checkSelfPermission(
                        getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager
                .PERMISSION_GRANTED) {
            fbMode = 1147;
        } else {
            fbMode = 1140;
            // The request code is fixed at 81, which onRequestPermissionsResult turns into opening
            // the gallery on grant or a storage settings prompt on denial.
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    81
            );
        }
        return fbMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch inspects only grantResults[0], because every request made here asks for a
        // single permission; a null or empty array counts as a denial.
        switch (requestCode) {
            // Code 12 is the camera path: a grant goes to Navigator.takePicture with this fragment
            // as target, and a denial queues a settings dialog tagged 1446 that names the app.
            case 12: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Navigator
                            .takePicture(BaseLocationFragment.this);
                } else {
                    ((BaseMtripActivity) getActivity()).sendSettingsMessageDialogDelay(
                            getString(R.string.Cancel),
                            getString(R.string.Settings),
                            getString(R.string
                                    .Please_turn_on__Camera__under_permissions_for_STRING_app__,
                                    getString(R.string.app_icone_name)
                            ),
                            1446
                    );
                }
            }
            break;
            // Code 81 comes from requestStoragePermission: a grant opens the gallery picker, and a
            // denial queues the storage settings dialog tagged 1447.
            case 81: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Navigator.pickImageFromGallery(
                            BaseLocationFragment.this);
                } else {
                    ((BaseMtripActivity) getActivity()).sendSettingsMessageDialogDelay(
                            getString(R.string.Cancel),
                            getString(R.string.Settings),
                            getString(R.string
                                    .Please_turn_on__Storage__under_permissions_for_STRING_app__,
                                    getString(R.string.app_icone_name)
                            ),
                            1447
                    );
                }
            }
            break;
            // Code 51 acts only on denial; a grant needs no follow-up in this method.
            case 51: {
                if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ((BaseMtripActivity) getActivity())
                            .sendSettingsMessageDialogDelay(
                                    getString(R.string.Cancel),
                                    getString(R.string.Settings),
                                    getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                                    1445
                            );
                }
            }
            break;
            case 5151: {
                if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // For 5151 the settings prompt appears only when the system reports that a
                    // rationale should be shown, so a denial without a rationale passes silently.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ((BaseMtripActivity) getActivity())
                                .sendSettingsMessageDialogDelay(
                                        getString(R.string.Cancel),
                                        getString(R.string.Settings),
                                        getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                                        1445
                                );
                    }
                }
            }
            break;
            // Request codes not listed above are ignored here after the superclass has seen them.
            default: {
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isLocationAllowed should give the same answer at resume and at pause, so that every
        // registration is paired with its removal.
        if (isLocationAllowed()) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(resultReceiver, resultFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isLocationAllowed()) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(resultReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these after onDestroy is safe for the receiver pairing, because onPause, which
        // unregisters it, always runs before onDestroy.
        resultFilter = null;
        resultReceiver = null;
    }

    /**
     * Only broadcasts with this action reach the receiver below.
     */
    private IntentFilter resultFilter = new IntentFilter(
            "com.velbevik.dl3");
    private BroadcastReceiver resultReceiver;


    {
        // An instance initializer builds the receiver during construction, so it already exists
        // when onResume first registers it.
        this.resultReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                try {
                    if (isActivityGone()) {
                        return;
                    }
                    Location location = null;
                    if (intent != null) {
                        // The runtime type of the "BRODCAST_INFO_INTENT" extra picks the branch:
                        // ConnectionResult, Status, or anything else, including a missing extra.
                        Parcelable intentParcel = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                        if (intentParcel instanceof ConnectionResult) {
                            ConnectionResult result = (ConnectionResult) intentParcel;
                            if (result.hasResolution()) {
                                // Launches the Google Play services resolution screen on the host
                                // activity with request code 55, so the outcome arrives in the
                                // activity's onActivityResult; a failure to launch is caught
                                // below.
                                result.startResolutionForResult(BaseLocationFragment.this.getActivity(), 55);
                            } else if (!AppUtils.isBlank(result.getErrorMessage())) {
                                Navigator.showOkMessageDialog((BaseMtripActivity) getActivity(), result.getErrorMessage());
                            } else {
                                // With neither a resolution nor a message, the parcel's toString
                                // is shown so the user still sees something.
                                Navigator.showOkMessageDialog((BaseMtripActivity) getActivity(), intentParcel.toString());
                            }
                        } else if (intentParcel instanceof Status) {
                            Status status = (Status) intentParcel;

                            if (status.hasResolution()) {
                                status.startResolutionForResult(BaseLocationFragment.this.getActivity(), 55);
                            } else if (!AppUtils.isBlank(status.getStatusMessage())) {
                                Navigator.showOkMessageDialog((BaseMtripActivity) getActivity(), status.getStatusMessage());
                            } else {
                                Navigator.showOkMessageDialog((BaseMtripActivity) getActivity(), intentParcel.toString());
                            }
                        } else {
                            // Missing int extras arrive as -1, and the location is passed only
                            // when the extra really is a Location; otherwise it is null.
                            onLocationResult(
                                    intent.getIntExtra("fbMode", -1),
                                    intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1),
                                    intent.hasExtra("BRODCAST_INFO_INTENT") && intentParcel instanceof Location ? (Location) intent.getParcelableExtra("BRODCAST_INFO_INTENT") : location
                            );
                        }
                    } else {
                        // A null intent still notifies the subclass, with -1, -1 and no location.
                        onLocationResult(-1, -1, null);
                    }
                } catch (Exception e) {
                    // Any exception, such as a cast failure or a failed resolution launch, is
                    // reported instead of escaping the broadcast dispatch.
                    AndroidUtils.reportException(e, false);
                }
            }
        };
    }

    /**
     * Receives what the broadcast carried: resultFBMode and requestServer are -1 when absent, and
     * location may be null.
     */
    abstract public void onLocationResult(int resultFBMode, int requestServer, Location location);

    /**
     * The parent fragment takes precedence over the activity; null comes back when neither
     * implements FavoriteChangeListener.
     */
    public final RoutingOptionsFragment.FavoriteChangeListener getCallback() {
        if (this.getParentFragment() instanceof RoutingOptionsFragment.FavoriteChangeListener) {
            return (RoutingOptionsFragment.FavoriteChangeListener) this.getParentFragment();
        } else {
            return this.getActivity() instanceof RoutingOptionsFragment.FavoriteChangeListener ? (RoutingOptionsFragment.FavoriteChangeListener) this.getActivity() : null;
        }
    }

    /**
     * Does nothing when isLocationAllowed is false, so a fragment that never listens never starts
     * the service either. The receiver reads a request code back from the broadcast's
     * "LOCATION_SERVICE_REQUEST_CODE" extra.
     */
    public final void startLocationService(int requestServer, boolean showMap) {
        if (isLocationAllowed()) {
            LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), showMap, requestServer);
        }
    }


}
