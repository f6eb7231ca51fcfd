/*
 * Runs a periodic job that, when location permission is granted, requests the last known location
 * from the fused provider and registers a LastLocationListener on that request.
 * onLastLocationComplete, on success, starts a background LocationTask that calls
 * LocationJobHelper.onLocationJob through finishJob and ends the job. scheduleJob leaves an
 * existing job alone unless invalidate is true, in which case it cancels it and registers it
 * again. The service keeps the latest task in locationTask, cancelling an unfinished earlier one
 * first.
 */
package com.velbevik.dao.services;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.LocationJobHelper;

import java.lang.ref.WeakReference;

public class LocationJobService extends android.app.job.JobService {
    private static final int REPEATER_JOB_ID = 1268934;

    public static void scheduleJob(Context context, boolean invalidate) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler == null) return;

        ComponentName serviceName = new ComponentName(context, LocationJobService.class);
        // Below API 24 getPendingJob does not exist, so all pending jobs are scanned for the id;
        // from 24 on the job is looked up directly.
        boolean hasBeenScheduled = false;
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (tm != null) {
            if (Build.VERSION.SDK_INT < 24) {
                for (JobInfo jobInfo : tm.getAllPendingJobs())
                    if (jobInfo.getId() == REPEATER_JOB_ID) {
                        hasBeenScheduled = true;
                    }
            } else {
                hasBeenScheduled = tm.getPendingJob(REPEATER_JOB_ID) != null;

            }
        }

        // Without invalidate an existing job is kept and the method returns; with it the job is
        // cancelled and rescheduled below with the current settings.
        if (hasBeenScheduled) {
            if (invalidate) {
                jobScheduler.cancel(REPEATER_JOB_ID);
                AndroidUtils.noOp();
            } else {
                AndroidUtils.noOp();
                return;
            }
        }

        tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = 0;
        if (tm != null) {

            JobInfo.Builder builder = new JobInfo.Builder(REPEATER_JOB_ID, serviceName);

            // From API 24 the interval is the platform's minimum period; below it is set to 15 *
            // 60 * 1000 = 900000 ms, fifteen minutes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                long minPeriodMillis = JobInfo.getMinPeriodMillis();
                builder.setPeriodic(minPeriodMillis);
            } else {
                builder.setPeriodic(15 * 60 * 1000);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The battery-not-low constraint exists only from API 26.
                builder.setRequiresBatteryNotLow(true);
            }
            // Some network connection is required, so the job waits while the device is offline.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false);
            result = tm.schedule(builder.build());
        }

        // result stays 0, the failure code, when no scheduler was obtained.
        if (result == JobScheduler.RESULT_SUCCESS) {
            AndroidUtils.noOp();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtils.noOp();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AndroidUtils.noOp();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AndroidUtils.noOp();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AndroidUtils.noOp();
        // With neither fine nor coarse permission the job ends at once; false tells the scheduler
        // no work is still running.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnCompleteListener(new LastLocationListener(this, params));
        // true keeps the job open until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AndroidUtils.noOp();
        return false;
    }

    // Called by the location task once a location was received
    static void finishJob(LocationJobService service, JobParameters params) {
        LocationJobHelper.onLocationJob();
        AndroidUtils.noOp();
        // false asks for no retry; the periodic schedule still runs the job again next period.
        service.jobFinished(params, false);
    }

    // Called when the last known location request completes
    static void onLastLocationComplete(LocationJobService service, JobParameters params, Task<Location> task) {
        if (task.isSuccessful()) {
            Location location = task.getResult();
            // At most one task runs at a time: an unfinished earlier one is cancelled before a new
            // one starts.
            if (service.locationTask != null && !service.locationTask.isCancelled()) {
                service.locationTask.cancel(true);
            }
            service.locationTask = new LocationTask(params, service);
            service.locationTask.execute(location);
        } else {
            AndroidUtils.noOp();
        }
        // Runs right after the task is started, and also when the location request failed; true
        // asks the scheduler to reschedule this run.
        service.jobFinished(params, true);
    }

    private static final class LocationTask extends AsyncTask<android.location.Location, Void, Void> {

        /**
         * Weak, so the task does not keep a destroyed service alive; handleLocations does nothing
         * once it has been cleared.
         */
        private final WeakReference<LocationJobService> serviceRef;
        private final JobParameters jobParams;

        private LocationTask(JobParameters jobParameters, LocationJobService locationJobService) {
            serviceRef = new WeakReference<>(locationJobService);
            jobParams = jobParameters;
        }

        @Override
        protected Void doInBackground(Location... locations) {
            return handleLocations(locations);
        }

        private Void handleLocations(Location... locations) {
            try {
                if (serviceRef == null) {
                    return null;
                }
                // With no locations the job is not finished by the task.
                if (locations == null || locations.length <= 0) {
                    return null;
                }

                LocationJobService locationJobService = serviceRef.get();
                if (locationJobService == null) {
                    return null;
                }

                locationJobService.getApplicationContext();
                // finishJob, including LocationJobHelper.onLocationJob, runs on the task's
                // background thread.
                finishJob(locationJobService, jobParams);

            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
            return null;
        }

    }

    /**
     * Package-private so the static helpers can replace and cancel it.
     */
    LocationTask locationTask;
}
