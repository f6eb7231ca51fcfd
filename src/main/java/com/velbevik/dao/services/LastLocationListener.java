/*
 * Keeps the service and job parameters of a periodic location job. When the last-location request
 * completes, it hands them and the finished task to LocationJobService.onLastLocationComplete.
 */
package com.velbevik.dao.services;

import android.app.job.JobParameters;
import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Hands the last known location of a periodic job back to LocationJobService.
 */
final class LastLocationListener implements OnCompleteListener<Location> {

    private final LocationJobService service;

    private final JobParameters params;

    LastLocationListener(LocationJobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public final void onComplete(Task<Location> task) {
        // The task is passed on whether it succeeded or failed; the service decides and handles
        // the job's parameters.
        LocationJobService.onLastLocationComplete(this.service, this.params, task);
    }
}
