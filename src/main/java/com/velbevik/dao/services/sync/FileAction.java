/*
 * Runs a queued file task on the sync service and turns the queue's result into a status on a
 * shared intent with request code 15. The task marks itself succeeded, then processQueue runs the
 * queue. A status is sent only while the service is still running, mapping -1 to 122, 0 to 125 and
 * anything else to 121.
 */
package com.velbevik.dao.services.sync;

import android.content.Intent;

import com.velbevik.api.UserDataSync;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.CancelCheck;

public final class FileAction {

    private static final Intent actionIntent = new Intent("com.velbevik.dl5");

    public static void execute(String name, final AutoSyncManadgerIntentService service) {
        AutoSyncManadgerIntentService.Task2 task = new AutoSyncManadgerIntentService.Task2("") {
            @Override public final void run() {
                this.succeeded = true;
                service.getApplicationContext();
                new CancelCheck() {
                    @Override public boolean isActive() {
                        return service.isRunning();
                    }

                    @Override public void updateProgress(final double[] progress, final String message, DownloadItem item) {
                        service.broadcastProgress(progress, message, null);
                    }
                };
                UserDataSync.isEnabled();
            }
        };
        // The task must be enqueued before processQueue, which runs it and returns the code mapped
        // below.
        service.enqueueTask(task);
        int result = service.processQueue(FileAction.actionIntent);
        if(service.isRunning()) {
            if(result != -1) {
                if(result != 0) {
                    service.sendStatus(FileAction.actionIntent, 121, 15);
                }
                else {
                    service.sendStatus(FileAction.actionIntent, 125, 15);
                }
            }
            else {
                service.sendStatus(FileAction.actionIntent, 122, 15);
            }
        }
    }
}
