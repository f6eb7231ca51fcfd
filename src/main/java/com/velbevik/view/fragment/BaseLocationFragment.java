/*
 * Base for fragments that react to location results sent by local broadcast. A receiver is
 * registered in onResume and unregistered in onPause, and it turns each broadcast into either an
 * error dialog or a call to the abstract onLocationReceived. Error payloads (a ConnectionResult or
 * Status extra, or the given fbMode value) are acted on only when the fragment is a
 * WaitingGpsGreenTextFragment or a BaseMapFragment. Every other broadcast passes its mode, request
 * code and any Location extra straight through. requestLocationSettings hands a settings request
 * to LocationService through the host activity.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.Navigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.BaseMapFragment;

/**
 * Receives "com.velbevik.dl3" local broadcasts only between onResume and onPause.
 */
public abstract class BaseLocationFragment extends BaseMtripFragment {

    private IntentFilter receiverFilter = new IntentFilter("com.velbevik.dl3");
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null intent reports "no location" with -1 for both codes before the activity
                // check, so subclasses must accept a null location even while finishing.
                if (intent == null) {
                    onLocationReceived(-1, -1, null);
                    return;
                } else {
                    AndroidUtils.noOp();
                }
                // Dialogs and resolution flows below need a live activity, so broadcasts that
                // arrive while it is gone are dropped.
                if (isActivityFinishing()) {
                    return;
                }

                Parcelable parc = intent.getParcelableExtra("BRODCAST_INFO_INTENT");

                // Picks the error branch. For example, an intent with that fbMode value but no
                // extra enters here and then returns at the null check without calling
                // onLocationReceived.
                if ((intent.getIntExtra("fbMode", -1) == 233542343) ||
                        parc instanceof ConnectionResult || parc instanceof Status) {
                    if (BaseLocationFragment.this instanceof WaitingGpsGreenTextFragment ||
                            BaseLocationFragment.this instanceof BaseMapFragment) {

                        if (parc == null) {
                            return;
                        }
                        if (parc instanceof ConnectionResult) {
                            ConnectionResult connectionResult = (ConnectionResult) parc;
                            if (connectionResult.hasResolution()) {
                                // Resolution is started from the activity with request code 55, so
                                // its result goes to the activity's onActivityResult, not to this
                                // fragment.
                                connectionResult.startResolutionForResult(getActivity(), 55);
                            } else if (!AppUtils.isBlank(connectionResult.getErrorMessage())) {
                                // The dialog text is the error message when it is not blank,
                                // otherwise the result's toString.
                                Navigator.showOkMessageDialog(((BaseMtripActivity) getActivity()), connectionResult.getErrorMessage());

                            } else {
                                Navigator.showOkMessageDialog(((BaseMtripActivity) getActivity()), parc.toString());

                            }
                        } else if (parc instanceof Status) {
                            Status resultSt = (Status) parc;
                            if (resultSt.hasResolution()) {
                                ((Status) parc).startResolutionForResult(getActivity(),
                                        55);
                            } else if (!AppUtils.isBlank(resultSt.getStatusMessage())) {
                                Navigator.showOkMessageDialog(
                                        ((BaseMtripActivity) getActivity()),
                                        resultSt.getStatusMessage());
                            } else {
                                Navigator.showOkMessageDialog(
                                        ((BaseMtripActivity) getActivity()),
                                        parc.toString());
                            }
                        }


                        // After a dialog or resolution has been started, the subclass still gets a
                        // callback telling it that no fix arrived.
                        onLocationReceived(-1, -1, null);

                        return;
                    } else {
                        // Location errors are only handled by the GPS waiting and map fragments
                        return;
                    }
                } else {
                    Location toSend = null;
                    // Any extra that is not a Location is passed on as null.
                    if (parc != null && parc instanceof Location) {
                        toSend = (Location) parc;
                    }
                    // Missing extras default to -1 for both the mode and the request code.
                    onLocationReceived(
                            intent.getIntExtra("fbMode", -1),
                            intent.getIntExtra(
                                    "LOCATION_SERVICE_REQUEST_CODE", -1), toSend);
                }

            } catch (Exception e) {
                // Any exception is reported instead of propagating out of onReceive.
                AndroidUtils.reportException(e, false);
            }

        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are received only while resumed; onPause removes the receiver from the same
        // application-context manager.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                locationReceiver, receiverFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                locationReceiver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Safe to null here because onPause has already unregistered the receiver.
        receiverFilter = null;
        locationReceiver = null;
    }

    /**
     * Contract for subclasses: mode -1, localMode -1 and a null location mean a null intent or a
     * handled location error.
     */
    public abstract void onLocationReceived(int mode, int localMode,
                                            Location location);

    public final void requestLocationSettings(boolean toast) {

        // Passes the toast flag and request code 3992 along; the cast requires the host to be a
        // BaseMtripActivity.
        LocationService.requestLocationForActivity(((BaseMtripActivity) getActivity()), toast, 3992);
    }

}
