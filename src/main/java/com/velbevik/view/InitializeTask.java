/*
 * Prepares the bundled POI database and the app settings in the background before the splash
 * continues. It records first launch on the activity, extracts the database from assets when
 * needed, selects the aruba guide, loads settings and saves the version code. Errors are reported
 * and never stop the chain: the result is always null, and onPostExecute calls
 * activity.onInitialized regardless.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velbevik.core.AppPaths;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.LanguageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;

import java.io.File;
import java.util.Locale;

final class InitializeTask extends AsyncTask<Void, Void, Integer> {
    final GuideContainerSplashScreenActivity activity;

    InitializeTask(final GuideContainerSplashScreenActivity _this) {
        super();
        this.activity = _this;
    }

    @Override
    protected final Integer doInBackground(final Void... params) {
        return loadInitialData();
    }

    @Override
    protected final void onPostExecute(final Integer result) {
        super.onPostExecute(result);
        activity.onInitialized();
    }

    private Integer loadInitialData() {
        try {
            final Context appContext = activity.getApplicationContext();
            getClass().getName();
            final Diagnostics diag = new Diagnostics();
            // Written from the worker thread. A first launch also logs a custom event with the
            // installed versionName; if that fails, the error is only reported and the analytics
            // event is still sent.
            activity.firstInstall = AppPreferences.isFirstLaunch(appContext);
            if (activity.firstInstall) {
                try {
                    Answers.getInstance()
                            .logCustom(new CustomEvent("first install")
                                    .putCustomAttribute("version", appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                activity.sendAnalyticsEvent("Container", "First_Open", "");
            }
            final String dbDir = AppPaths.getInstance(appContext).getDbParentDir();
            final String outFileName = dbDir + '/'
                    + AppPaths.getPoiDbName(appContext);
            final File outFile = new File(outFileName);
            "outFileName:".concat(String.valueOf(outFileName));
            AndroidUtils.noOp();
            boolean databaseDownloaded = outFile.exists();
            // inject to database only one time
            if (databaseDownloaded) {
                final boolean dbDone = AppPreferences.isDbDone(appContext);
                if (!dbDone) {
                    outFile.delete();
                    databaseDownloaded = false;
                }
            }
            if (!databaseDownloaded) {
                final AssetManager am = activity.getAssets();
                // The asset is copied to the database path plus .zip, unpacked into the database
                // folder, and then marked done. The device language becomes the stored locale only
                // if setUserLanguage returns true.
                AppUtils.saveStream(am.open("data/" + AppPaths.getPoiDbName(appContext)), outFileName + ".zip");
                AppUtils.extractZip(outFileName + ".zip", dbDir, true, null, null);
                AppPreferences.markDbDone(appContext);
                final String languageIso = Locale.getDefault().getLanguage();
                if (LanguageQueries.setUserLanguage(TripDao.getInstance(activity.getApplicationContext()), languageIso)) {
                    activity.preferences.setLocale(languageIso);
                }
            }

            if (!databaseDownloaded) {
                // Runs only in a pass that has just extracted the database.
                OfflineDataManager.deletePoiDatabase("aruba", appContext, null);
            }
            GuideQueries.selectGuide("aruba",
                    TripDao.getInstance(activity.getApplicationContext()));
            final SettingsManager mSettings = SettingsManager.fromContext(appContext);
            mSettings.loadSettings(appContext);

            // Saved last, after prepareStorageAndMaps has already read hasVersionChanged for its
            // migrations.
            AppPreferences.saveVersionCode(appContext);
        } catch (Exception exception) {
            AndroidUtils.reportException(exception, false);
        }
        return null;
    }

}
