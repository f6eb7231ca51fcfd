/*
 * Base activity that turns local broadcasts on the com.velbevik.dl3 action into location updates
 * or error handling for its subclass. The receiver is registered in onResume and removed in
 * onPause, so only a resumed screen gets them. A geofence-issue fbMode or a ConnectionResult or
 * Status payload calls onLocationFailed and then starts the payload's resolution under request
 * code 55 or shows its message; other broadcasts pass fbMode, request code and Location to
 * onLocationUpdate.
 */
package com.velbevik.view;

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

public abstract class BaseLocationActivity extends BaseMtripActivity {

    private IntentFilter locationFilter = new IntentFilter(
            "com.velbevik.dl3");
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ( intent != null ){
                    String message = "starting dealing with BroadcastReceiver in BaseLocationFragment "
                            + intent.getIntExtra("fbMode", -1);
                    AndroidUtils.noOp();
                }

                // Broadcasts that arrive while the screen is finishing are dropped.
                if (isFinishing())
                    return;

                // These defaults reach onLocationUpdate unchanged when the intent is null, giving
                // (-1, -1, null).
                int statusCode = -1;
                int fbMode = -1;


                Parcelable parcelable = null;
                Location currentLocation = null;
                if (intent != null){
                    parcelable = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                    fbMode = intent.getIntExtra("fbMode", -1);

                    boolean IS_GEOFENCE_AS_ISSUE = fbMode == 233542343;

                    if (
                        IS_GEOFENCE_AS_ISSUE ||
                        // Google services error
                        (parcelable instanceof ConnectionResult) ||
                        (parcelable instanceof Status)
                    ) {
                        // The subclass is told first, so a geofence issue without payload still
                        // reaches onLocationFailed before returning.
                        onLocationFailed();

                        Object errParcelable = parcelable;

                        if (errParcelable == null)
                            return;

                        if (errParcelable instanceof ConnectionResult){
                            ConnectionResult connResultErr = (ConnectionResult) errParcelable;
                            if (connResultErr.hasResolution()){
                                // Request code 55 is the one BaseMtripActivity.onActivityResult
                                // turns into the stored geofence flags.
                                connResultErr.startResolutionForResult(BaseLocationActivity.this, 55);
                            } else {
                                // Without a resolution the error message is shown, or the
                                // payload's toString when that message is blank.
                                if (!AppUtils.isBlank(connResultErr.getErrorMessage())){
                                    Navigator.showOkMessageDialog(BaseLocationActivity.this, connResultErr.getErrorMessage());
                                } else {
                                    Navigator.showOkMessageDialog(BaseLocationActivity.this, parcelable.toString());
                                }
                            }
                            return;
                        }
                        if (errParcelable instanceof Status){
                            Status status = (Status) errParcelable;
                            if (status.hasResolution()){
                                ((Status) errParcelable).startResolutionForResult(BaseLocationActivity.this, 55);
                            }else{
                                if (!AppUtils.isBlank(status.getStatusMessage())){
                                    Navigator.showOkMessageDialog(BaseLocationActivity.this, status.getStatusMessage());
                                }else{
                                    Navigator.showOkMessageDialog(BaseLocationActivity.this, parcelable.toString());
                                }
                            }
                            return;
                        }
                        // A geofence issue whose payload is neither type ends here with no update.
                        return;
                    } else {
                        // no issue: forward the location
                        currentLocation = parcelable != null && parcelable instanceof Location ? (Location) parcelable : null;
                        statusCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                    }
                }
                onLocationUpdate(fbMode, statusCode, currentLocation);
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
    };

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // onPause, which unregisters the receiver, runs before onDestroy, so these are cleared
        // only after unregistering.
        locationReceiver = null;
        locationFilter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    locationReceiver,
                    locationFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                locationReceiver);

    }

    /**
     * Sealed here, so subclasses cannot replace how LocationService is started or stopped for
     * reqCode.
     */
    @Override
    public final void setLocationTracking(int reqCode, boolean on) {
        LocationService.startLocationService(this, on, reqCode);
    }

    /**
     * Subclasses receive fbMode and request code as -1 when missing, and a null location unless
     * the payload was a Location.
     */
    public abstract void onLocationUpdate(int fbMode, int requestCode, Location lastLocation);
    /**
     * Empty by default; called for each error broadcast before any resolution or message.
     */
    public void onLocationFailed() {
    }

}
