package com.velbevik.dao.services;

/**
 * Posted when a picture transfer of action 8 failed: reports failure for action 8.
 */
final class SyncFailedTask implements Runnable {

    private final AutoSyncManadgerIntentService service;

    SyncFailedTask(AutoSyncManadgerIntentService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.sendStatus(121, 8);
    }
}
