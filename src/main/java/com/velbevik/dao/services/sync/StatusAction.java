/*
 * Uploads journal and user pictures, then queues a task that exports the journal into a JSON
 * object and publishes it, and runs the queue. The queue's result becomes a status for the
 * caller's request code, sent only while the service is still running. A result of -1 gives 122, 0
 * gives 125, and anything else gives 121.
 */
package com.velbevik.dao.services.sync;

import com.velbevik.api.JournalSyncer;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.tools.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusAction {

    public static void execute(final AutoSyncManadgerIntentService service, int requestCode) {
        final JournalSyncer syncer = service.getStorageHelper();
        syncer.uploadJournalPictures(service);
        syncer.uploadUserPictures(service);
        AutoSyncManadgerIntentService.Task2 task = new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public final void run() {
                JSONObject object = new JSONObject();
                try {
                    syncer.exportJournal(object);
                    this.succeeded = syncer.publishJournal(object, service.getApplicationContext());
                }
                catch(JSONException e) {
                    // A JSON error during export or publishing is reported instead of escaping the
                    // task.
                    AndroidUtils.reportException(e, false);
                }

                this.succeeded = true;
            }
        };
        service.enqueueTask(task);
        int result = service.runQueue();
        if(service.isRunning()) {
            if(result != -1) {
                if(result != 0) {
                    service.sendStatus(121, requestCode);
                }
                else {
                    service.sendStatus(125, requestCode);
                }
            }
            else {
                service.sendStatus(122, requestCode);
            }
        }
    }
}
