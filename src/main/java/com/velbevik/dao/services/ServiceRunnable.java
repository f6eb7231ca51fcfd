/*
 * Wraps an intent so that LocationService.handleStartIntent processes it on whichever thread runs
 * this Runnable.
 */
package com.velbevik.dao.services;

import android.content.Intent;

final class ServiceRunnable implements Runnable {

    private final LocationService service;

    private final Intent intent;

    public ServiceRunnable(LocationService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        LocationService.handleStartIntent(this.service, this.intent);
    }
}
