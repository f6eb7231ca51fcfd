/*
 * Refreshes guide content through NetworkHelper in two ways. syncContent queues tasks on the sync
 * service: images and labels first, then POIs, restaurants and user images for each city. It then
 * runs the queue and turns the result into a status code. updateContent does similar steps inline
 * and reports progress through CancelCheck. It can skip the work when the last update is recent,
 * can update the guide database and relink pictures, and records the update time on every exit
 * from its inner try.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.api.NetworkHelper;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.model.City;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Content update tasks.
 */
public class ContentSyncTasks {

    /**
     * Always returns true, so nothing that checks it is ever held back.
     */
    public static boolean isSyncAllowed() {

        return true;
    }


    /**
     * Sync tasks
     * @param manager : Autosync service
     */
    public static void syncContent(final AutoSyncManadgerIntentService manager) {

        final NetworkHelper networkHelper= manager.getSyncer();
        // The helper is set to silent before any task is queued, because every queued task
        // captures this one instance.
        networkHelper.setSilent(true);

        TripDao dataBase = TripDao.getInstance(manager.getApplicationContext());
        AppSettings.getInstance(manager.getApplicationContext());
        // City SKUs come from the lower-case app name; if the list is empty, only the image and
        // label tasks are queued.
        final ArrayList<String> citySkus =
                City.getCitySkus(dataBase, AppSettings.getAppNameLower());

        // Each task is only queued here and runs later inside runQueue, using the captured helper
        // and SKU.
        manager.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public final void run() {
                succeeded = networkHelper.updateImages();
                succeeded = true;
            }
        });

        manager.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public final void run() {
                succeeded = networkHelper.updateLabels();
                succeeded = true;
            }
        });


        // Three tasks are queued per city, so four cities give 2 + 4 * 3 = 14 queued tasks.
        for (final String sku : citySkus ) {

            // A stop request ends the queuing, but tasks already queued for earlier cities stay in
            // the queue.
            if (manager.isStopped())
                break;

            manager.enqueueTask(
                    new AutoSyncManadgerIntentService.Task2("") {

                @Override
                public final void run() {

                    succeeded = networkHelper.updateCityPois(sku);
                    succeeded = true;
                    return;
                }
            });

            manager.enqueueTask(
                    new AutoSyncManadgerIntentService.Task2("")
                    {
                        @Override
                        public final void run() {

                            succeeded = networkHelper.updateRestaurants(sku);
                            succeeded = true;
                            return;
                        }
                    });

            manager.enqueueTask(
                    new AutoSyncManadgerIntentService.Task2("") {
                        @Override
                        public final void run() {

                            succeeded = networkHelper.updateUserImages(sku);
                            succeeded = true;
                            return;
                        }
                    });
        }

        // The count drives the status mapping below: -1 sends 122, 0 sends 125, and any other
        // value sends 121.
        int doneTasks = manager.runQueue();

        // No status is sent at all once the service is no longer running.
        if (manager.isRunning())
            if (doneTasks != -1) {
                if (doneTasks == 0)
                    manager.sendStatus(125);
                else // some failed
                    manager.sendStatus(121);
            } else
                manager.sendStatus(122);
    }



    /**
     * Always returns true.
     */
    public static boolean isUpdateAllowed() {

        return true;
    }

    /**
     * Re-downloads guide content and, when asked, updates the guide database.
     * @param pGuide : guide to update, progress is reported for it
     * @param pContext : context, Android
     * @param pCaller : receives progress and tells whether the caller is still active
     * @param pUpdateKeywords : also update the guide database
     * @param pUpdateEap : update even if the last update is at most a day old
     * @return true if update went well
     */
    public static boolean updateContent(DownloadItem pGuide, Context pContext,
            CancelCheck pCaller, boolean pUpdateKeywords, boolean pUpdateEap) {

        // Obtained outside the try blocks; its locale supplies the language code for the database
        // update.
        AppPreferences appPreferences = AppPreferences.getInstance(pContext);

        try {
            TripDao dataBase = TripDao.getInstance(pContext);
            try {
                // Progress calls pass {progress, taskCount}. Progress starts at 18, grows by 5 per
                // city and by 20 for the database step. With three cities and keywords on, it goes
                // 18, 33, 53.
                int progress= 18, taskCount= 1;

                String LBL = pContext.getString(R.string.Updating_Content);
                ArrayList<String> citySKUs;

                pCaller.updateProgress(new double[]{progress, 0}, LBL, pGuide);

                // The early return leaves the inner try, so the finally still stores a new user
                // update time even though nothing was refreshed.
                if (! pUpdateEap)
                    if (AppUtils.absDaysBetween(
                            GuideQueries.getLastUpdateTime(
                                    dataBase,
                                    pGuide.sku),
                                System.currentTimeMillis()) <= 1)
                        return true;

                // Temporary guides skip every network step but still reach the database checks
                // below.
                if (! pGuide.isTemporary()) {

                    NetworkHelper netHelper = new NetworkHelper(pContext, dataBase);
                    netHelper.setSilent(true);

                    pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                    // The PDF temp directory is deleted before any download starts.
                    String pdfCacheBath = AppPaths.getInstance(pContext).getPdfTempDir();
                    AppUtils.deleteDirectory(new File(pdfCacheBath));

                    pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                    netHelper.updateLabels();

                    pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                    netHelper.updateImages();

                    pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                    citySKUs = City.getCitySkus(dataBase, pGuide.sku);
                    progress += 5 * citySKUs.size();

                    pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                    // Before each of the three per-city calls, the loop checks that the caller is
                    // active and the network is connected. A failed check stops the remaining
                    // cities, but the method still goes on to the database step.
                    for (String cSKU : citySKUs ) {

                        if (! pCaller.isActive() || ! AndroidUtils.isNetworkConnected(pContext))
                            break;

                        pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                        netHelper.updateCityPois(cSKU);

                        if (! pCaller.isActive() || ! AndroidUtils.isNetworkConnected(pContext))
                            break;

                        pCaller.updateProgress(new double[]{progress, + taskCount++}, LBL, pGuide);

                        netHelper.updateRestaurants(cSKU);

                        if (! pCaller.isActive() || ! AndroidUtils.isNetworkConnected(pContext))
                            break;

                        pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);
                        netHelper.updateUserImages(cSKU);

                    }
                }

                // When set, the method returns success after the network steps and the finally
                // still runs.
                if (pGuide.skipDatabaseUpdate)
                    return true;

                ContentSyncTasks.class.getName();
                new Diagnostics();

                if (pUpdateKeywords) {

                    boolean retValue = false;
                    try {

                        DatabaseManager databaseManager = DatabaseManager.getInstance(pContext);

                        // A blank SKU or a temporary guide counts as success without touching the
                        // database.
                        if (! AppUtils.isBlank(pGuide.sku) && ! pGuide.isTemporary()) {

                            progress += 20;
                            pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                            if (! pGuide.isTemporary()) {

                                // The progress pair handed over carries the current total and the
                                // next task index, so DatabaseManager continues the same counter.
                                retValue =
                                        databaseManager.update(
                                                new String[]{appPreferences.locale.getLanguage()},
                                                pGuide.sku,
                                                AppPaths.getInstance(pContext).getImportDir(),
                                                pGuide.skipDatabaseUpdate,
                                                SettingsManager.isDevBuild(), pGuide.forceUpdate,
                                                !pGuide.limited,
                                                pCaller, pGuide,
                                                new double[]{progress, taskCount++});
                            } else
                                retValue = true;
                        } else
                            retValue = true;

                        // If failed, return false
                        retValue &= pUpdateKeywords;

                        // Returns false, and the finally still records the update time.
                        if (!retValue)
                            return false;

                        pCaller.updateProgress(new double[]{progress, taskCount++}, LBL, pGuide);

                        // Pictures are linked only after a successful database update.
                        if (pUpdateKeywords)
                            Picture.linkPoiPictures(dataBase);
                    } catch (Exception e) {

                        // Exceptions here are reported with false as the second argument and
                        // swallowed, so the method still sends final progress and returns true.
                        AndroidUtils.reportException(e, false);
                    }

                }

                SettingsManager.isDevBuild();
                // Passing progress as both values marks the work as complete.
                pCaller.updateProgress(new double[]{progress, progress}, LBL, pGuide);

                return true;
            }
            catch (Throwable e) {

                // Any throwable is reported and the method falls through to return false, after
                // the finally has run.
                AndroidUtils.reportException(e, true);
            }
            finally {

                // Stores the current Unix seconds as the guide's user update time on success, on
                // failure and on early return alike.
                GuideQueries.setUserUpdate(AppUtils.currentUnixSeconds(), pGuide.sku, dataBase);
            }
        }
        catch (Throwable e) {

            // Catches a failure from TripDao.getInstance, in which case the finally never ran, and
            // anything thrown by the finally itself.
            AndroidUtils.reportException(e, true);
        }

        return false;
    }
}
