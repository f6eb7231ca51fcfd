/*
 * Runs background sync work queued through JobIntentService. onHandleWork reads an integer
 * "action" extra and picks one branch; most branches set the static running flag, wrap their work
 * in Task2 objects, push them onto taskQueue and drain it synchronously with runQueue.
 * processQueue runs each task and then its sub tasks in order, combines their succeeded flags, and
 * reports progress and outcome as local broadcasts on four reused Intent fields. An action of 4
 * arriving through onStartCommand clears running, which drops later enqueueTask calls, stops the
 * drain loop and suppresses every status broadcast. onDestroy releases the lazily created helpers
 * and any pending Handler callbacks.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.velbevik.api.JournalSyncer;
import com.velbevik.api.NetworkHelper;
import com.velbevik.api.UserDataSync;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.ContentSyncTasks;
import com.velbevik.dao.services.sync.DataSyncService;
import com.velbevik.dao.services.sync.FileAction;
import com.velbevik.dao.services.sync.StatusAction;
import com.velbevik.dao.services.sync.SyncScheduler;
import com.velbevik.model.City;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Implements SyncListener, and is passed as this to StatusAction, ContentSyncTasks, FileAction,
 * SyncScheduler, UserDataSync and DataSyncService, which can then call back into isRunning,
 * broadcastProgress and the sendStatus overloads.
 */
public class AutoSyncManadgerIntentService extends JobIntentService implements SyncListener
{
    /**
     * Created on first use by getSyncManager, and also shared with the JournalSyncer built by
     * getStorageHelper; onDestroy closes it and sets it back to null.
     */
    protected JournalDao syncManager;

    /**
     * Static, so it is shared by every instance of this service. Most actions set it to true
     * before their work starts, while action 4 in onStartCommand and onDestroy clear it. The queue
     * loop, enqueueTask and every broadcast method check it, so clearing it cancels work that is
     * already in progress.
     */
    private static boolean running = false;
    NetworkHelper networkHelper;

    /**
     * These intents are reused for every send, and each send only overwrites the extras it sets.
     * An extra from an earlier send, such as rq_code, stays on the object until a later send
     * replaces it. stateIntent carries sendStatus results and queue completions, statusIntent is
     * sent only by action 8, resultIntent only by action 455, and progressIntent only by
     * broadcastProgress.
     */
    private final Intent stateIntent = new Intent("com.velbevik.dl2");
    final Intent statusIntent = new Intent("com.velbevik.dl3");
    private final Intent resultIntent = new Intent("com.velbevik.dl4");
    private final Intent progressIntent = new Intent("com.velbevik.dl");
    /**
     * Incremented after each non-silent task or sub task and never reset, so it keeps counting
     * across every drain this instance performs, just as taskCount does for enqueues.
     */
    private int progressCount;
    private JournalSyncer storageHelper;

    /**
     * Every job for this class uses the same fixed job id, as JobIntentService requires one id per
     * service class.
     */
    static void startWork(Context context, Intent intent)
    {
        enqueueWork(context, AutoSyncManadgerIntentService.class, 2862674, intent);
    }

    /**
     * Runs on the main thread for each start request, so an action of 4 can reach running while
     * onHandleWork is still busy on its worker thread. Other actions just continue to super, which
     * queues them for onHandleWork.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        try
        {
            // A null intent throws here; the catch reports the exception and super.onStartCommand
            // still runs.
            final int action = intent.getIntExtra("action", -1);
            if (action == 4)
            {
                running = false;
                // Disables the helper that action 10 stores in networkHelper, if that helper has
                // been created.
                if (networkHelper != null) networkHelper.setEnabled(false);
                sendStatus(125, action);
            }
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (syncManager != null)
        {
            syncManager.close();
            syncManager = null;
        }
        if (storageHelper != null)
        {
            storageHelper.clear();
            storageHelper = null;
        }
        if (networkHelper != null)
        {
            networkHelper.release();
            networkHelper = null;
        }
        // Cleared here as well as in onStartCommand, so a static flag left true by this instance
        // does not outlive it.
        running = false;
        // Removes the delayed completion and error runnables that action 8's listener may have
        // posted, so they do not fire after the service is gone.
        handler.removeCallbacks(completionTask);
        handler.removeCallbacks(errorTask);
    }

    /**
     * Both runnables receive this service and are only posted through handler, each with a 300 ms
     * delay.
     */
    final Runnable completionTask = new SyncCompletedTask(this);

    final Runnable errorTask = new SyncFailedTask(this);

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * the posted runnables run on that thread and not on the work thread.
     */
    final Handler handler = new Handler();

    /**
     * Called on a JobIntentService worker thread, one intent at a time. Any exception thrown
     * outside a task's own try block ends up in the outer catch, which reports it and ends the
     * request without a status broadcast.
     */
    @Override
    protected void onHandleWork(final Intent intent)
    {
        try
        {
            final int action = intent.getIntExtra("action", -1);
            final Context context = getApplicationContext();

            switch (action)
            {
                // Action 0 needs both a shared main journal and stored user credentials. If either
                // is missing, it returns without setting running or sending a broadcast.
                case 0:
                {
                    final boolean dataShared = getSyncManager().hasMainJournalShared();
                    if (dataShared && AppPreferences.hasUserCredentials(context))
                    {
                        running = dataShared;
                        StatusAction.execute(this, action);
                    }
                    break;
                }
                // Action 9 checks only for user credentials before passing control to
                // StatusAction.
                case 9:
                {
                    final boolean isUser = AppPreferences.hasUserCredentials(context);
                    if (isUser)
                    {
                        running = isUser;
                        StatusAction.execute(this, action);
                    }
                    break;
                }
                case 5:
                    running = true;
                    ContentSyncTasks.syncContent(this);
                    break;
                // Action 8 sets running even when there is no network; in that case nothing is
                // queued or broadcast.
                case 8:
                    running = true;
                    if (AndroidUtils.isNetworkConnected(getApplicationContext()))
                    {
                        enqueueTask(new Task2("")
                        {
                            @Override
                            public final void run()
                            {
                                try
                                {
                                    final Context context = getApplicationContext();

                                    final TransferListener listener = new TransferListener()
                                    {
                                        @Override
                                        public void onStateChanged(final int id, final TransferState state)
                                        {
                                            switch (state)
                                            {
                                                // For a COMPLETED state, any pending post is removed
                                                // before a new one is added, so several completions
                                                // within 300 ms trigger completionTask only once.
                                                case COMPLETED:
                                                    handler.removeCallbacks(completionTask);
                                                    handler.postDelayed(completionTask, 300);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onProgressChanged(final int id, long bytesCurrent, long bytesTotal)
                                        {
                                        }

                                        @Override
                                        public void onError(final int id, Exception ex)
                                        {
                                            // Errors are debounced in the same way, with errorTask
                                            // posted 300 ms after the last one.
                                            handler.removeCallbacks(errorTask);
                                            handler.postDelayed(errorTask, 300);
                                        }
                                    };

                                    TripDao.getInstance(context);
                                    SettingsManager.isDevBuild();
                                    AppPreferences.getInstance(context);
                                    // Sets mode 8 on statusIntent and then broadcasts it from
                                    // inside the queued task.
                                    statusIntent.putExtra("fbMode", 8);
                                    sendBroadcast(statusIntent);
                                }
                                catch (Exception e)
                                {
                                    AndroidUtils.reportException(e, false);
                                }
                                // Set after the catch, so this task reports success even when the
                                // calls above throw, and it never fails the queue.
                                succeeded = true;
                            }
                        });
                        runQueue();
                    }
                    break;
                // Action 455 sends resultIntent, tagged with this action, only if running is still
                // set after the drain, meaning action 4 did not cancel it.
                case 455:
                    running = true;
                    if (AndroidUtils.isNetworkConnected(getApplicationContext()))
                    {
                        enqueueTask(new Task2("")
                        {
                            @Override
                            public final void run()
                            {
                                try
                                {
                                    final Context context = getApplicationContext();
                                    TripDao.getInstance(context);
                                    SettingsManager.isDevBuild();
                                    AppPreferences.getInstance(context).loadUser(context);
                                }
                                catch (Exception e)
                                {
                                    AndroidUtils.reportException(e, false);
                                }
                                succeeded = true;
                            }
                        });
                        runQueue();
                        if (running)
                        {
                            resultIntent.putExtra("fbMode", action);
                            sendBroadcast(resultIntent);
                        }
                    }
                    break;
                case 15:
                {
                    running = true;
                    // The sku comes from a string extra and may be null if the extra is absent;
                    // FileAction receives it as it is.
                    String sku = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
                    FileAction.execute(sku, this);
                    break;
                }
                case 3:
                {
                    running = true;

                    // The DownloadItem is built from the sku and two flags taken from extras, with
                    // -1 as its last argument. COUNTER defaults to true, so a request without that
                    // extra is treated as silent.
                    final DownloadItem u1 = new DownloadItem(
                            intent.getStringExtra("KITNEWSK2"), intent.getBooleanExtra("GINGERBREAD", false),
                            intent.getBooleanExtra("KITNEW", false), -1);

                    final boolean isSilent = intent.getBooleanExtra("COUNTER", true);
                    final boolean isImport = intent.getBooleanExtra("action_import", false);

                    enqueueTask(new Task2("")
                    {
                        @Override
                        public final void run()
                        {
                            // Only import requests delete the sku's stored 'index' row before
                            // updating. Single quotes are doubled to keep the SQL literal well
                            // formed, so o'k becomes 'o''k'. Any failure of the delete is ignored.
                            if (isImport)
                            {
                                final BindContext db = DatabaseManager.getInstance(context);

                                final String sku = u1.sku;
                                try
                                {
                                    db.execSQL(" delete from ZDATADOWNLOAD  where  zfile='index'  and zsku = '"
                                            + String.valueOf(sku).replace("'", "''") + "'");
                                }
                                catch (Exception e)
                                {
                                }

                                // When an import finds no network, the task ends as successful,
                                // because isImport is true here, and updateContent is never
                                // called.
                                if (!AndroidUtils.isNetworkConnected(context))
                                {
                                    succeeded = isImport;
                                    return;
                                }
                            }

                            // For every other path, the task's result is the boolean returned by
                            // ContentSyncTasks.updateContent.
                            succeeded = ContentSyncTasks.updateContent(u1, context,
                                    AutoSyncManadgerIntentService.this, isSilent, isImport);
                        }
                    });

                    final int status = runQueue();

                    // A drain that succeeded while still running and online starts
                    // DownloadLauncher and sends 122. A drain that ends with running cleared goes
                    // to 125. Every other case, such as a failed drain or a successful one while
                    // offline, falls through to 121.
                    if (status == -1 && running)
                    {
                        if (AndroidUtils.isNetworkConnected(context))
                        {
                            DownloadLauncher.startDownload(context, u1.sku, AppSettings.isCategoryPoiTranslated(context),
                                    AppSettings.getLegacyCategoryId(context), isImport, u1.isNew);
                            sendStatus(122, action);
                            break;
                        }
                    }
                    else if (!running)
                    {
                        sendStatus(125, action);
                        break;
                    }
                    sendStatus(121, action);
                    break;
                }
                // Actions 12 and 14 queue nothing here; they only pass this service to
                // SyncScheduler.
                case 12:
                    running = true;
                    SyncScheduler.scheduleUserSync(this);
                    break;
                case 14:
                    running = true;
                    SyncScheduler.scheduleFavoritesSync(this);
                    break;
                case 7:
                    running = true;
                    enqueueTask(new Task2("")
                    {
                        @Override
                        public final void run()
                        {
                            try
                            {
                                final Context context = getApplicationContext();
                                TripDao.getInstance(context);
                                SettingsManager.isDevBuild();
                                AppPreferences.getInstance(context);
                            }
                            catch (Exception e)
                            {
                                AndroidUtils.reportException(e, false);
                            }
                            succeeded = true;
                        }
                    });
                    runQueue();
                    break;
                case 11:
                {
                    running = true;
                    final UserDataSync dataSync = new UserDataSync(TripDao.getInstance(getApplicationContext()));
                    // uploadPictures runs right away on the worker thread, before the queued task
                    // that uploads the itinerary and deletes reviews.
                    dataSync.uploadPictures(this);
                    enqueueTask(new Task2("")
                    {
                        @Override
                        public final void run()
                        {
                            try
                            {
                                final Context context = getApplicationContext();
                                dataSync.uploadItinerary(context);
                                dataSync.deleteReviews();
                            }
                            catch (Exception e)
                            {
                                AndroidUtils.reportException(e, false);
                            }
                            succeeded = true;
                        }
                    });

                    final int status2 = runQueue();
                    // The drain result is mapped to a status only while running: 0, meaning
                    // nothing was queued, sends 125; -1 sends 122; -9 sends 121.
                    if (running)
                    {
                        switch (status2)
                        {
                            case 0:
                                sendStatus(125, 11);
                                break;
                            case -1:
                                sendStatus(122, 11);
                                break;
                            default:
                                sendStatus(121, 11);
                        }
                    }
                    break;
                }
                case 10:
                    running = true;
                    // The helper is kept in the field so that action 4 can disable it and
                    // onDestroy can release it.
                    networkHelper = getSyncer();
                    enqueueTask(new Task2("")
                    {
                        @Override
                        public final void run()
                        {
                            try
                            {
                                // This task never assigns succeeded, so it keeps the default of
                                // true, even when an exception is caught below.
                                networkHelper.load();

                                final TripDao storage = TripDao.getInstance(getApplicationContext());
                                AppSettings.getInstance(getApplicationContext());
                                final ArrayList<String> skus = City.getCitySkus(storage, AppSettings.getAppNameLower());
                                networkHelper.reset();

                                // Each city sku is handled by processCity, then processGuide, then
                                // processPois, in that order.
                                for (final String sku : skus)
                                {
                                    networkHelper.processCity(sku);
                                    networkHelper.processGuide(sku);
                                    networkHelper.processPois(sku);
                                }
                            }
                            catch (Exception e)
                            {
                                AndroidUtils.reportException(e, false);
                            }
                        }
                    });
                    runQueue();
                    break;
                // Action 16 queues a task that does nothing but succeed; draining it produces the
                // first {taskCount, 0} progress broadcast and one completed step. After that,
                // DataSyncService.sync runs directly, with extra defaults of -1 and false.
                case 16:
                    running = true;
                    enqueueTask(new Task2("")
                    {
                        @Override
                        public final void run()
                        {
                            succeeded = true;
                        }
                    });
                    runQueue();
                    DataSyncService.sync(this, this, context, intent.getIntExtra("voy_id", -1), intent.getBooleanExtra("voy_id1", false),
                            intent.getBooleanExtra("FORCE_DL", false), intent.getBooleanExtra("FORCE_DL_ALL_GUIDE", false));
                    break;
                case 6:
                {
                    running = true;
                    final TripDao tripDao = TripDao.getInstance(getApplicationContext());

                    // The ad counter and the rating prompt run in this order. Sending ad status
                    // 1321 breaks out of the switch, so the rating logic is skipped for that
                    // request.
                    boolean showPub = intent.getBooleanExtra("action2", false);
                    if (showPub)
                    {
                        // the ad is only requested once the counter has passed 150
                        final AppPreferences pubPreferences = AppPreferences.getInstance(tripDao.context);
                        // Worked example: at 150 the counter is not greater than 150, so it moves
                        // to 151 with no ad. At the next call, 151 resets it to 0; with no
                        // advertising picture it becomes 1 and no ad is shown, otherwise 1321 is
                        // sent.
                        if (pubPreferences.getIntValue("KEY_PUB_COUNT") > 150)
                        {
                            pubPreferences.putInt("KEY_PUB_COUNT", 0);
                            if (!GuideQueries.hasAdvertisingPicture(tripDao))
                            {
                                pubPreferences.putInt("KEY_PUB_COUNT", pubPreferences.getIntValue("KEY_PUB_COUNT") + 1);
                                showPub = false;
                            }
                        }
                        else
                        {
                            pubPreferences.putInt("KEY_PUB_COUNT", pubPreferences.getIntValue("KEY_PUB_COUNT") + 1);
                            showPub = false;
                        }
                        if (showPub)
                        {
                            sendStatus(1321, -1);
                            break;
                        }
                    }

                    final boolean showAlert = intent.getBooleanExtra("action3", false);
                    if (showAlert)
                    {
                        final Context appContext = tripDao.context;
                        final boolean shouldEnableCount = intent.getBooleanExtra("action6", false);
                        final boolean showDialog = intent.getBooleanExtra("action7", false);

                        // The prompt stays skipped unless the counter check below reaches its else
                        // branch. The whole block is skipped when isCategoryPoiTranslated is true.
                        boolean skipPrompt = true;
                        if (!AppSettings.isCategoryPoiTranslated(appContext))
                        {
                            final AppPreferences pre2 = AppPreferences.getInstance(appContext);
                            final String appVersion = AndroidUtils.getAppVersionName(appContext);
                            // counters are reset whenever the app version changes
                            if (!appVersion.equalsIgnoreCase(pre2.getStringOr("KY_AND_VERSION", "not_set")))
                            {
                                pre2.removeKeys("REMIND_ME_LATER", "COUNTER",
                                        "ALREADY_VOTED", "DONT_ASK_AGAIN");
                                pre2.putString("KY_AND_VERSION", appVersion);
                            }

                            final boolean dontShowagain = pre2.getBoolean("DONT_ASK_AGAIN", false);
                            if (!dontShowagain)
                            {
                                final int nb_show = pre2.getInt("COUNTER", 0);
                                int limit = 80;
                                // With limit 80, or 160 after a vote: a COUNTER of 30 with
                                // REMIND_ME_LATER set is 30 <= 40, so it only increments when
                                // action6 is true. At 50 it fails 50 <= 40, so the prompt is sent
                                // if action7 is true and there is a network. Above the limit, the
                                // prompt path is always tried.
                                if (pre2.getBoolean("ALREADY_VOTED", false)) limit = 160;

                                if (nb_show <= limit && (!pre2.getBoolean("REMIND_ME_LATER", false) || nb_show <= limit / 2))
                                {
                                    if (shouldEnableCount) pre2.putInt("COUNTER", nb_show + 1);
                                }
                                else if (showDialog && AndroidUtils.isNetworkConnected(appContext)) skipPrompt = false;
                            }
                        }
                        if (!skipPrompt) sendStatus(1322, -1);
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Uses stateIntent with an empty info string.
     */
    public final void sendStatus(int status, int action)
    {
        sendStatus(status, action, "");
    }

    @Override
    public final boolean isRunning()
    {
        return running;
    }

    /**
     * Mode 124 carries a progress array that the queue fills as {tasks enqueued so far, tasks
     * completed}. The call is dropped when running is false, and the cityState argument is not
     * read.
     */
    @Override
    public final void broadcastProgress(double[] progress, String progressText, DownloadItem cityState)
    {
        if (progressIntent != null && running)
        {
            progressIntent.putExtra("fbMode", 124);
            progressIntent.putExtra("BRODCAST_INFO_INTENT", progress);
            progressIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", progressText);
            sendBroadcast(progressIntent);
        }
    }

    /**
     * Overridden so that every broadcast in this class goes through LocalBroadcastManager,
     * reaching only receivers registered with it inside this process.
     */
    @Override
    public void sendBroadcast(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Created on first call and kept in networkHelper, so action 4 and onDestroy act on the same
     * instance.
     */
    public final NetworkHelper getSyncer()
    {
        if (networkHelper == null)
        {
            networkHelper = new NetworkHelper(getApplicationContext(), TripDao.getInstance(getApplicationContext()));
        }
        return networkHelper;
    }

    /**
     * Queuing tasks methods
     */
    private int taskCount = 0;
    /**
     * taskCount grows with every enqueue for the life of this instance and is used as the progress
     * total.
     */
    private LinkedList<Task2> taskQueue = new LinkedList<Task2> ();

    /**
     * Tasks are dropped silently when running is false. Because the lock is the queue object
     * itself, a call from another thread waits until any drain in progress has finished.
     */
    public final void enqueueTask(final Task2 task)
    {
        if (isStopped()) return;
        if (taskQueue == null) taskQueue = new LinkedList<Task2>();
        synchronized (taskQueue)
        {
            taskQueue.addLast(task);
            ++taskCount;
            taskQueue.notify();
        }
    }

    /**
     * Drains on the calling thread and uses stateIntent for completion broadcasts.
     */
    public final int runQueue()
    {
        return processQueue(stateIntent);
    }

    public boolean isStopped()
    {
        return !running;
    }

    /**
     * Runs the queued tasks and their sub tasks.
     * Returns 0 when nothing was queued, -1 on success and -9 on failure or cancellation.
     */
    public final int processQueue(final Intent broadCastIntent)
    {
        if (taskQueue == null || taskQueue.isEmpty()) return 0;

        getClass().getName();
        new Diagnostics();

        try
        {
            boolean success = true;

            // The whole drain holds the queue lock, so tasks can enqueue more work on this thread
            // (the lock is reentrant), but other threads block until the drain ends.
            synchronized (taskQueue)
            {
                boolean first = true;
                while (running && taskQueue != null && !taskQueue.isEmpty())
                {
                    Task2 nextTask = taskQueue.removeFirst();
                    if (first)
                    {
                        // Only the first task of a drain sends a {taskCount, 0} broadcast,
                        // carrying that task's label.
                        broadcastProgress(new double[]{ taskCount, 0 }, nextTask.label, null);
                        first = false;
                    }

                    nextTask.run();

                    // The non-short-circuit & makes success sticky: once any task or sub task
                    // fails, it stays false for the rest of the drain.
                    success = success & nextTask.succeeded;

                    // Sub tasks run only after their parent task has run. If a sub task fails, a
                    // completion is sent with its label and the inner loop stops. The parent check
                    // below then sends a second completion with the parent's label and ends the
                    // drain.
                    while (running && nextTask.hasSubTasks())
                    {
                        Task2 subTask = nextTask.nextSubTask();
                        subTask.run();
                        success = success & subTask.succeeded;

                        if (running && !success)
                        {
                            sendCompletion(broadCastIntent, subTask.label);
                            break;
                        }
                        else if (running && !subTask.silent) broadcastProgress(new double[]{ taskCount, ++progressCount }, subTask.label, null);
                    }

                    success = success & nextTask.succeeded;
                    if (running && !success)
                    {
                        sendCompletion(broadCastIntent, nextTask.label);
                        break;
                    }

                    if (running && !nextTask.silent) broadcastProgress(new double[]{ taskCount, ++progressCount }, nextTask.label, null);
                }

                // When running has been cleared, the remaining tasks are discarded without being
                // run.
                while (!running && taskQueue != null && !taskQueue.isEmpty())
                {
                    taskQueue.removeFirst();
                }

                if (!running && taskQueue != null) taskQueue.clear();
            }
            return (success ? (running ? -1 : -9) : -9);
        }
        catch (Exception e)
        {
            // An exception thrown by a task escapes the loop and releases the lock, which leaves
            // the unrun tasks in the queue for the next drain.
            AndroidUtils.reportException(e, false);
            return -9;
        }
    }

    /**
     * succeeded defaults to true, so a task reports failure only by setting it to false. silent
     * suppresses the progress broadcast sent after the task. Sub tasks are handed out in FIFO
     * order.
     */
    public abstract static class Task2 implements Runnable
    {
        private final String label;
        public boolean silent;

        public boolean succeeded = true;
        private final LinkedList<Task2> subTasks = new LinkedList<Task2>();

        public Task2(final String label)
        {
            this.label = label;
        }

        public final Task2 nextSubTask()
        {
            // Returns null when no sub tasks are left.
            return hasSubTasks() ? subTasks.removeFirst() : null;
        }

        public final boolean hasSubTasks()
        {
            return subTasks != null && !subTasks.isEmpty();
        }
    }

    /**
     * Sets mode 121 and replaces the progress extra with a null Bundle, so receivers do not see
     * the array from a previous progress broadcast. Nothing is sent when running is false.
     */
    private void sendCompletion(final Intent broadCastIntent, final String taskLabel)
    {
        if (broadCastIntent != null && running)
        {
            broadCastIntent.putExtra("fbMode", 121);
            broadCastIntent.putExtra("BRODCAST_INFO_INTENT", (Bundle) null);
            broadCastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", taskLabel);
            sendBroadcast(broadCastIntent);
        }
    }

    /**
     * Built lazily on the JournalDao from getSyncManager, so onDestroy's clear here and close
     * there act on the same pair.
     */
    public final JournalSyncer getStorageHelper()
    {
        if (storageHelper == null) storageHelper = new JournalSyncer(TripDao.getInstance(getApplicationContext()), getSyncManager());
        return storageHelper;
    }

    private JournalDao getSyncManager()
    {
        if (syncManager == null)
        {
            syncManager = new JournalDao(getApplicationContext(), TripDao.getInstance(getApplicationContext()));
        }
        return syncManager;
    }

    private void sendStatus(final int status, final int action, final String info)
    {
        sendStatus(stateIntent, status, action, info);
    }

    /**
     * Every status path ends here. It writes mode, info and rq_code, then sends only while running
     * is true.
     */
    private void sendStatus(final Intent broadCastIntent, final int status, final int action, final String info)
    {
        if (broadCastIntent != null && running)
        {
            broadCastIntent.putExtra("fbMode", status);
            broadCastIntent.putExtra("BRODCAST_INFO_INTENT", info);
            broadCastIntent.putExtra("rq_code", action);
            sendBroadcast(broadCastIntent);
        }
    }

    public final void sendStatus(final Intent broadCastIntent, final int status, final int action)
    {
        sendStatus(broadCastIntent, status, action, "");
    }

    /**
     * Sends the status with action -1 in rq_code.
     */
    public final void sendStatus(final int status)
    {
        sendStatus(status, -1);
    }

}
