package com.velbevik.dao.services;

/**
 * Posted once the picture transfers of action 8 completed: reports success for action 8.
 */
final class SyncCompletedTask implements Runnable {

    private final AutoSyncManadgerIntentService service;

    SyncCompletedTask(AutoSyncManadgerIntentService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.sendStatus(122, 8);
    }
}
