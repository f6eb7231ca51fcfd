/*
 * Runs guide downloads as a background JobIntentService that turns each request into an ordered
 * queue of download tasks. Requests arrive through onStartCommand, which drops repeats whose key
 * is already in activeHashes and handles stop, status-echo and batch-start actions at once.
 * onHandleWork then calls downloadItem for one item or for each downloadable guide. downloadItem
 * builds a DownloadItem status and checks storage in processDownloadResult, then runDownloadTasks
 * queues one task per missing part and drainQueue runs them in order. The static running flag,
 * activeHashes, the progress array and the IS_DOWNLOADING_DATA preference are shared by the
 * service and its tasks, and stopDownload resets them all.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.aruba.guide.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velbevik.api.Downloader;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DataSyncService;
import com.velbevik.dao.services.sync.DownloadTasks;
import com.velbevik.model.AbstractTask;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.net.ProgressCallback;
import com.velbevik.dao.services.sync.ContentSyncTasks;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.AppPaths;
import java.io.File;

public class DownloadManadgerCTIntentService extends JobIntentService {

    /**
     * Keys from DownloadTasks.hashKey(name, ncp, speed) for accepted requests, plus one fixed key
     * for the batch action. Keys leave when runDownloadTasks finishes, when broadcastState sends
     * mode 121, 130, 131 or 125, or when stopDownload or onDestroy clears the whole list. The
     * synchronized wrapper makes each single call atomic.
     */
    private static final List<Integer> activeHashes = Collections.synchronizedList(new ArrayList<>());

    /**
     * Static, so it is shared by every instance and every task. Only enqueue sets it true;
     * stopDownload and onDestroy set it false. The batch loop, drainQueue, enqueueTask and
     * updateProgress all check it, so clearing it stops work after the task that is running.
     */
    private static boolean running = false;

    /**
     * Index 0 counts the tasks queued since the last reset, and index 1 starts at 1 and gains 1
     * per finished task. Example: with four tasks queued it is {4, 1}, and after the first task
     * succeeds it is {4, 2}.
     */
    private final double[] progress = new double[2];

    com.google.android.vending.expansion.downloader.impl.b downloader;

    /**
     * Both intents share one action string and are reused on every send, so extras from an earlier
     * broadcast stay on them until overwritten. Both are nulled in onDestroy, which is why every
     * sender checks for null first.
     */
    private Intent progressIntent = new Intent("com.velbevik.dl");

    private Intent statusIntent = new Intent("com.velbevik.dl");

    /**
     * FIFO of pending tasks; nulled in onDestroy and re-created on demand by enqueueTask.
     */
    private LinkedList<DownloadTask> taskQueue = new LinkedList<>();

    /**
     * Reads the static flag, so one stopDownload makes every instance report stopped.
     */
    public boolean isStopped() {
        return !running;
    }

    /**
     * Sets running before the work is queued, because onHandleWork ignores any intent while
     * running is false. Every call must use the same job id, which JobIntentService requires for a
     * given service class.
     */
    static void enqueue(Context context, Intent intent) {
        running = true;
        enqueueWork(context, DownloadManadgerCTIntentService.class, 2674, intent);
    }

    /**
     * Reads the persisted flag written by setDownloading, so the answer outlives the service;
     * canStart is its negation.
     */
    public static boolean isDownloading(Context context) {
        return AppPreferences.getInstance(context).getBooleanPref("IS_DOWNLOADING_DATA");
    }

    public static boolean canStart(Context context) {
        return !isDownloading(context);
    }

    private static synchronized List<Integer> getActiveHashes() {
        return activeHashes;
    }

    /**
     * Sends an empty message with ncp false; the modes passed here (126, 128) are not in
     * broadcastState's set that removes keys.
     */
    public final void sendStatus(int mode, String name, int speed) {
        sendStatusFor(mode, "", name, speed);
    }

    /**
     * Writes the status code into the guide's row via GuideQueries. The service uses 2 when a
     * request is accepted, 4 when a fresh download starts, 10 when the guide is up to date or
     * finished, and 1 otherwise.
     */
    public static void logEvent(String name, Context context, int downloadStatus) {
        TripDao tripDao = TripDao.getInstance(context);
        GuideQueries.setDownloadStatus(downloadStatus, name, tripDao);
    }

    @Override
    public void onCreate() {
        // Clears the persisted flag first, so a value left over from an earlier run cannot make
        // canStart return false for a new service.
        super.onCreate();
        Context ctx = getApplicationContext();
        setDownloading(false);
        this.downloader = new com.google.android.vending.expansion.downloader.impl.b(ctx);
        Intent notificationIntent = new Intent(ctx, GuideContainerSplashScreenActivity.class);
        notificationIntent.setFlags(335544320);
        this.downloader.a(PendingIntent.getActivity(ctx, 0, notificationIntent, 134217728));
    }

    /**
     * Filters requests before they reach the worker. Each early exit hands null to super instead
     * of the intent, and onHandleWork does nothing for a null intent, so filtered requests never
     * start a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                return super.onStartCommand(null, flags, startId);
            }
            int iAction = intent.getIntExtra("action", -1);
            int iSpeed = intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
            String str2 = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
            boolean booleanExtra = intent.getBooleanExtra("BCD_DL_NCP", true);
            // A request whose (name, ncp, speed) key is already active is dropped, so the same
            // item is not queued twice while its download is pending.
            if (str2 != null && getActiveHashes().contains(Integer.valueOf(DownloadTasks.hashKey(str2, booleanExtra, iSpeed)))) {
                return super.onStartCommand(null, flags, startId);
            }
            if (iAction == 3) {
                // Stops and broadcasts mode 125. The intent still falls through to super below,
                // but running is now false, so onHandleWork ignores it.
                stopDownload(str2, booleanExtra, iSpeed, true);
            } else if (iAction == 128) {
                if (this.statusIntent == null) {
                    return super.onStartCommand(null, flags, startId);
                }
                // Echoes the name and speed to listeners; fbMode and message keep whatever the
                // previous status broadcast set.
                this.statusIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", str2);
                this.statusIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", iSpeed);
                sendBroadcast(this.statusIntent);
                return super.onStartCommand(null, flags, startId);
            } else if (iAction == 232) {
                // The batch action runs in the foreground with the downloader's notification. The
                // fixed string's hash guards against a second batch: only stopDownload or
                // onDestroy clear that key, and runDownloadTasks and broadcastState do not remove
                // it.
                startForeground(com.google.android.vending.expansion.downloader.impl.b.a, this.downloader.c());
                int iHashIt = "wfrgqtbfvqtbggter_test".hashCode();
                if (!getActiveHashes().contains(Integer.valueOf(iHashIt))) {
                    getActiveHashes().add(Integer.valueOf(iHashIt));
                    TripDao.getInstance(getApplicationContext());
                    DestinationQueries.initialize();
                    DataSyncService.start(getApplicationContext());
                    return super.onStartCommand(intent, flags, startId);
                }
                return super.onStartCommand(null, flags, startId);
            } else {
                // Any other action, including 2, 5 and a missing action (-1), marks the guide with
                // status 2 and registers its key before the intent goes to the worker.
                logEvent(str2, getApplicationContext(), 2);
                getActiveHashes().add(Integer.valueOf(DownloadTasks.hashKey(str2, booleanExtra, iSpeed)));
                DataSyncService.start(getApplicationContext());
            }
        } catch (Exception exe) {
            // Failures are reported, and the intent is still handed to super.
            AndroidUtils.reportException(exe, true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets all shared state. Because running is static, later work is ignored until enqueue
        // sets it again; the hash list is emptied for every instance.
        setDownloading(false);
        running = false;
        this.taskQueue = null;
        getActiveHashes().clear();
        this.statusIntent = null;
        this.progressIntent = null;
        if (this.downloader != null) {
            this.downloader.b();
            this.downloader = null;
        }
    }

    /**
     * Runs on JobIntentService's worker thread, one intent at a time. Action 2 downloads one item
     * with isFullDownload false, action 5 does the same with isFullDownload true, and action 232
     * walks the downloadable guides; any other action does nothing here.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        String str = null;
        if (intent != null && running) {
            try {
                int iAction = intent.getIntExtra("action", -1);
                if (iAction != 2) {
                    if (iAction != 5) {
                        if (iAction == 232) {
                            boolean z = intent.getBooleanExtra("action_import", false);
                            Cursor cs = null;
                            try {
                                TripDao dbHelper = TripDao.getInstance(getApplicationContext());
                                cs = DestinationQueries.queryDownloadableGuides(dbHelper);
                                if (cs == null || cs.getCount() <= 0) {
                                    // With no downloadable guide rows, the fixed item name is
                                    // downloaded alone, with every flag false and speed -1.
                                    downloadItem("aruba", false, -1, false, false, false);
                                } else {
                                    int iColPackage = cs.getColumnIndex("ZDS_ZIDM");
                                    int iColSku = cs.getColumnIndex("ZGUIDE_SKU");
                                    // Checking running between rows lets stopDownload end the
                                    // batch after the current guide.
                                    while (cs.moveToNext() && running) {
                                        String strSku = cs.getString(iColSku);
                                        boolean z2 = false;
                                        // Rows with a blank sku or "-1" are skipped. The ZDS_ZIDM
                                        // column value is passed as the speed argument, and ncp,
                                        // the second import flag and isFullDownload are all false.
                                        if (!AppUtils.isBlank(strSku) && !"-1".equalsIgnoreCase(strSku)) {
                                            downloadItem(strSku, z2, cs.getInt(iColPackage), z, z2, z2);
                                        }
                                    }
                                }
                            } catch (Exception exe) {
                                AndroidUtils.reportException(exe, true);
                                return;
                            } finally {
                                // Any failure ends the whole batch; the cursor is closed on every
                                // path, including the return in the catch block.
                                AndroidUtils.closeCursor(cs);
                            }
                        }
                    } else {
                        String stringExtra = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
                        // Action 5: isFullDownload true later becomes zIsStreet in queueTasks,
                        // which is the only way ExpansionTask gets queued.
                        downloadItem(stringExtra, intent.getBooleanExtra("BCD_DL_NCP", true), intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1), intent.getBooleanExtra("action_import", false), intent.getBooleanExtra("action_importd2", false), true);
                    }
                } else {
                    String stringExtra2 = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
                    boolean booleanExtra = intent.getBooleanExtra("BCD_DL_NCP", true);
                    int iSpeed = intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
                    // A missing name stays null; downloadItem returns at once for a blank name.
                    if (stringExtra2 != null) {
                        str = stringExtra2;
                    }
                    downloadItem(str, booleanExtra, iSpeed, intent.getBooleanExtra("action_import", false), intent.getBooleanExtra("action_importd2", false), false);
                }
            } catch (Exception exe2) {
                AndroidUtils.reportException(exe2, true);
            }
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Every broadcast from this service, including status and progress, goes through
        // LocalBroadcastManager, so only receivers registered with it in this process see them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendStatusFor(int mode, String message, String name, int speed) {
        broadcastState(mode, message, name, false, speed);
    }

    /**
     * Trace: a blank name returns at once. Otherwise buildDownloadStatus decides what is missing;
     * an up-to-date item gets status 10 and mode 126 and stops there, and any other item goes on
     * to the storage check. The parameter z becomes zIsUpdate downstream and isFullDownload
     * becomes zIsStreet, while zIsStreet here only goes to buildDownloadStatus.
     */
    private void downloadItem(String str, boolean ncp, int speed, boolean z, boolean zIsStreet, boolean isFullDownload) {
        getClass().getName();
        new Diagnostics(0);
        DownloadItem downloadItem = null;
        try {
            if (AppUtils.isBlank(str)) {
                return;
            }
            Context context = getApplicationContext();
            TripDao.getInstance(context);
            SettingsManager.isDevBuild();
            try {
                // Crash-report tags sit in their own try, so a failure there cannot abort the
                // download.
                Crashlytics.setString("current", str);
                Crashlytics.setString("language", AppPreferences.getCurrentLocale(context).getLanguage());
                SettingsManager.isDevBuild();
            } catch (Exception e) {
                // crash report tags are optional
            }
            downloadItem = OfflineDataManager.buildDownloadStatus(context, str, ncp, speed, zIsStreet, z, true);
            if (downloadItem.up_to_date) {
                logEvent(downloadItem.sku, context, 10);
                sendStatus(126, downloadItem.sku, speed);
                return;
            }
            resolveDownloadType(context, downloadItem.sku);
            processDownloadResult(downloadItem, speed, z, isFullDownload);
        } catch (Exception e2) {
            AndroidUtils.reportException(e2, true);
            // Stops without a broadcast, then sends mode 121 with a network message ending in
            // (451). Mode 121 also removes the (name, false, speed) key, and "city_error" stands
            // in as the name when no item was built.
            if (running) {
                stopDownload(str, ncp, speed, false);
            }
            String sErrContact = "support@travelguide.example";
            sendStatusFor(121, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, sErrContact) + " (451)", downloadItem != null ? downloadItem.sku : "city_error", speed);
        } finally {
            // Runs on every exit, including the blank-name and up-to-date returns.
            if (this.downloader != null) {
                this.downloader.b();
            }
        }
    }

    /**
     * Returns "coupon" when AppPreferences.isAlwaysShowAccommodation accepts the setting stored
     * under this name, and "full" otherwise.
     */
    private static String resolveDownloadType(Context context, String name) {
        AppSettings.getInstance(context);
        String appSetting = AppSettings.valueOrEmpty(context, name);
        if (AppPreferences.isAlwaysShowAccommodation(appSetting, context)) {
            return "coupon";
        }
        AppPreferences.isListPoiAroundMe(appSetting, context);
        return "full";
    }

    /**
     * A null or empty storage warning lets the download run. A non-empty warning stops the service
     * without a broadcast and sends mode 130 carrying the warning text. The zIsUpdate and
     * zIsStreet arguments are passed to runDownloadTasks in its own parameter order.
     */
    private void processDownloadResult(DownloadItem downloadItem, int speed, boolean zIsUpdate, boolean zIsStreet) {
        Context context = getApplicationContext();
        try {
            String warning = OfflineDataManager.getStorageWarning(downloadItem, context, DownloadTasks.loadDefaultSize(context));
            if (warning == null) {
                runDownloadTasks(downloadItem, speed, zIsStreet, zIsUpdate);
            } else if (warning.length() <= 0) {
                runDownloadTasks(downloadItem, speed, zIsStreet, zIsUpdate);
            } else {
                if (running) {
                    stopDownload(downloadItem.sku, downloadItem.ncp, speed, false);
                }
                broadcastState(130, warning, downloadItem.sku, downloadItem.ncp, speed);
            }
        } catch (Exception waringException) {
            // Errors are reported with the online state. Online sends mode 131 with "C102" and the
            // exception message; offline sends mode 121121, which is not one of broadcastState's
            // key-removing modes, but stopDownload has already cleared every key.
            boolean isOnLine = AndroidUtils.isInternetReachable(context);
            AndroidUtils.reportException(waringException, isOnLine);
            try {
                if (running) {
                    stopDownload(downloadItem.sku, downloadItem.ncp, speed, false);
                }
                if (isOnLine) {
                    broadcastState(131, "C102 \n" + waringException.getMessage(), downloadItem.sku, downloadItem.ncp, speed);
                } else {
                    String sErrContact = "support@travelguide.example";
                    broadcastState(121121, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, sErrContact) + " (450)", downloadItem.sku, downloadItem.ncp, speed);
                }
            } catch (Exception exe) {
                AndroidUtils.reportException(exe, true);
            }
        }
    }

    /**
     * Marks the download active, queues the missing parts and drains them, then maps drainQueue's
     * result. 0 (nothing queued) sends mode 125. -1 (all ran) restarts DataSyncService. -9 (a
     * failure or a stop) sends mode 121 with the rebuilt status and stops, but only while running.
     * Cleanup of the key, the progress and the flag happens on the normal path and on both
     * exception paths.
     */
    private void runDownloadTasks(DownloadItem item, int speed, boolean zIsStreet, boolean zIsUpdate) {
        Integer hash = DownloadTasks.hashKey(item.sku, item.ncp, speed);
        Context context = getApplicationContext();
        try {
            setDownloading(true);
            resetProgress();
            if (this.downloader != null) {
                // Passes the item title only when the trip is already present and a title exists;
                // otherwise it passes an empty string and true.
                if (item.tripDownloaded && item.hasTitle()) {
                    this.downloader.a(item.title, item.quiet);
                } else {
                    this.downloader.a("", true);
                }
            }
            // An item whose trip is already present gets status 10 and mode 128; a fresh one gets
            // status 4 and mode 126126126.
            if (item.tripDownloaded) {
                logEvent(item.sku, context, 10);
                sendStatus(128, item.sku, speed);
            } else {
                logEvent(item.sku, context, 4);
                sendStatus(126126126, item.sku, speed);
            }
            queueTasks(item, speed, zIsStreet, zIsUpdate);
            int iResult = drainQueue();
            // A partial update counts as -1 whatever drainQueue returned. Example: one task fails,
            // drainQueue gives -9, and the result becomes -1, so the guide still gets status 10 if
            // running.
            if (item.partialUpdate) {
                iResult = -1;
            }
            int iGuideStatus = 1;
            // Status 10 only for a -1 result while still running; a stop or a failure writes 1.
            if (running && iResult == -1) {
                iGuideStatus = 10;
            }
            logEvent(item.sku, context, iGuideStatus);
            if (iResult == 0) {
                broadcastState(125, "", item.sku, item.ncp, speed);
            } else if (iResult != -1) {
                if (DownloadManadgerCTIntentService.running) {
                    DownloadItem status = OfflineDataManager.buildDownloadStatus(context, item.sku, item.ncp, speed, item.partialUpdate, zIsUpdate, DownloadManadgerCTIntentService.running);
                    sendStatusFor(121, "C103-" + status.toString(), status.sku, speed);
                }
                if (DownloadManadgerCTIntentService.running) {
                    stopDownload(item.sku, item.ncp, speed, false);
                }
            } else {
                DataSyncService.start(context);
            }
            if (getActiveHashes() != null && !getActiveHashes().isEmpty()) {
                getActiveHashes().remove(hash);
            }
            resetProgress();
            setDownloading(false);
        } catch (Exception appException) {
            AndroidUtils.reportException(appException, true);
            if (getActiveHashes() != null && !getActiveHashes().isEmpty()) {
                getActiveHashes().remove(hash);
            }
            resetProgress();
            setDownloading(false);
        } catch (Throwable th) {
            if (getActiveHashes() != null && !getActiveHashes().isEmpty()) {
                getActiveHashes().remove(hash);
            }
            resetProgress();
            setDownloading(false);
            // Non-Exception throwables get the same cleanup and are then rethrown.
            throw th;
        }
    }

    /**
     * Queues tasks in a fixed order, one for each part the status marks as missing; ExpansionTask
     * is queued only for a full download. Each enqueue adds 1 to progress[0]. Example: only trip
     * and map missing, not partial, not full: TripTask, PoiDbDeleteTask and MapTask are queued, so
     * progress[0] is 3.
     */
    private void queueTasks(DownloadItem item, int speed, boolean zIsStreet, boolean zIsUpdate) {
        if (zIsStreet) {
            enqueueTask(new ExpansionTask(this, getString(R.string.Downloading_Poi_Database), item, item));
        }
        if (!item.documentsDownloaded) {
            enqueueTask(new DocumentTask(this, getString(R.string.Downloading_map_data), item, item));
        }
        if (!item.wallpaperDownloaded) {
            enqueueTask(new WallpaperTask(this, getString(R.string.Downloading_map_data), item, item));
        }
        if (!item.tripDownloaded) {
            enqueueTask(new TripTask(this, getString(R.string.Downloading_Poi_Database), item, item, speed));
        }
        if (!item.contentUpToDate) {
            // contentUpToDate is false here, so this marks pictures unsynced and PictureSyncTask
            // is queued after the content task.
            item.picturesSynced = item.contentUpToDate;
            enqueueTask(new ContentTask(this, "", item, item, zIsUpdate));
        }
        // Queued only for an item whose trip is missing and that is not a partial update.
        if (!item.tripDownloaded && !item.partialUpdate) {
            enqueueTask(new PoiDbDeleteTask(this, getString(R.string.Downloading_Poi_Database), item, item, speed));
        }
        if (!item.productLoaded) {
            enqueueTask(new ProductTask(this, getString(R.string.Downloading_map_data), item, item));
        }
        if (!item.mapDownloaded) {
            enqueueTask(new MapTask(this, getString(R.string.Downloading_map_data), item, item, speed, zIsStreet));
        }
        if (!item.streetDownloaded) {
            enqueueTask(new StreetTask(this, getString(R.string.Downloading_routing_data), item, item, zIsStreet));
        }
        if (!item.metroDownloaded) {
            enqueueTask(new MetroTask(this, getString(R.string.Downloading_routing_data), item, item, zIsStreet));
        }
        if (!item.wikiDownloaded) {
            enqueueTask(new WikiTask(this, getString(R.string.Downloading_wiki_data), item, item, zIsStreet));
        }
        if (!item.weatherDownloaded) {
            enqueueTask(new WeatherTask(this, getString(R.string.Downloading_map_data), item, item));
        }
        if (!item.picturesDownloaded) {
            enqueueTask(new PictureTask(this, getString(R.string.Downloading_picture_data), item, item, zIsStreet));
        }
        if (!item.picturesSynced) {
            enqueueTask(new PictureSyncTask(this, getString(R.string.Downloading_picture_data), item, item));
        }
    }

    /**
     * Runs queued tasks in order while running. It returns 0 for an empty queue, -1 when every
     * task succeeded or the item is a partial update, and -9 after a failure, a stop or an
     * exception.
     */
    private int drainQueue() {
        if (this.taskQueue == null || this.taskQueue.isEmpty()) {
            return 0;
        }
        try {
            ArrayList<String> skippedSkus = new ArrayList<>();
            new Diagnostics();
            boolean NEED_LAUNCH_PROGRESS = true;
            boolean success = true;
            while (running && this.taskQueue != null && !this.taskQueue.isEmpty()) {
                DownloadTask task = this.taskQueue.removeFirst();
                DownloadItem item = task.item;
                // Tasks for an sku in skippedSkus are removed from the queue without running.
                if (!skippedSkus.contains(item.sku)) {
                    // Only the first non-quiet task sends a start report; the {total, 0} array
                    // adds 0, so listeners see {total, 1}.
                    if (NEED_LAUNCH_PROGRESS && !item.quiet) {
                        double r0 = this.progress[0];
                        double[] d = {r0, 0.0d};
                        task.updateProgress(d, null, item);
                        NEED_LAUNCH_PROGRESS = false;
                    }
                    task.run();
                    // A partial-update item never clears success, so its failures cannot make the
                    // loop break.
                    success &= task.succeeded || item.partialUpdate;
                    if (running && item.partialUpdate && !task.succeeded) {
                        // A failed task of a partial item skips the rest of that item's tasks,
                        // since they all share the same sku.
                        skippedSkus.add(item.sku);
                    } else if (running && !success) {
                        break;
                    } else {
                        if (running) {
                            double[] dArr = this.progress;
                            // Counts only tasks that succeeded. Example: total 4, after the first
                            // task progress is {4, 2}; updateProgress is given this same array, so
                            // it adds 2/4 and listeners see {4, 2.5}.
                            dArr[1] = dArr[1] + 1.0d;
                            task.updateProgress(this.progress, task.getTitle(), item);
                        }
                    }
                }
            }
            // A stop mid-drain discards whatever was still queued.
            if (!running && this.taskQueue != null) {
                this.taskQueue.clear();
            }
            if (!success || !running) {
                return -9;
            }
            return -1;
        } catch (Exception exe) {
            AndroidUtils.reportException(exe, true);
            return -9;
        }
    }

    /**
     * Drops the task once stopped, and re-creates the queue if onDestroy nulled it.
     */
    private void enqueueTask(DownloadTask task) {
        if (isStopped()) {
            return;
        }
        if (this.taskQueue == null) {
            this.taskQueue = new LinkedList<>();
        }
        this.taskQueue.addLast(task);
        double[] dArr = this.progress;
        dArr[0] = dArr[0] + 1.0d;
    }

    private void setDownloading(boolean isDownloading) {
        // Persists the flag that isDownloading and canStart read, so other components can see the
        // state without binding to the service.
        AppPreferences.getInstance(getApplicationContext()).putBoolean("IS_DOWNLOADING_DATA", isDownloading);
    }

    /**
     * Clears running first, so drainQueue, the batch loop and updateProgress stop at their next
     * check. It then clears every key, resets guide statuses and the flag, and optionally sends
     * mode 125. It cancels every call on the shared HTTP client's dispatcher, restarts
     * DataSyncService and stops the service.
     */
    private void stopDownload(String str, boolean z, int iSpeed, boolean broadcast) {
        running = false;
        if (this.downloader != null) {
            this.downloader.b();
        }
        clearActiveHashes();
        Context ctx = getApplicationContext();
        SettingsManager.isDevBuild();
        GuideQueries.resetDownloadStatus(TripDao.getInstance(ctx));
        setDownloading(false);
        if (broadcast) {
            broadcastState(125, "", str, z, iSpeed);
        }
        Downloader.getHttpClient().dispatcher().cancelAll();
        DataSyncService.start(ctx);
        stopSelf();
    }

    private static void clearActiveHashes() {
        if (getActiveHashes() != null) {
            getActiveHashes().clear();
        }
    }

    /**
     * Modes 121, 130, 131 and 125 end a request, so they remove its (name, z, speed) key; z is
     * used only for that key and is not put into the intent. After onDestroy the intent is null,
     * so nothing is sent and no key is removed.
     */
    private void broadcastState(int mode, String message, String name, boolean z, int speed) {
        if (this.statusIntent != null) {
            if (mode == 121 || mode == 130 || mode == 131 || mode == 125) {
                getActiveHashes().remove(Integer.valueOf(DownloadTasks.hashKey(name, z, speed)));
            }
            this.statusIntent.putExtra("fbMode", mode);
            // The message goes under both extras, so the text and the title always match.
            this.statusIntent.putExtra("BRODCAST_INFO_INTENT", message);
            this.statusIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", message);
            this.statusIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", name);
            this.statusIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", speed);
            sendBroadcast(this.statusIntent);
        }
    }

    /**
     * Index 1 restarts at 1, not 0; the progress value listeners see is always at least 1.
     */
    private void resetProgress() {
        this.progress[0] = 0.0d;
        this.progress[1] = 1.0d;
    }

    /**
     * An inner class, so each task reads the service's progress array, downloader, progressIntent
     * and running flag. succeeded defaults to true until run sets it.
     */
    public abstract class DownloadTask extends AbstractTask {
        public boolean succeeded = true;
        public int weight = 1;
        private final DownloadItem item;
        private final String title;

        public DownloadTask(String title, DownloadItem item) {
            this.title = title;
            this.item = item;
        }

        public final String getTitle() {
            return this.title;
        }

        /**
         * Sends mode 124 with {total, service[1] + p[1]/p[0]}, where p is the array passed in. It
         * sends nothing when the intent is gone, when stopped, or when the item is quiet.
         */
        @Override
        public final void updateProgress(double[] progress, String message, DownloadItem item) {
            if (progressIntent != null) {
                if (!running) {
                    return;
                }
                // silent downloads report no progress
                if (item != null && item.quiet) {
                    return;
                }
                double[] serviceProgress = DownloadManadgerCTIntentService.this.progress;
                if (downloader != null) {
                    // The long casts drop the fraction: {4, 2.5} becomes total 4 and progress 2.
                    DownloadProgressInfo downloadProgressInfo = new DownloadProgressInfo((long) serviceProgress[0], (long) (serviceProgress[1] + (progress[1] / progress[0])), 1L, -1.0f);
                    downloader.a(downloadProgressInfo);
                }
                progressIntent.putExtra("fbMode", 124);
                progressIntent.putExtra("BRODCAST_INFO_INTENT", new double[]{serviceProgress[0], serviceProgress[1] + (progress[1] / progress[0])});
                Intent intent = progressIntent;
                if (message == null) {
                    // A null message falls back to the task's title.
                    message = this.title;
                }
                intent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", message);
                // With a null item, the name and speed extras keep their values from the last
                // progress broadcast.
                if (item != null) {
                    progressIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", item.sku);
                    progressIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", item.speed);
                }
                DownloadManadgerCTIntentService.this.sendBroadcast(progressIntent);
            }
        }

        @Override
        public final boolean isActive() {
            return running;
        }
    }

    static final class ExpansionTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;

        /**
         * A static nested class extending the inner DownloadTask, so the enclosing service must be
         * bound explicitly with outerService.super; queueTasks passes the same DownloadItem as
         * both items. The other task constructors follow the same pattern.
         */
        ExpansionTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
        }

        @Override
        public final void run() {
            try {
                OfflineDataManager.extractExpansionFiles(this.outer.getApplicationContext(), this);
                this.succeeded = true;
            } catch (Exception e) {
                this.succeeded = true;
                AndroidUtils.reportException(e, true);
            } finally {
                // Analytics get the outcome and whether the download was still running, on every
                // exit.
                AnalyticsLogger.logDownloadEvent("expansion_" + this.item.sku, this.succeeded, isActive(), this.outer.getApplicationContext());
            }
        }
    }

    static final class DocumentTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;

        DocumentTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
        }

        @Override
        public final void run() {
            // Success is taken from the document download's return value.
            this.succeeded = DownloadTasks.downloadDocument(this.item, this, TripDao.getInstance(this.outer.getApplicationContext()));
        }
    }

    static final class WallpaperTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;

        WallpaperTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
        }

        @Override
        public final void run() {
            // Success is taken from the wallpaper download's return value.
            this.succeeded = DownloadTasks.downloadWallpaper(this.item, (ProgressCallback) this, this.outer.getApplicationContext());
        }
    }

    static final class TripTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final int speed;

        TripTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, int speed) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.speed = speed;
        }

        @Override
        public final void run() {
            Context applicationContext = this.outer.getApplicationContext();
            // Nothing after a failed trip download runs.
            this.succeeded = DownloadTasks.downloadTrip(this.item, this, applicationContext);
            if (!this.succeeded) {
                return;
            }
            if (!this.item.quiet) {
                // Non-quiet items send mode 128 once the trip is present.
                this.outer.sendStatus(128, this.item.sku, this.speed);
            }
            try {
                if (this.outer.downloader != null) {
                    // A failure here is reported with false and leaves succeeded unchanged.
                    this.outer.downloader.a(GuideQueries.getGuideNameBySku(TripDao.getInstance(applicationContext), this.item.sku), false);
                }
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
    }

    static final class ContentTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final boolean flag;

        ContentTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Passes true and the flag, which holds the action_import extra, to updateContent.
            this.succeeded = ContentSyncTasks.updateContent(this.item, this.outer.getApplicationContext(), this, true, this.flag);
        }
    }

    static final class PoiDbDeleteTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final int speed;

        PoiDbDeleteTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, int speed) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.speed = speed;
        }

        @Override
        public final void run() {
            try {
                OfflineDataManager.deletePoiDatabase(this.item.sku, this.outer.getApplicationContext(), this);
            } catch (Exception e) {
                this.succeeded = false;
                AndroidUtils.reportException(e, true);
            } finally {
                this.succeeded = true;
                // Mode 128 is sent from the finally block, so it goes out whether or not the
                // delete threw.
                this.outer.sendStatus(128, this.item.sku, this.speed);
            }
        }
    }

    static final class ProductTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;

        ProductTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
        }

        @Override
        public final void run() {
            try {
                InAppConfigLoader.loadAllGuides(true, this.item.sku, this.outer.getApplicationContext());
                // Success depends on whether the directory from getCameraLogDir exists after the
                // guides load, not on the loader's return.
                this.succeeded = new File(AppPaths.getInstance(this.outer.getApplicationContext()).getCameraLogDir()).exists();
            } catch (Exception e) {
                this.succeeded = false;
                AndroidUtils.reportException(e, true);
            } finally {
                // Logged on every exit with the outcome and whether still running.
                AnalyticsLogger.logDownloadEvent("product_" + this.item.sku, this.succeeded, isActive(), this.outer.getApplicationContext());
            }
        }
    }

    static final class MapTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final int speed;
        final boolean flag;

        MapTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, int speed, boolean flag) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.speed = speed;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Success comes from the map download, and only a successful download sends mode 128.
            this.succeeded = DownloadTasks.downloadMap(this.item, this, this.outer.getApplicationContext(), this.speed);
            if (this.succeeded) {
                this.outer.sendStatus(128, this.item.sku, this.speed);
            }
        }
    }

    static final class StreetTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final boolean flag;

        StreetTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Success is taken from the street download's return value.
            this.succeeded = DownloadTasks.downloadStreet(this.item, this, this.outer.getApplicationContext());
        }
    }

    static final class MetroTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final boolean flag;

        MetroTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Success is taken from the metro download's return value.
            this.succeeded = DownloadTasks.downloadMetro(this.item, this, this.outer.getApplicationContext());
        }
    }

    static final class WikiTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final boolean flag;

        WikiTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Success is taken from the wiki download's return value.
            this.succeeded = DownloadTasks.downloadWiki(this.item, this, this.outer.getApplicationContext());
        }
    }

    static final class WeatherTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;

        WeatherTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
        }

        @Override
        public final void run() {
            // Set before the call and not changed by it.
            this.succeeded = true;
            DownloadTasks.downloadWeather(this.item, this, this.outer.getApplicationContext());
        }
    }

    static final class PictureTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;
        final boolean flag;

        PictureTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Success is taken from the picture download's return value.
            this.succeeded = DownloadTasks.downloadPicture(this.item, this, this.outer.getApplicationContext());
        }
    }

    static final class PictureSyncTask extends DownloadTask {
        final DownloadManadgerCTIntentService outer;
        final DownloadItem item;

        PictureSyncTask(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
            outerService.super(s, taskItem);
            this.outer = outerService;
            this.item = item;
        }

        @Override
        public final void run() {
            this.succeeded = OfflineDataManager.syncPoiPictures(this.outer.getApplicationContext(), this, this.item);
            // Logged after the sync with its outcome and whether still running.
            AnalyticsLogger.logDownloadEvent("picture_sync_" + this.item.sku, this.succeeded, isActive(), this.outer.getApplicationContext());
        }
    }
}
