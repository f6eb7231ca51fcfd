/*
 * Runs the app's splash start-up as a chain of callbacks and background tasks. Once the security
 * provider is installed, prepareStorageAndMaps migrates old files off the main thread and then
 * initializes the map library. The map listener restores the set-aside package and starts
 * InitializeTask, whose completion calls onInitialized. From there either DownloadStatusTask runs
 * or, while a download service is active, the chain goes straight to AdvertisingCheckTask, which
 * navigates away. Dialogs, activity results and delayed events re-enter the chain at
 * prepareStorageAndMaps or onPostDownload, and every task checks the view fields, which onDestroy
 * sets to null, and isFinishing before touching the UI.
 */
package com.velbevik.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.aruba.guide.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.TripDatabase;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.web.LoginDialogFragment;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.versioning.SKMapVersioningListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

@SuppressLint("StaticFieldLeak")
public class GuideContainerSplashScreenActivity extends BaseProgressActivity
        implements com.google.android.gms.security.ProviderInstaller.ProviderInstallListener, LoginDialogFragment.LoginDismissListener, SKMapVersioningListener {

    /**
     * A fixed code used only to build the provider-error text in showProviderError. It is
     * independent of the installer's own error code.
     */
    private final int errorCode = -500;
    /**
     * Written by InitializeTask on its worker thread from AppPreferences.isFirstLaunch.
     */
    boolean firstInstall;
    /**
     * Called by the map library after initializeMaps. It registers this activity for map version
     * events even when the activity is finishing. On success it completes migration 4 and then
     * runs InitializeTask. On failure it shows a retry dialog with event code 2111, which
     * handleDelayedEvent turns back into prepareStorageAndMaps.
     */
    private SKMapsInitializationListener mapsInitListener = new SKMapsInitializationListener() {
        @Override
        public void onLibraryInitialized(boolean successfull) {
            SKVersioningManager.getInstance().setMapUpdateListener(GuideContainerSplashScreenActivity.this);

            if (isFinishing()) {
                return;
            }

            if (successfull) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        final Context appContext = getApplicationContext();
                        try {

                            final boolean needsChangeDataPath = AppPreferences.needsMigration4(appContext);

                            // Second half of migration 4. prepareStorageAndMaps moved the map
                            // package to save_pkg and deleted the maps directory, so the package
                            // is put back only now that the library has initialized. The bundled
                            // SKMeta.zip is then copied from assets and extracted into the meta
                            // folder.
                            if (needsChangeDataPath) {
                                final String p = MapUtils.getMapsDirectory(appContext);
                                // put the map package set aside during the migration back in place
                                final File saved = new File(AppPaths.getInstance(appContext).getDataDir()+"/save_pkg");
                                final File dest = new File(p+"Maps/v1/20150413/package");
                                saved.renameTo(dest);

                                AppUtils.saveStream(appContext.getAssets().open("SKMeta.zip"), p+"Maps/v1/20150413/meta/SKMeta.zip");
                                AppUtils.extractZip(p + "Maps/v1/20150413/meta/SKMeta.zip",
                                        p + "Maps/v1/20150413/meta/",needsChangeDataPath,null,null);
                            }

                            AppPreferences.needsMigration(appContext);

                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        } finally {
                            AppPreferences.resetMigration(appContext);
                            AppPreferences.markMigration4Done(appContext);
                        }
                        // The value is ignored; onPostExecute always continues with
                        // runInitializeTask.
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        runInitializeTask();
                    }

                }.execute();
            } else {
                Navigator.showConfirmDialog(GuideContainerSplashScreenActivity.this, getString(R.string.Contact_us),
                        getString(R.string.try_again),
                        getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@guide.example"), 2111);
            }
        }
    };
    /**
     * The download-progress layout. It is shown while progress arrives or on an fbMode 124 intent,
     * and hidden on errors and in download state 5.
     */
    private View mainDlLayout;
    private View cancelButton;
    /**
     * Package-visible because AdvertisingCheckTask reads it; after onDestroy it is null.
     */
    View waitingProgress;
    /**
     * A weakly bound handler; any message it receives starts map initialization.
     */
    private Handler handler2 = new WeakActivityHandler(this);

    /**
     * Sends a download_destination analytics event with the app name, hides the progress layout,
     * and lets AdvertisingCheckTask pick the next screen. It is reached both after a status check
     * and when a download service is already running.
     */
    @Override
    protected final void showDownloadError() {
        AppSettings.getInstance(getApplicationContext());
        sendAnalyticsEvent("user", "download_destination", AppSettings.getAppNameLower());
        if (mainDlLayout != null) {
            mainDlLayout.setVisibility(View.INVISIBLE);
        }
        new AdvertisingCheckTask(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 9000 is the request code given to the Play services error dialog. RESULT_OK (-1) retries
        // storage preparation; any other result reports the provider error. 116 retries the status
        // check, 1447 restarts the app, and other codes go to the base class.
        if (requestCode == 9000) {
            if (resultCode == -1) {
                prepareStorageAndMaps();
            } else {
                showProviderError();
            }
        } else if (requestCode == 116) {
            onRetryRequested();
        } else if (requestCode == 1447) {
            restartApp();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void handleBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs after the base teardown. The background tasks test these fields for null, and test
        // isFinishing, before using them, so late completions skip UI work.
        super.onDestroy();
        this.mainDlLayout = null;
        this.handler2 = null;
        this.cancelButton = null;
        this.waitingProgress = null;
        this.mapsInitListener = null;
    }

    @Override
    public final void initServices(Bundle savedInstanceState) {
        super.initServices(savedInstanceState);
        AnalyticsLogger.logActivityView("SplashScreen");

        // === Locale init
        final Locale paramLang = AppPreferences.getCurrentLocale(getApplicationContext());
        setLocale(paramLang);
        setContentView(R.layout.guide_container_splash_screen);
        waitingProgress = findViewById(R.id.waitingPB);
        mainDlLayout = findViewById(R.id.mainDlLL);
        mainDlLayout.setVisibility(View.GONE);
        cancelButton = findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new SplashClickListener(this));

        // the start-up goes on in the provider installer callbacks
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public final void onDownloadStateChanged(int newState) {
        // For state 5 the progress layout is hidden and the cancel button shown. Every state,
        // including 5, is then passed to the base class.
        switch (newState) {
            case 5:
                if (mainDlLayout != null) {
                    mainDlLayout.setVisibility(View.INVISIBLE);
                }
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        super.onDownloadStateChanged(newState);
    }

    @Override
    public final void onDownloadProgress(DownloadProgressInfo progress) {
        if (mainDlLayout != null) {
            mainDlLayout.setVisibility(View.VISIBLE);
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(View.INVISIBLE);
        }
        super.onDownloadProgress(progress);
    }

    @Override
    public final boolean isBusy() {
        return super.isBusy();
    }

    @Override
    protected final void onReturnFromSettings() {
        prepareStorageAndMaps();
    }


    @Override
    public final void cancelDownloadError() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public final void handleDelayedEvent(final int _code, final String _message, final Object _data) {
        if (_code == R.string.An_error_has_occured__please_try_later) {
            prepareStorageAndMaps();
        } else if (_code == 2111) {
            prepareStorageAndMaps();
        } else if (_code == R.string.error_installing_provider) {
            prepareStorageAndMaps();
        } else if (_code == 2110) {
            onPostDownload();
        } else {
            super.handleDelayedEvent(_code, _message, _data);
        }
    }

    @Override
    public final void onEventIgnored(final int _eventId) {
        if (_eventId != R.string.An_error_has_occured__please_try_later) {
            super.onEventIgnored(_eventId);
        }
    }

    @Override
    public final void onRetryEvent() {
        onPostDownload();
    }

    @Override
    public final void onSettingsReturned() {
        startMapInitialization();
    }

    @Override
    public final void onRetryRequested() {
        if (!ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        onPostDownload();
    }

    @Override
    public final void cancelDownloadTryAgain() {
        if (!ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        onPostDownload();
    }

    @Override
    protected final void onPostDownload() {
        AppSettings.getInstance(getApplicationContext());
        final String appName = AppSettings.getAppNameLower();
        new DownloadStatusTask(this, appName).execute();
    }

    @Override
    public final void onIntentReceived(final Intent _intent) {
        if (null != _intent && !isFinishing() && null != mainDlLayout
                && _intent.getIntExtra("fbMode", -1) == 124
                && (mainDlLayout.getVisibility() == View.INVISIBLE || mainDlLayout.getVisibility() == View.GONE)) {
            mainDlLayout.setVisibility(View.VISIBLE);
            waitingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public final void showCancelDialog(final Intent _intent) {
        // The base dialog is shown first. Then the same fbMode 124 rule as onIntentReceived
        // applies, here also requiring the spinner to exist.
        super.showCancelDialog(_intent);
        if (null != _intent && !isFinishing() && null != mainDlLayout && null != waitingProgress
                && _intent.getIntExtra("fbMode", -1) == 124
                && (mainDlLayout.getVisibility() == View.INVISIBLE || mainDlLayout.getVisibility() == View.GONE)) {
            mainDlLayout.setVisibility(View.VISIBLE);
            waitingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the offline download for the app name, passing the POI-translation and
     * legacy-category settings and the current network state. It is called from
     * DownloadStatusTask, onSettingsReturned and the weak handler.
     */
    final void startMapInitialization() {
        final Context appContext = this.getApplicationContext();
        OfflineDataManager.isOfflineDisabled();
        AppSettings.getInstance(appContext);
        OfflineDataManager.startDownload(this, AppSettings.getAppNameLower(),
                AppSettings.isCategoryPoiTranslated(appContext), AppSettings.getLegacyCategoryId(appContext),
                AndroidUtils.isNetworkConnected(appContext));
    }

    @Override
    public final void onCancelRequested() {
        if (!ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        onPostDownload();
    }

    /**
     * Runs the file migrations in the background, then initializes the map library with
     * mapsInitListener. Every step sits in one try block: an exception, such as one from a
     * directory that cannot be listed, skips the remaining steps and is reported, but map
     * initialization still follows. hasVersionChanged is read several times here, and
     * InitializeTask calls saveVersionCode only later in the chain.
     */
    private void prepareStorageAndMaps() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    org.mapsforge.b.a.a_2.c().a(true);

                    final Context appContext = getApplicationContext();
                    FontCache.getDejaVuSansCondensed(appContext);
                    AppUtils.deleteDirectory(org.mapsforge.android.maps.b.a_2.a(appContext));

					/* Needs migration of old datas */
                    if (AppPreferences.hasVersionChanged(appContext) &&
                            AppPreferences.needsMigration(appContext)) {
                        final File oldData = new File(Environment.getExternalStorageDirectory() + "/mtrip");
                        if (oldData.exists()) {
                            final File dest = new File(AppPaths.getInstance(appContext).getMtripDir());
                            if (!oldData.renameTo(dest)) {
                                AppUtils.copyDirectory(oldData, dest);
                            }
                        }

                        AppSettings.getInstance(appContext);
                        final String appNameLower = AppSettings.getAppNameLower();

						/* Delete the old route and the old map */
                        final File oldRoute = new File(AppPaths.getInstance(appContext).getRoutePath(appNameLower));
                        AppUtils.deleteDirectory(oldRoute);

                        final File oldMap = new File(AppPaths.getInstance(appContext).getDataMapFile(appNameLower));
                        oldMap.delete();

                        AppPreferences.resetMigration(appContext);
                    }

                    // Migration 2 removes every .map file at the data root and then reorganizes
                    // the mtrip directory. Migration 3 is checked only when migration 2 is not
                    // needed, and it only does the .map cleanup.
                    if (AppPreferences.hasVersionChanged(appContext) &&
                            AppPreferences.needsMigration2(appContext)) {
                        final File dataFiles = new File(AppPaths.getInstance(appContext).getDataRoot());
                        final File[] files = dataFiles.listFiles();
                        //delete all map files in data
                        for (File f : files) {
                            if (f.getName().endsWith(".map")) {
                                f.delete();
                            }
                        }

                        //rename all maps to new format
                        final File mtripDir = new File(AppPaths.getInstance(appContext).getMtripDir());
                        final File[] mtripFiles = mtripDir.listFiles();

                        final String pictureDir = AppPaths.getInstance(appContext).getMtripDir() + "/camera";
                        AppUtils.ensureDirectory(pictureDir);
                        // For each entry other than data that has a data subfolder, package_info*
                        // files move to that entry's map directory and camera* files to the camera
                        // directory. The entry itself is then renamed to its map-directory path
                        // for package_info.json. Entries without the subfolder are deleted if they
                        // are directories; plain files are kept.
                        for (File f : mtripFiles) {
                            if (!f.getName().equalsIgnoreCase("data")) {
                                final File packageFolder = new File(f.getAbsolutePath() + "/data");
                                if (packageFolder.exists()) {
                                    final File[] packageFolderFile = packageFolder.listFiles();
                                    for (File pf : packageFolderFile) {
                                        if (pf.getName().startsWith("package_info")) {
                                            pf.renameTo(new File(AppPaths.getInstance(appContext).getMapDirFor(f.getName()) + "/" + pf.getName()));
                                        } else if (pf.getName().startsWith("camera")) {
                                            pf.renameTo(new File(AppPaths.getInstance(appContext).getCameraDir() + "/" + pf.getName()));
                                        }
                                    }
                                    f.renameTo(new File(AppPaths.getInstance(appContext).getMapDirFor(f.getName() + "/package_info.json")));
                                } else if (f.isDirectory() && !f.getName().equalsIgnoreCase("data")) {
                                    AppUtils.deleteDirectory(f);
                                }
                            }
                        }

                        //delete all files in the pictures directory that are not jpg, png or the marker file
                        final File picturesDir = new File(AppPaths.getInstance(appContext).getPicturesDir());
                        final File[] picturesFile = picturesDir.listFiles();
                        for (File f : picturesFile) {
                            // Names are lower-cased first, so PHOTO.JPG is kept while notes.txt is
                            // deleted. The marker file is also kept.
                            final String name = f.getName().toLowerCase();
                            if (!name.endsWith("jpg") && !name.endsWith("png") && !name.endsWith("pic.v1.do.not.delete.file")) {
                                f.delete();
                            }
                        }
                    } else if (AppPreferences.hasVersionChanged(appContext) &&
                            AppPreferences.needsMigration3(appContext)) {
                        final File dataFiles = new File(AppPaths.getInstance(appContext).getDataRoot());
                        final File[] files = dataFiles.listFiles();
                        //delete all map files in data
                        for (File f : files) {
                            if (f.getName().endsWith(".map")) {
                                f.delete();
                            }
                        }
                    }

                    // Migrations 2 and 3 are marked done on every pass that reaches this point,
                    // whether or not either one ran.
                    AppPreferences.markMigration3Done(appContext);
                    AppPreferences.markMigration2Done(appContext);
                    if (AppPreferences.hasVersionChanged(appContext)) {
						/* First time running after a version upgrade */
                        final AppPreferences pref = AppPreferences.getInstance(appContext);
                        // The upgrade-notification timer restarts from now and its refusal count
                        // from zero.
                        pref.putLong("last_notification_for_apk_upgrade", System.currentTimeMillis());
                        pref.putInt("last_notification_for_apk_upgrad_refused", 0);

						/* Here are the ones that needs to be done ONLY ONCE after version upgrade. */
                        TripDatabase ctrdb = null;
                        // The trip database is cleared. A failure is reported, and the database is
                        // closed in finally whether or not clearAll succeeded.
                        try {
                            ctrdb = new TripDatabase(appContext);
                            ctrdb.clearAll();
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        } finally {
                            if (ctrdb != null) {
                                ctrdb.close2();
                            }
                        }
                    }

                    if (AppPreferences.needsMigration4(appContext)) {

						/* Set the map package aside and delete the old maps directory */
                        final String p = MapUtils.getMapsDirectory(appContext);
                        // The package is moved out before the whole maps directory is deleted
                        // below; mapsInitListener moves it back after the library initializes.
                        final File saved = new File(p+"Maps/v1/20150413/package");
                        final File dest = new File(AppPaths.getInstance(appContext).getDataDir()+"/save_pkg");
                        saved.renameTo(dest);

                        final File oldMaps = new File(MapUtils.getMapsDirectory(appContext));
                        AppUtils.deleteDirectory(oldMaps);
                    }

                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }

                return Boolean.FALSE;

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // The map library is started only while the activity is not finishing; onDestroy
                // also sets the listener to null.
                if (!isFinishing()) {
                    initializeMaps(mapsInitListener);
                }
            }
        }
                .execute();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onProviderInstalled() {
        // Provider is updated and ready to use.
        AnalyticsLogger.logProviderInstall(0);
        // Success is logged with code 0, and the start-up continues.
        prepareStorageAndMaps();
    }

    @Override
    public void onProviderInstallFailed(int errReqCode, Intent intent) {
        AnalyticsLogger.logProviderInstall(errReqCode);
        // Provider unavailable

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI.isUserResolvableError(errReqCode)) {
            // Gets the error dialog from Google Play services
            Dialog errorDialog = googleAPI.getErrorDialog(this, errReqCode,
                    9000,
                    new SplashCancelListener(this));
            errorDialog.show();
        } else {
            showProviderError();
        }
    }

    /**
     * Reports the failure with the flag set to true, unlike the other reports in this class. It
     * then shows a dialog whose event code, error_installing_provider, makes handleDelayedEvent
     * continue with prepareStorageAndMaps, so start-up goes on without the provider.
     */
    private void showProviderError() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        Throwable exp = new Throwable("Can't install provider for " +
                googleAPI.getErrorString(errorCode));
        AndroidUtils.reportException(exp, true);
        Navigator.showConfirmDialog(this, getString(R.string.Contact_us),
                getString(R.string.Continue), getString(R.string.error_installing_provider, "support@guide.example",
                        googleAPI.getErrorString(errorCode)), R.string.error_installing_provider);
    }

    // Called when dialog dismissed
    @Override
    public void onLoginDismissed() {
        // Opens the voyage loader with FORCE_DL false through Navigator.startIntent, with its flag
        // set to true.
        Intent openGuide = new Intent(GuideContainerSplashScreenActivity.this, GuideLoadVoyageActivity.class);
        openGuide.putExtra("FORCE_DL", false);
        Navigator.startIntent(GuideContainerSplashScreenActivity.this, true, openGuide);
    }

    // copies the bundled data and settings in the background, then goes on with onInitialized()
    void runInitializeTask() {
        new InitializeTask(this).execute();
    }

    /**
     * InitializeTask calls this whatever its outcome. While the download service reports a
     * download in progress, the status check is skipped and showDownloadError passes straight on
     * to AdvertisingCheckTask.
     */
    void onInitialized() {
        if (waitingProgress != null) {
            waitingProgress.setVisibility(View.VISIBLE);
        }
        if (DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
            showDownloadError();
        } else {
            onPostDownload();
        }
    }

    void showCancelScreen() {
        Navigator.showAbortDownloadDialog(this);
    }

    /**
     * Restarts the provider install, which leads again to onProviderInstalled or
     * onProviderInstallFailed.
     */
    void installProvider() {
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public void onNoNewVersionDetected() {

    }

    @Override
    public void onNewVersionDetected(int i) {

    }

    @Override
    public void onMapVersionSet(int i) {

    }

    @Override
    public void onVersionFileDownloadTimeout() {

    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive. Any message, whatever its
     * content, starts map initialization if the activity still exists and is not finishing;
     * exceptions are reported.
     */
    private static final class WeakActivityHandler extends android.os.Handler {

        private final WeakReference<GuideContainerSplashScreenActivity> activityRef;

        public WeakActivityHandler(final GuideContainerSplashScreenActivity appActivity) {
            super();
            activityRef = new WeakReference<>(appActivity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final GuideContainerSplashScreenActivity activity = activityRef.get();
            if (activity != null) {
                final boolean isFinishing = activity.isFinishing();
                if (!isFinishing) {
                    try {
                        activity.startMapInitialization();
                    } catch (final Exception exception) {
                        AndroidUtils.reportException(exception, isFinishing);
                    }
                }
            }
        }
    }

}
