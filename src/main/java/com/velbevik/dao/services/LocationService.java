/*
 * Keeps a fused-location subscription running and passes each fix on to app components through
 * local broadcasts. The static helpers run from an activity: they check permission and settings,
 * then start the service with a mode extra and a request code extra. onStartCommand posts each
 * start intent to a HandlerThread. handleStartIntent queues intents that have positive codes in
 * pendingIntents and fetches the last known location, and handleLastLocation branches on the code
 * to subscribe, stop or broadcast. The LocationCallback empties pendingIntents on each fix and
 * sends one broadcast per request code. After 10 m or more of movement it runs the destination
 * check and the geofence update. The GPS_MODE, geofence and tracking preferences decide whether
 * updates stop or drop to balanced power.
 */
package com.velbevik.dao.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.aruba.guide.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Background service that tracks location for activities, geofences and destination checks. It
 * answers through local broadcasts on action "com.velbevik.dl3", with extras "fbMode" and
 * "LOCATION_SERVICE_REQUEST_CODE" plus an optional payload.
 */
@SuppressLint({"Registered", "StaticFieldLeak"})
public class LocationService extends Service implements ResultCallback {

    public static String keyA = "TEHTHRT";
    public static String keyB = "TEHTHrw131eRT";

    public static int defaultRequestCode = 399;

    // Every sendLocationBroadcast call changes and resends this one Intent, so each call must set
    // both code extras and either set or remove the payload extra. Otherwise values from the
    // previous broadcast would leak into the next one.
    private static final Intent broadcastIntent = new Intent("com.velbevik.dl3");

    // Created and started in onCreate and quit in onDestroy; handler posts start intents onto it
    // so they are processed off the main thread.
    private volatile HandlerThread handlerThread;
    private Handler handler;

    private LocationRequest locationRequest;
    private NotificationManager notificationManager;

    // Start intents waiting for the next fix. handleStartIntent fills it and the location callback
    // empties it, which is why the list is synchronized. stopLocationUpdates and onDestroy also
    // clear it.
    private final List<Intent> pendingIntents = Collections.synchronizedList(new ArrayList<Intent>());
    private LocationCallback locationCallback;
    protected ArrayList<Geofence> geofences = new ArrayList<>();
    GeofenceManager geofenceHelper;
    // Fix from the previous callback, read as prevLocation for the 10-metre movement check;
    // replaced by LocationProvider's value after each new fix is stored.
    private Location lastLocation = null;
    private AsyncTask<Location, Void, Void> locationTask;

    // True while the callback stores and broadcasts a fix; handleLastLocation then skips writing
    // its fetched location into LocationProvider so it does not replace the one being stored.
    boolean locationProcessing = false;
    FusedLocationProviderClient fusedLocationClient;
    // Priority of the current locationRequest, set by createLocationRequest and reset to -1 by
    // stopLocationUpdates; compared with PRIORITY_HIGH_ACCURACY to decide whether to downgrade or
    // refresh.
    int currentPriority;

    /**
     * The result of adding the geofence.
     *
     * @param result The status of adding the geofence.
     */
    @Override
    public void onResult(Result result) {
        Status status = (Status) result;
        if (status.isSuccess()) {
            AndroidUtils.noOp();
            return;
        }
        String logText = "sendStatus " + getStatusString(status);
        AndroidUtils.noOp();
        // On failure the issue flag is stored in preferences and the Status itself is broadcast as
        // the payload, with 233542343 as both mode and request code.
        if (status != null) {
            // Flag the geofence as having an issue.
            AppPreferences.getInstance(getApplicationContext()).putBoolean("IS_GEOFENCE_AS_ISSUE", true);
            sendLocationBroadcast(233542343, 233542343, status);
        }
    }

    private String getStatusString(Status status) {
        Context context = getApplicationContext();
        // Maps the three geofence status codes to their string resources; any other code gets the
        // unknown-error string.
        return status.getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ? context.getResources().getString(R.string.geofence_not_available) : status.getStatusCode() == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES ? context.getResources().getString(R.string.geofence_too_many_geofences) : status.getStatusCode() == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS ? context.getResources().getString(R.string.geofence_too_many_pending_intents) : context.getResources().getString(R.string.unknown_geofence_error);
    }

    /**
     * Shortcut to start this service from another component
     *
     * @param context Any context from which to start the service.
     */
    public static void startLocationService(Context context, boolean authorisedAccess, int requestCode) {
        Intent intent = new Intent(context, LocationService.class);
        // authorisedAccess chooses the mode extra: 1253252343 when true, 125325 otherwise;
        // handleStartIntent accepts both, so the request code is what decides the service's
        // response.
        intent.putExtra("fbMode", authorisedAccess ? 1253252343 : 125325);
        intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        context.startService(intent);
    }

    public static void startGeofenceTracking(BaseMtripActivity activity) {
        int locationSettingStatus = activity.requestLocationPermission(true, 51);
        // Any result other than 1140 or 1149 from requestLocationPermission counts as permission
        // OK.
        boolean permissionOK = (locationSettingStatus != 1140) && (locationSettingStatus != 1149);
        if (permissionOK) {
            boolean locationActive = AndroidUtils.hasLocationAccess(activity.getApplicationContext());
            if (locationActive) {
                AnalyticsLogger.logActivityView("Actived tracking geofence");
                AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
                // locationActive is always true inside this branch, so true is stored; the issue
                // flag that onResult may have set is reset next.
                pref.putBoolean("IS_GEOFENCE_ACTIVED", locationActive);
                pref.putBoolean("IS_GEOFENCE_AS_ISSUE", false);
                Intent intent = new Intent(activity, LocationService.class);
                // Mode 233342343 with request code 399221 makes handleLastLocation clear the
                // geofence helper's last location, reset IS_GEOFENCE_REGISTRED and subscribe to
                // updates.
                intent.putExtra("fbMode", 233342343);
                intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", 399221);
                activity.startService(intent);
            }
        }
    }

    public static void requestLastLocation(BaseMtripActivity activity, final OnSuccessListener<Location> callback, final int requestCode) {
        Location lastLocation = LocationProvider.getInstance().getLastLocation();
        // The cached app-wide location is tried first; when it exists and
        // checkArrivedAtDestination accepts it, the callback gets it without querying the fused
        // client or showing progress.
        if (lastLocation != null && activity.checkArrivedAtDestination(lastLocation, TripDao.getInstance(activity.getApplicationContext()), false)) {
            // A notifier à l'appelant que la localisation est ok
            callback.onSuccess(lastLocation);
            return;
        }
        // Progress id 95 is the same one onActivityLastLocation hides when hideWaiting is true.
        activity.showProgress(95);
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity.getApplicationContext());
        Task<Location> task = fusedLocationProviderClient.getLastLocation();
        // Registering with the activity ties the listener to the activity's lifecycle, so it is
        // removed when the activity stops.
        task.addOnSuccessListener(activity, new LastLocationSuccessListener(activity, requestCode, callback));
    }


    // démarrage du processus de localisation
    public static boolean requestLocationForActivity(BaseMtripActivity stepDashboardActivity, boolean authorisedAccess, final int serviceRequestCode) {
        // Returns true only when a settings check or a service start was launched; returns false
        // for a null activity, a second permission request, or a GPS prompt.
        if (stepDashboardActivity == null) {
            return false;
        }
        int permissionCheck = stepDashboardActivity.requestLocationPermission(false, 51);
        boolean atDestination = false;

        // A result of 1148 triggers a second permission request, using action 5151 instead of 51
        // for request code 3992. If that yields 1149, a broadcast with mode 1253252 and the
        // caller's code is sent directly, without the service.
        if (permissionCheck == 1148) {
            int action = 51;
            if (serviceRequestCode == 3992) {
                action = 5151;
            }
            permissionCheck = stepDashboardActivity.requestLocationPermission(authorisedAccess, action);
            if (permissionCheck == 1149) {
                Intent intent = new Intent("com.velbevik.dl3");
                intent.putExtra("fbMode", 1253252);
                intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", serviceRequestCode);
                LocalBroadcastManager.getInstance(stepDashboardActivity).sendBroadcast(intent);
            }
            return atDestination;
        }

        // The GPS check only runs with authorisedAccess; when checkGpsEnabled returns true the
        // method returns false here.
        boolean needGps = !authorisedAccess ? false : stepDashboardActivity.checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
        if (needGps) {
            return atDestination;
        }
        // si la carte est active et le resultat est pour la carte -> testé le gps haute précision
        if ((stepDashboardActivity instanceof MapViewActivity || stepDashboardActivity instanceof MapViewRoutingActivity) && serviceRequestCode == 3992) {

            // Only map activities asking with code 3992 get a high-accuracy settings check (2 s
            // interval, 1 s fastest); what happens next is left to SettingsSuccessListener and
            // SettingsFailureListener.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(2 * DateUtils.SECOND_IN_MILLIS);
            locationRequest.setFastestInterval(DateUtils.SECOND_IN_MILLIS);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(stepDashboardActivity);

            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(stepDashboardActivity, new SettingsSuccessListener(stepDashboardActivity, authorisedAccess, serviceRequestCode));
            task.addOnFailureListener(stepDashboardActivity, new SettingsFailureListener(stepDashboardActivity));
            // True here means the check was launched, not that the settings are satisfied.
            atDestination = true;
        } else {
            startLocationService(stepDashboardActivity, authorisedAccess, serviceRequestCode);
            atDestination = true;
        }
        return atDestination;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: the thread must be started before getLooper is used. locationRequest must
        // be built before any posted start intent reaches requestLocationUpdates.
        handlerThread = new HandlerThread("MyCustomService.HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        geofenceHelper = new GeofenceManager(getApplicationContext());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult != null) {
                    try {
                        Location curLocation = locationResult.getLastLocation();
                        boolean waitingForGPS = isWaitingForGps();
                        // While WaitingGPSFragment reports auto-center, each fix also posts a
                        // notification; notificationManager is only created in onCreate when this
                        // flag was already true then.
                        if (waitingForGPS) {
                            String locationAsString = "Unknown location";
                            if (curLocation != null) {
                                locationAsString = "(" + curLocation.getLatitude() + ", " + curLocation.getLongitude() + ")";
                            }
                            // Get notification builder
                            NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(LocationService.this, "ALERT_CHANNEL_1");
                            // Create notification
                            DateFormat dateInstance = DateFormat.getDateTimeInstance();
                            // The fixed id 12345678 makes each fix replace the previous
                            // notification instead of adding one; ongoing, priority 1 and
                            // auto-cancel follow from waitingForGPS being true here.
                            notificationManager.notify(12345678,
                                    builder
                                            .setContentText(locationAsString)
                                            .setContentTitle("Location Updated: " + dateInstance.format(new Date()))
                                            .setOngoing(waitingForGPS)
                                            .setPriority(waitingForGPS ? 1 : 0).setAutoCancel(waitingForGPS)
                                            .setSmallIcon(R.mipmap.icon)
                                            .setTicker(locationAsString)
                                            .setWhen(System.currentTimeMillis())
                                            .build()
                            );
                        }

                        // 121120 is both the default and the normal-mode value compared against
                        // below.
                        int preferedGPSMode = AppPreferences.getInstance(getApplicationContext()).getInt("GPS_MODE", 121120);

                        // Captured before lastLocation is replaced so the distance check in
                        // finally compares against the previous fix.
                        Location prevLocation = lastLocation;

                        LocationService.this.getClass().getName();
                        new Diagnostics((byte) 0);
                        locationProcessing = true;
                        new StringBuilder("  onLocationChanged ").append(curLocation);
                        AndroidUtils.noOp();
                        try {
                            LocationProvider.getInstance().setLocation(curLocation);
                            lastLocation = LocationProvider.getInstance().getLastLocation();

                            List<Intent> brodcastedItents = getPendingIntents();
                            // per avoid 'Concurrent...'
                            ArrayList<Intent> localClone = new ArrayList<>(brodcastedItents);
                            getPendingIntents().clear();
                            if (localClone.size() > 0) {
                                ArrayList<Integer> actionsSended = new ArrayList<>();
                                for (int i = 0; i < localClone.size(); i++) {
                                    Intent intent = localClone.get(i);
                                    int serviceCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                                    // Duplicate codes are skipped, so each code gets one broadcast
                                    // per fix; in normal mode only 45535 and 45525 are answered.
                                    // Example: queued 45535, 3992, 45535 in normal mode send one
                                    // broadcast, for 45535.
                                    if (actionsSended.contains(serviceCode) || (preferedGPSMode == 121120 && !(serviceCode == 45535 || serviceCode == 45525))) {
                                        continue;
                                    }
                                    actionsSended.add(serviceCode);
                                    // Each answer reuses the queued intent's mode extra and
                                    // carries the stored lastLocation as payload.
                                    sendLocationBroadcast(intent.getIntExtra("fbMode", -1), serviceCode, lastLocation);
                                }

                            } else {
                                // With nothing queued, a broadcast with mode 125325 and code -1 is
                                // sent only outside normal mode.
                                if (preferedGPSMode != 121120) {
                                    sendLocationBroadcast(125325, -1, curLocation);
                                }
                            }
                        } catch (Exception ignored) {
                            AndroidUtils.reportException(ignored, false);
                        } finally {
                            // Runs even if storing or broadcasting threw. The destination check
                            // and geofence update run on the first fix or after more than 10 m of
                            // movement; a fix 8 m from the previous one skips both.
                            locationProcessing = false;
                            // on ne fait les opérations données que si nous sommes à plus de 10 mètres
                            if (prevLocation == null || MapUtils.distanceMeters(prevLocation.getLatitude(),
                                    prevLocation.getLongitude(), curLocation.getLatitude(), curLocation.getLongitude()) > 10.0) {
                                checkUserAtDestination(curLocation);
                                geofenceHelper.updateGeofences(curLocation);
                            }
                            AppPreferences pref = AppPreferences.getInstance(getApplicationContext());

                            boolean normalMode = pref.getInt("GPS_MODE", 121120) == 121120;
                            // Same test as refreshLocationUpdates. In normal mode with neither
                            // geofence nor tracking active, updates stop after this fix. Otherwise
                            // in normal mode a high-accuracy request is replaced once by balanced
                            // power, after which currentPriority no longer matches. Outside normal
                            // mode the request is kept.
                            boolean doNotTrackingGeofence = normalMode && !pref.getBoolean("IS_GEOFENCE_ACTIVED", false) && !pref.getBooleanPref("HAS_TRACKING_ACTIVED");
                            // nous sommes en connextion normale
                            if (doNotTrackingGeofence) {
                                // si le tracking du geofence est arrété alors on arrete les mises à jour
                                stopLocationUpdates();
                            } else if (normalMode) {
                                // Nous passons en réseaux lent/normal par défaut
                                if (currentPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                                    // pour écconomiser la baterrie on passe En mode lent (balance energie et
                                    // précision)
                                    createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                    requestLocationUpdates();
                                }
                            }
                        }
                    } catch (Exception exc) {
                        AndroidUtils.reportException(exc, false);
                    }
                }
            }
        };

        // Starts at high accuracy; in normal mode the first fix with tracking active downgrades
        // it.
        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Android Oreo require new notification channel and we must provide and ID, + legacy support
        if (isWaitingForGps()) {
            notificationManager = NotificationHelper.createChannel(getApplicationContext(), getString(R.string.Alert), "ALERT_CHANNEL_1", false);
        }
    }

    /**
     * Services start here
     *
     * @param intent
     * @param flags
     * @param startId
     * @return Service start status
     */
    @Override
    @SuppressLint("MissingPermission")
    public int onStartCommand(Intent intent, int flags, final int startId) {
        getClass().getName();
        new Diagnostics();
        try {
            // Without permission START_NOT_STICKY keeps the system from recreating the service;
            // otherwise the intent is handled on the handler thread and START_STICKY asks for a
            // restart after the process is killed.
            if (!AndroidUtils.hasLocationPermission(LocationService.this)) {
                return Service.START_NOT_STICKY;
            }
            // preprocess in unbloc threading
            handler.post(new ServiceRunnable(this, intent));
            return Service.START_STICKY;
        } catch (Exception ignored) {
            AndroidUtils.reportException(ignored, false);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AndroidUtils.noOp();
        // Updates are removed before the thread quits; removeCallbacksAndMessages(null) below
        // drops start intents still waiting on the handler.
        stopLocationUpdates();

        if (getPendingIntents() != null) {
            getPendingIntents().clear();
        }
        if (geofences != null) {
            geofences.clear();
        }
        if (locationTask != null) {
            locationTask.cancel(true);
        }
        locationTask = null;
        locationRequest = null;
        handler.removeCallbacksAndMessages(null);
        if (geofenceHelper != null) {
            geofenceHelper.release();
            geofenceHelper = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        handler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Check if user is at destination with location argument
     *
     * @param location to check
     */
    private void checkUserAtDestination(final Location location) {
        Context context = getApplicationContext();
        SettingsManager.isDevBuild();
        // Verify presence of internet connexion
        if (location != null && AndroidUtils.isNetworkConnected(getApplicationContext())) {

            boolean validLocation = MapUtils.isValidCoordinate(location.getLatitude(), location.getLongitude());
            if (!validLocation) {
                return;
            }
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                }

                @Override
                protected Boolean doInBackground(final Void... params) {
                    try {
                        boolean isUserAtDestination = BoundingBox.isLocationCovered(TripDao.getInstance(getApplicationContext()), location);
                        Context applicationContext = getApplicationContext();
                        AppPreferences settings = AppPreferences.getInstance(applicationContext);
                        // cur_sub_userAtDestination_trilio is 1 while inside, 2 after leaving and
                        // -1 when unset. Entering resets KEY_HAS_NOTIF_SENDED to false; leaving
                        // from 1 writes isUserAtDestination, which is false there. Example: stored
                        // 1 and now outside gives 2 and false, and staying outside with 2 changes
                        // nothing.
                        int prevTrilio = -1;
                        if (isUserAtDestination) {
                            prevTrilio = settings.getInt("cur_sub_userAtDestination_trilio", -1);
                            if (prevTrilio != 1) {
                                settings.putInt("cur_sub_userAtDestination_trilio", 1);
                                settings.putBoolean("KEY_HAS_NOTIF_SENDED", false);
                            }
                        } else {
                            prevTrilio = settings.getInt("cur_sub_userAtDestination_trilio", -1);
                            if (prevTrilio == 1) {
                                settings.putInt("cur_sub_userAtDestination_trilio", 2); // > que 1
                                settings.putBoolean("KEY_HAS_NOTIF_SENDED", isUserAtDestination);
                            }
                        }
                        // Sync is requested after every completed check, inside or outside.
                        SyncLauncher.requestSyncAction7(applicationContext);
                        return isUserAtDestination;
                    } catch (final Exception e) {
                        AndroidUtils.reportException(e, false);
                    }
                    return false;
                }
            }.execute();
        }
    }

    /**
     * Send broadcast from this service
     *
     * @param intent
     */
    @Override
    public void sendBroadcast(Intent intent) {
        // Overriding the Context method keeps every broadcast from this service,
        // sendLocationBroadcast included, inside the app via LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sets the location request parameters.
     */
    private void createLocationRequest(int gsmGpsAccuracy) {
        // Only replaces locationRequest; the subscription keeps the old request until
        // requestLocationUpdates is called.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(gsmGpsAccuracy);
        currentPriority = gsmGpsAccuracy;
    }

    /**
     * @return true if the user requested an autocenter operation
     */
    private boolean isWaitingForGps() {
        Context context = getApplicationContext();
        // Reads a static flag from WaitingGPSFragment; context is not used.
        return WaitingGPSFragment.isAutoCenter();
    }

    final synchronized List<Intent> getPendingIntents() {
        return pendingIntents;
    }


    private void sendLocationBroadcast(int action, int requestCode, Parcelable data) {
        // response format
        broadcastIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        broadcastIntent.putExtra("fbMode", action);
        // A null payload removes the BRODCAST_INFO_INTENT extra an earlier call may have left on
        // the shared intent.
        if (data == null) {
            broadcastIntent.removeExtra("BRODCAST_INFO_INTENT");
        } else {
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", data);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Removes location updates and drops the pending requests.
     */
    private void stopLocationUpdates() {
        AndroidUtils.noOp();
        // -1 matches no priority, so the callback's downgrade check is skipped and
        // handleLastLocation's code-2 check treats the service as not at high accuracy.
        currentPriority = -1;
        fusedLocationClient.removeLocationUpdates(locationCallback);
        getPendingIntents().clear();
    }

    /**
     * Requests location updates from the fused location client.
     */
    @SuppressLint("MissingPermission")
    final void requestLocationUpdates() {
        // Removing first leaves one subscription for the callback when this is called repeatedly;
        // Looper.myLooper() delivers fixes on the calling thread's looper, so that thread must
        // have one.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    @SuppressLint("MissingPermission")
    final void refreshLocationUpdates() {
        AppPreferences pref = AppPreferences.getInstance(getApplicationContext());
        boolean normalMode = pref.getInt("GPS_MODE", 121120) == 121120;
        // Unlike the callback, when tracking is needed this resubscribes with the current request
        // without changing its priority.
        boolean doNotTrackingGeofence = normalMode && !pref.getBoolean("IS_GEOFENCE_ACTIVED", false) && !pref.getBooleanPref("HAS_TRACKING_ACTIVED");
        // nous sommes en connexion normale et le tracking ne fonctionnel pas
        if (doNotTrackingGeofence) {
            // nous stoppons les mises à jour
            stopLocationUpdates();
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * Handles the last known location received for an activity request.
     */
    static void onActivityLastLocation(BaseMtripActivity activity, int requestCode, boolean hideWaiting, OnSuccessListener<Location> listener, Location location) {
        // An invalid last location falls back to requestLocationForActivity with authorisedAccess
        // true, which may show the GPS prompt or start the service.
        boolean validLocation = MapUtils.isValidLocation(location);
        if (!validLocation) {
            // no usable last location: start a real location request
            requestLocationForActivity(activity, true, requestCode);
            return;
        }
        if (hideWaiting) {
            activity.hideProgress(95);
        }
        // The listener runs only when checkArrivedAtDestination accepts the location;
        // validLocation is always true at this point.
        if (activity.checkArrivedAtDestination(location, TripDao.getInstance(activity.getApplicationContext()), validLocation) && listener != null) {
            listener.onSuccess(location);
        }
    }

    static void startLocationServiceFor(BaseMtripActivity activity, boolean authorisedAccess, int requestCode) {
        startLocationService(activity, authorisedAccess, requestCode);
    }

    /**
     * Asks the user to change the location settings when a resolution is available.
     */
    static void resolveLocationSettings(BaseMtripActivity activity, Exception exception) {
        // 6: resolution required
        if (((ApiException) exception).getStatusCode() == 6) {
            // The user's answer arrives in the activity's onActivityResult with request code 55.
            try {
                ((ResolvableApiException) exception).startResolutionForResult(activity, 55);
            } catch (IntentSender.SendIntentException ignored) {
                // ignored
            }
        }
    }

    /**
     * Processes a start intent on the service handler thread.
     */
    @SuppressLint("MissingPermission")
    static void handleStartIntent(LocationService service, Intent intent) {
        service.getClass().getName();
        Diagnostics diagnostics = new Diagnostics();
        int requestCode = -1;
        int mode;
        if (intent != null) {
            mode = intent.getIntExtra("fbMode", -1);
        } else {
            mode = -1;
        }
        // Only the three modes set by startLocationService and startGeofenceTracking are handled;
        // other modes and null intents are ignored. Intents with positive codes are queued to be
        // answered on the next fix. The last known location is fetched in any case, with -1 as the
        // code when the intent has none.
        if (mode == 1253252343 || mode == 125325 || mode == 233342343) {
            if (intent != null) {
                requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
            }
            if (intent != null && requestCode > 0) {
                service.getPendingIntents().add(intent);
            }
            service.fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new LocationSuccessListener(service, diagnostics, requestCode))
                    .addOnFailureListener(new LocationFailureListener(service));
        }
    }

    /**
     * Handles the last known location fetched for a service request.
     */
    static void handleLastLocation(LocationService service, int requestCode, Location location) {
        try {
            // Code 2 refreshes updates when not at high accuracy, then continues to the broadcast
            // below.
            if (requestCode == 2 && service.currentPriority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                service.refreshLocationUpdates();
            }
            // 121120 broadcasts without a payload, so receivers get only mode and code.
            if (requestCode == 121120) {
                service.refreshLocationUpdates();
                AndroidUtils.noOp();
                service.sendLocationBroadcast(1253252343, requestCode, null);
                return;
            }
            if (requestCode == 399221) {
                // After onDestroy the helper is null, and nothing is subscribed.
                if (service.geofenceHelper == null) {
                    return;
                }
                service.geofenceHelper.clearLastLocation();
                AppPreferences.getInstance(service.getApplicationContext()).putBoolean("IS_GEOFENCE_REGISTRED", false);
                service.requestLocationUpdates();
                return;
            }
            if (requestCode == 399441) {
                service.refreshLocationUpdates();
                return;
            }
            // && binds tighter than ||, so the location is broadcast when valid or for any code
            // other than 45525 and 45535. Those two are answered here only with a valid fix;
            // otherwise the callback answers them from pendingIntents.
            if (MapUtils.isValidLocation(location) || requestCode != 45525 && requestCode != 45535) {
                new StringBuilder("  onLocationChanged ").append(location);
                AndroidUtils.noOp();
                try {
                    if (!service.locationProcessing) {
                        LocationProvider.getInstance().setLocation(location);
                    }
                    service.sendLocationBroadcast(1253252343, requestCode, LocationProvider.getInstance().getLastLocation());
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }
            // Every path that reaches here resubscribes, whether or not a broadcast was sent.
            service.requestLocationUpdates();
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

}
