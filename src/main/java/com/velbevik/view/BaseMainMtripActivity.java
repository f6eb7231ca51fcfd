/*
 * Base activity that turns numbered dialog and notification events into actions. Those actions
 * include cancelling notifications, opening system settings or the store page, sending error
 * reports and opening follow-up screens. It also requests runtime permissions and answers refusals
 * with settings dialogs, and checks network, location and Play services before dependent work.
 * Analytics events can be filtered by package name, and the stored locale is reapplied. The same
 * integer id links a show method to the two event callbacks: for example, ensureConnected posts
 * dialog 7, and then handleEvent opens wireless settings while handleDelayedEvent calls
 * onNoWifiRetry. The handler is created in the constructor and released in onDestroy; preferences
 * are loaded lazily and dropped on destroy.
 */
package com.velbevik.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.aruba.guide.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.MtripApplication;
import com.velbevik.Navigator;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.core.ActivityHandler;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.PointOfInterest;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment.LocationListener;
import com.velbevik.view.fragment.subject.FacebookSubjectDialog;
import com.velbevik.view.fragment.poireview2.PoiReviewListDialog;
import com.velbevik.view.fragment.trip.userreview.ReviewDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Class which manages events
 */
public abstract class BaseMainMtripActivity extends BaseInAppActivity implements LocationListener, ItemStore {

    /**
     * Shared preferences instance, filled lazily by getPreferences and set to null in onDestroy,
     * so direct readers must allow for null.
     */
    public AppPreferences preferences;

    /** The values kept for this run of the app; set first thing in onCreate. */
    protected SessionPrefs sessionPrefs;

    /**
     * sessionPrefs is assigned before super.onCreate so that anything the superclass runs during
     * creation can already read it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        sessionPrefs = new SessionPrefs(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Carries dialog and arg messages posted by this class; onDestroy releases it and sets it to
     * null, which is why sendHandlerMessage and sendArgMessage check it first.
     */
    public ActivityHandler handler;

    private final boolean ready = true;

    public BaseMainMtripActivity() {
        // The handler is built at construction time, before onCreate, so it exists for the whole
        // life of the activity until onDestroy.
        this.handler = (new ActivityHandler(this));

    }

    /**
     * Below API 23 it returns 1147 without checking, since permissions are granted at install
     * time. On newer APIs it checks WRITE_EXTERNAL_STORAGE and returns 1147 if granted; otherwise
     * it starts a request whose answer arrives in onRequestPermissionsResult under requestCode and
     * returns 1140.
     */
    public static int requestStoragePermission(final int requestCode, Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            int readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return 1140;
            } else {
                return 1147;
            }
        }
        return 1147;
    }

    /**
     * Reacts to one of the two outcomes of a numbered dialog or notification; handleDelayedEvent
     * receives the same ids with a different reaction. For id 344, for example, this opens storage
     * settings while the delayed path calls onSettingsReturned.
     */
    @Override
    public void handleEvent(final int msgId, String data, Object state) {
        // For this id, state may carry the notification intent; only its positive
        // BRODCAST_INFO_NOTIFICATION_ID extra is cancelled, and nothing else happens.
        if (msgId == 734522534) {
            if (state != null) {
                if (state instanceof Intent) {
                    final Intent intent = (Intent) state;
                    final int id = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                    // A missing extra yields the default -1, so non-positive ids are treated as
                    // having no notification to cancel.
                    if (id <= 0) {
                        return;
                    }
                    NotificationHelper.cancelNotification(getApplicationContext(), id);
                }
            }
            return;
        }

        if (msgId == 1254535) {
            onReturnFromSettings();
            return;
        }
        if (msgId == R.string.Online_check_in_is_now_available
                || msgId == 123125
                || msgId == 12312435) {
            //notif id first.
            final Integer notifId = Integer.valueOf(data.split("###")[0]);
            // -1 marks data with no notification attached, so nothing is cancelled.
            if (notifId != -1) {
                NotificationHelper.cancelNotification(getApplicationContext(), notifId);
            }

        }
        else if (msgId == R.string.Do_you_want_to_proceed_now__) {
            // Records when this popup was answered, in epoch milliseconds, under LAST_TIM_POPUP.
            AppPreferences.getInstance(getApplicationContext())
            .putLong("LAST_TIM_POPUP", System.currentTimeMillis());
        }
        else if (msgId == 2110) {
            // Builds the report text from the optional data line followed by id and app name. With
            // data "city.zip" it becomes "city.zip\n2110__" plus the lowercased app name; blank
            // data leaves only the second part.
            String error = "";
            if (!AppUtils.isBlank(data)) {
                error += data + "\n";
            }
            AppSettings.getInstance(getApplicationContext());
            error += msgId
                    + "__"
                    + AppSettings.getAppNameLower();
            Navigator.sendErrorReport((Activity) this, error);
        }
        else if (msgId == R.string.An_error_has_occured__please_try_later
                || msgId == 1447) {
            // The same "id__appname" report format is used for the generic error ids and 1447.
            AppSettings.getInstance(getApplicationContext());
            final String error = msgId
                    + "__"
                    + AppSettings.getAppNameLower();
            Navigator.sendErrorReport((Activity) this, error);
        } else if (msgId == 2111) {
            AppSettings.getInstance(getApplicationContext());
            final String error = msgId
                    + "__"
                    + AppSettings.getAppNameLower();
            Navigator.sendErrorReport((Activity) this, error);
        } else if (msgId == R.string.error_installing_provider) {
            AppSettings.getInstance(getApplicationContext());
            // Same format, with an extra line added for the provider-installation failure.
            final String error = msgId
                    + "__"
                    + AppSettings.getAppNameLower()
                    + "\n Device is not secure against SSL exploit ";
            Navigator.sendErrorReport((Activity) this, error);

        } else if (msgId == 439) {
            // Id 439 simply closes this activity.
            finish();
        } else if (msgId == 3) {
            // Opens a mail composer with the guide label and app name as subject and data as body.
            // Any failure, such as no app able to handle the intent, is swallowed silently.
            try {
                final Intent intent = new Intent(Intent.ACTION_SENDTO,
                                                 Uri.fromParts("mailto",
                                                               "support@guide.example",
                                                               null));
                final String guide = getString(R.string.Guide);
                AppSettings.getInstance(getApplicationContext());
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    guide
                    + " "
                    + AppSettings.getAppNameLower());
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
            } catch (final Exception e) {
            }
        } else if (msgId == 7
                || msgId == 8) {
            // Both the no-wifi and no-network dialogs open the wireless settings screen, with
            // request code 116.
            startActivityForResult(
                    new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                    116);
        } else if (msgId == 94) {
            cancelDownloadError();
        } else if (msgId == 344) {
            try {
                // The request code equals the dialog id, 344. If no settings screen exists, the
                // exception is reported without crashing.
                startActivityForResult(
                    new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
                    msgId);
            } catch (final Exception e) {
                AndroidUtils.reportException(e, false);
            }
        } else if (msgId == 1445) {
            // Stores 2 under "UTA" when the location-permission settings dialog (1445) gets this
            // answer; it goes through the preferences field directly.
            preferences.putInt("UTA", 2);
        } else if (msgId == 2222) {
            final Context context = getApplicationContext();
            AppSettings.getInstance(context);
            // Starts an upgrade purchase for this app's name; launchPurchase itself checks network
            // and Play services first.
            launchPurchase(
                    AppSettings.getAppName(context),
                    true);
        } else if (msgId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            FacebookSubjectDialog.show(getSupportFragmentManager());
        } else if (msgId == 9381
                || msgId == 9382) {
            // For 9381 and 9382 an error report in the "id__appname" format is sent, and any
            // failure is reported instead of thrown.
            try {
                AppSettings.getInstance(getApplicationContext());
                final String error = msgId
                        + "__"
                        + AppSettings.getAppNameLower();
                Navigator.sendErrorReport((Activity) this, error);
            } catch (final Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
    }

    @Override
    public void onEventIgnored(int msgId) {
    }

    /**
     * Returns true when Google Maps is missing, so callers can stop. Only a FragmentActivity gets
     * the toast, and only an instance of this class is also sent back through onBackPressed. A
     * plain Context just gets the return value.
     */
    public static boolean handleMissingGoogleApi(Context context) {
        boolean isGoogleMapsInstalled = AndroidUtils.isGoogleMapsInstalled(context.getApplicationContext());
        if (!isGoogleMapsInstalled) {
            if (context instanceof FragmentActivity) {
                Toast.makeText(context, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
            }
            if (context instanceof BaseMainMtripActivity) {
                ((BaseMainMtripActivity) context).onBackPressed();
            }
        }

        return !isGoogleMapsInstalled;
    }


    @Override
    public void handleDelayedEvent(final int msgId, final String data, final Object state) {
        // Cancels the notification carried in the intent if its id is positive, then hands the
        // same intent to the cruise receiver to show the return route.
        if (msgId == R.string.It_s_time_to_head_back_to_your_ship__) {
            if ((state != null) && (state instanceof Intent)) {
                final Intent a = (Intent) state;
                final int id = a.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (id > 0) {
                    NotificationHelper.cancelNotification(getApplicationContext(), id);
                }
                CruiseReceiver.showRouteFromIntent(this, a);
            }
        } else if (msgId == 734522534) {
            if ((state != null) && (state instanceof Intent)) {
                final Intent a = (Intent) state;
                final int id = a.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (id > 0) {
                    NotificationHelper.cancelNotification(getApplicationContext(), id);
                }
                EventVisitReceiver.openVisit(this, a);
            }
        } else if (msgId == R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__) {
            ReviewDialog.show(getSupportFragmentManager());
        } else if (msgId == 1254535) {
            // Opens this package's store listing and then finishes the activity, so the current
            // screen is left after the store opens.
            final String url = "market://details?id=" + getPackageName();
            Navigator.openUrlInBrowser(url, this);
            finish();
        } else if (msgId == R.string.Online_check_in_is_now_available
                || msgId == 123125
                || msgId == 12312435) {
            // parts[1] is required here, so data lacking "###" throws. The notification is
            // cancelled before any link handling.
            final String[] parts = data.split("###");
            final Integer notifId = Integer.valueOf(parts[0]);
            final String link = parts[1];
            if (notifId != -1) {
                NotificationHelper.cancelNotification(getApplicationContext(), notifId);
            }

            // This id only dismisses its notification, and the check-in id likewise only cancels;
            // links are followed for 123125 only.
            if (msgId == 12312435) {
                return;
            }

            if (msgId == 123125) {
                final boolean isPoiLink = link.startsWith("mtrip://poi/");
                if (isPoiLink) {
                    new AsyncTask<Void, Void, Integer[]>() {

                        @Override
                        protected Integer[] doInBackground(final Void... params) {
                            // Stays null when parsing or the lookup fails, and onPostExecute then
                            // does nothing.
                            Integer[] ids = null;
                            try {
                                // load POI attributes
                                final int separatorIndex = link.lastIndexOf("/");
                                if (separatorIndex != -1) {
                                    final int poiId = Integer.valueOf(link.substring(link.lastIndexOf("/") + 1, link.length()));
                                    ids = PointOfInterest.findSubjectIds(
                                        TripDao.getInstance(getApplicationContext()),
                                        poiId);
                                }
                            } catch (final Exception e) {
                                AndroidUtils.reportException(e, false);
                            }
                            return ids;
                        }

                        @Override
                        protected void onPostExecute(final Integer[] subjectIds) {
                            super.onPostExecute(subjectIds);

                            // Runs on the UI thread after the lookup; a failed lookup leaves the
                            // user on the current screen.
                            if (subjectIds == null) {
                                return;
                            }
                            // Skipped if the activity began finishing while the lookup ran, so no
                            // screen is opened from a dying activity.
                            if (!isFinishing()) {
                                final Intent intent = new Intent(BaseMainMtripActivity.this, BrowseResultPoiGeofenceActivity.class);
                                intent.putExtra("fbMode",
                                                LocationService.defaultRequestCode);
                                // The lookup result is read by position: index 1 goes under "_id"
                                // and index 0 under ZSUBJECT_ZIDMTRIP. Both entries must be
                                // present.
                                intent.putExtra("_id", subjectIds[1]);
                                intent.putExtra("ZSUBJECT_ZIDMTRIP",
                                                subjectIds[0]);
                                intent.putExtra(
                                    "KEY_SHOULD_FINISH",
                                    true);
                                // The current intent is passed along, and this activity finishes
                                // right after starting the result screen.
                                intent.putExtra(
                                    "KY_PARENT_INTENT",
                                    getIntent());
                                startActivity(intent);
                                finish();

                            }
                        }

                    }.execute();
                    return;
                }

                // The background step returns an empty title, so the web dialog shows the link
                // with no title and with the notification id.
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String title) {
                        super.onPostExecute(title);
                        if (!isFinishing()) {
                            Navigator.showWebDialog(-1, BaseMainMtripActivity.this, link, title, notifId, false);
                        }
                    }
                }.execute();
            }

        } else if (msgId == 3 || msgId == 9382) {
            // Both the mail-support dialog (3) and error dialog 9382 lead to the overridable retry
            // hook.
            onRetryEvent();
        } else if (msgId == 7) {
            onNoWifiRetry();
        } else if (msgId == 8) {
            onNoNetworkRetry();
        } else if (msgId == 38) {
            final boolean isBlank = AppUtils.isBlank(data);
            if (!isBlank) {
                // Data holds a numeric group id; isBlank is always false when passed here because
                // blank data skips the branch.
                int groupId = Integer.valueOf(data);
                PoiReviewListDialog.show(getSupportFragmentManager(), groupId, isBlank);
            }
        } else if (msgId == 94) {
            cancelDownloadTryAgain();
        } else if (msgId == 324) {
            // Asks the system to uninstall this package, then finishes.
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
                                                                             + getPackageName())));
            finish();
        } else if (msgId == 344) {
            onSettingsReturned();
        } else if (msgId == 560) {
            syncServices();
        } else if (msgId == 1445
                || msgId == 1446
                || msgId == 1447) {
            // Each of the three permission dialogs opens this app's details settings; the dialog
            // id is reused as the request code.
            startActivityForResult(new Intent(
                                           Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"
                                               + getPackageName())), msgId);
        } else if (msgId == 9381) {
            final String url = "market://details?id=" + getPackageName();
            Navigator.openUrlInBrowser(url, this);
            finish();

        } else if (msgId == 45525) {
            // The dialog id is passed on as the request code for the location settings screen.
            openLocationSettings(45525);
        } else if (msgId == 45535) {
            openLocationSettings(45535);
        } else if (msgId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            FacebookSubjectDialog.show(getSupportFragmentManager());
        } else if (msgId == R.string.Link_will_be_opened_in_STRING__) {
            Navigator.openUrlInBrowser(data, this);

        } else if (msgId == R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings) {
            // Reached when checkGpsEnabled or onLocationChosen used this string id as the dialog
            // id; it opens location settings with request code 115.
            openLocationSettings(115);
        }
    }

    /**
     * Overridable hook for dialogs 3 and 9382; empty by default.
     */
    public void onRetryEvent() {
    }

    /**
     * Overridable hook with an empty default; nothing in this class calls it.
     */
    public void onReady() {
    }

    /** Called once the location permission is granted. */
    public void onLocationUpdate() {
    }

    /**
     * Runs for dialog 94 from handleEvent. It marks the result as cancelled and closes the
     * activity; subclasses may override it.
     */
    public void cancelDownloadError(){
        new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString())
                .append(".errorDuringDownloadingCancelClick() ");
        AndroidUtils.noOp();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Hook for dialog 1254535 in handleEvent; empty by default.
     */
    protected void onReturnFromSettings() {
    }

    /**
     * Returns false and shows the retry/settings dialog (id 7) when offline.
     */
    public boolean checkInternet() {
        return ensureConnected(R.string.You_are_not_connected_to_the_Internet);
    }

    /**
     * Hook for dialog 344 in handleDelayedEvent; empty by default.
     */
    public void onSettingsReturned() {

    }

    /**
     * Runs for dialog 94 from handleDelayedEvent. By default it has the same effect as
     * cancelDownloadError: a cancelled result, then finish.
     */
    public void cancelDownloadTryAgain() {
        new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString())
                .append(".errorDuringDownloadingTryAgainClick() ");
        AndroidUtils.noOp();
        setResult(RESULT_CANCELED);
        finish();

    }

    /**
     * Runs for dialog 560 and starts the download service from its saved state.
     */
    public void syncServices() {
        DownloadLauncher.startDownloadWithState(getApplicationContext());
    }

    /**
     * Fetches the preferences on first use and caches them. While the activity is finishing with
     * nothing cached it returns null, so callers that dereference must not run after finish.
     */
    public final AppPreferences getPreferences() {
        if (preferences == null && !isFinishing()) {
            preferences = AppPreferences.getInstance(getApplicationContext());

        }
        return preferences;
    }

    /**
     * Returns true only when a hit was sent. With noMtrip, packages whose name lacks "com.velbevik"
     * send nothing. With mTripOnly, packages whose name contains it send nothing. Any exception is
     * reported and yields false.
     */
    public final boolean sendAnalyticsEvent(final String category, final String action,
            final String label,
            final boolean noMtrip, final boolean mTripOnly) {
        // The two filters are checked in order. With noMtrip, a package lacking the app prefix
        // returns false early; with mTripOnly, a package containing it returns false. Otherwise
        // the hit is sent.
        try {
            if (noMtrip) {
                final String packageName = getPackageName().toLowerCase(
                                               Locale.getDefault());
                final boolean isMtripPv = packageName.contains("com.velbevik");
                if (!isMtripPv) {
                    return isMtripPv;
                }
            }
            if (mTripOnly) {
                final String packageName = getPackageName().toLowerCase(
                                               Locale.getDefault());
                final boolean isMtripPv = packageName.contains("com.velbevik");
                if (isMtripPv) {
                    return !isMtripPv;
                }
            }
            // The application object must be a MtripApplication; if it is not, the cast throws and
            // the catch turns that into false.
            final Tracker tracker = ((MtripApplication) getApplication()).getTracker();
            // The label is URL-encoded as UTF-8, so "Itinerary Home" is sent as "Itinerary+Home".
            // A null label becomes an empty string.
            tracker.send(new HitBuilders.EventBuilder()
            .setCategory(category).setAction(action)
            .setLabel(label != null ? URLEncoder.encode(label,
                                            "UTF-8") : "")
            .build());

            return true;
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return false;
    }

    /**
     * Sends unfiltered, with both package filters off.
     */
    @Override
    public final boolean sendAnalyticsEvent(final String category, final String action, final String label) {
        return sendAnalyticsEvent(category, action, label, false);
    }

    /**
     * Applies only the noMtrip filter.
     */
    @Override
    public final boolean sendAnalyticsEvent(final String category, final String action, final String label,
            final boolean noMtrip) {
        return sendAnalyticsEvent(category, action, label, noMtrip, false);
    }

    /**
     * A configuration change can reset the resource locale, so the stored one is reapplied, but
     * only while preferences are loaded.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (preferences != null) {
            setLocale(preferences.locale);
        }
    }

    /**
     * Returns the connectivity state. When offline it also queues dialog 7, with the settings
     * label as negativeText and "try again" as positiveText, plus the caller's message resource.
     */
    public final boolean ensureConnected(final int messageId) {
        final Context context = getApplicationContext();
        final boolean connected = AndroidUtils
                                  .isNetworkConnected(context);
        if (!connected) {
            final String stSettings = UiHelper
                                      .getSettingsLabel(context);
            final String stCancel = getString(R.string.try_again);
            final String stMessage = getString(messageId);
            sendSettingsMessageDialogDelay(stSettings, stCancel, stMessage,
                                           7);

        }
        return connected;
    }

    /**
     * Only forwards to the shared builder with the fixed tag "loading"; the dialog itself is
     * created when the handler processes the message.
     */
    public final void sendSettingsMessageDialogDelay(final String negativeText, final String positiveText,
            final String message, final int dialogId) {
        sendDialogMessage(negativeText, positiveText, message, dialogId, "loading");
    }

    /**
     * Posts message 310289 carrying button texts, message, tag, id and a cancelable flag in a
     * Bundle, with data left null. The handler is used directly, so this must not run after
     * onDestroy.
     */
    private void sendDialogMessage(final String negativeText, final String positiveText,
            final String message, final int dialogId, final String tag) {
        final Message msg = handler.obtainMessage();
        msg.what = 310289;
        final Bundle bundle = new Bundle();
        bundle.putString("btnNegativeTxt", negativeText);
        bundle.putString("btnPositiveTxt", positiveText);
        bundle.putString("text", message);
        bundle.putString("data", null);
        bundle.putString("tag", tag);
        bundle.putBoolean("cancelable", true);
        bundle.putInt("id", dialogId);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The stored locale is applied before super.onResume so resources are resolved in that
     * language when the screen resumes.
     */
    @Override
    protected void onResume() {
        getClass().getName();
        new Diagnostics();
        setLocale(getPreferences().locale);
        super.onResume();
    }

    /**
     * An empty or null result array, as when the request is interrupted, counts as a refusal in
     * every case below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Camera refused: the settings dialog 1446 is queued, and a grant needs no action
            // here.
            case 12: {
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1446);
                }
                break;
            }
            // Storage granted restarts the app; refused shows settings dialog 1447.
            case 14: {
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1447);
                } else {
                    restartApp();
                }
                break;
            }
            // Location granted calls onLocationUpdate; refused shows settings dialog 1445.
            case 51: {
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1445);
                } else {
                    onLocationUpdate();
                }

                break;
            }
            // Storage for the gallery: a grant opens the image picker right away, and a refusal
            // shows dialog 1447.
            case 81: {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Navigator.pickImageFromGallery(this);
                } else {
                    sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1447);
                }
                break;
            }
            // A refusal leads to the settings dialog only while the system would still show a
            // rationale, and a grant does nothing here.
            case 5151: {
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        sendSettingsMessageDialogDelay(getString(R.string.Cancel), getString(R.string.Settings),
                                getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                                1445);
                    }
                }
                break;
            }
        }

    }

    /**
     * Posts message 346 with the value in arg1. It is skipped once finishing starts or the handler
     * has been released.
     */
    public final void sendArgMessage(final int argMessage) {
        if (!isFinishing() && (handler != null)) {
            final Message msg = new Message();
            msg.arg1 = argMessage;
            msg.what = 346;
            handler.sendMessage(msg);
        }
    }
    /**
     * Call when a location is chosen or when location has failed to be found
     */
    public final boolean onLocationChosen(final Location location) {
        // Returns true whenever a dialog was shown. Without location access, the GPS dialog
        // appears and true is returned before the location is looked at; with access but a null
        // location, the dialog also appears. Only access plus a non-null location returns false.
        final boolean gpsAccess = checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
        if (gpsAccess) {
            return gpsAccess;
        }
        if (location == null) {
            showGpsDialog(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
            return true;
        }
        return gpsAccess;
    }

    /**
     * Runs onLocationChosen on the provider's last known location, so false means location access
     * exists and a fix is available.
     */
    public final boolean isSessionValid() {
        return onLocationChosen(LocationProvider.getInstance().getLastLocation());
    }

    /**
     * Returns true, after showing the GPS dialog with msgId as its id, when the app lacks location
     * access.
     */
    public final boolean checkGpsEnabled(final int msgId) {
        final Context context = getApplicationContext();
        if (!AndroidUtils.hasLocationAccess(context)) {
            showGpsDialog(msgId);
            return true;
        }
        return false;
    }

    public final void openLocationSettings(int reqLoc) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), reqLoc);
    }

    /**
     * Returns 1147 when granted or below API 23. When not granted it returns 1140 if toToast made
     * it request permission (the answer arrives under reqLoc), or 1148 if it only reported the
     * refusal.
     */
    public final int requestLocationPermission(boolean toToast, int reqLoc) {
        if (Build.VERSION.SDK_INT >= 23) {
            int commonPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (commonPermission != PackageManager.PERMISSION_GRANTED) {
                if (toToast) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, reqLoc);
                    return 1140;
                } else {
                    return 1148;
                }
            } else {
                return 1147;
            }
        } else {
            return 1147;
        }
    }

    /**
     * Returns 1147 when granted or below API 23; otherwise it requests the camera permission under
     * requestCode and returns 1140.
     */
    public final int requestCameraPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
                return 1140;
            } else {
                return 1147;
            }
        } else {
            return 1147;
        }
    }

    /**
     * The text is always the GPS message, whatever msgId is; msgId only becomes the dialog id that
     * the event callbacks later receive.
     */
    public final void showGpsDialog(final int msgId) {
        final String stCancel = getString(R.string.Cancel);
        final String stSettings = getString(R.string.Settings);
        final String stMessage = getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
        Navigator.showConfirmDialog(getSupportFragmentManager(), stCancel, stSettings, stMessage, msgId, null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the window to a 32-bit RGBA surface format once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public final void showCancelDialog(final int messageId) {
        Navigator.showCancelInfoDialog(this, getString(messageId));

    }

    public final void showOkDialogSimple(final int messageId) {
        Navigator.showOkMessageDialog(this, getString(messageId));

    }

    public final void showOkDialog(final int messageId) {
        Navigator.showOkDialog(this, getString(messageId), getString(R.string.Missing_informations));
    }

    /**
     * Send a message dialog
     *
     * @param resIdTitle
     * @param resIdMessage
     */
    public final void showMessagePair(final int resIdTitle,final int resIdMessage) {
        Navigator.showOkDialog(this, getString(resIdTitle), getString(resIdMessage));
    }

    /**
     * Uses dialog id 344, whose answers open storage settings (handleEvent) or call
     * onSettingsReturned (handleDelayedEvent).
     */
    public final void showSettingsError(final String body) {
        final String title = getString(R.string.Settings);
        final String tryAgain = getString(R.string.try_again);
        Navigator.showConfirmDialog(getSupportFragmentManager(), title, tryAgain,
                                      body, 344, null);
    }

    /**
     * Shows a download error dialog when the device is connected to the Internet.
     *
     * @param data
     */
    public final void showDownloadError(final Intent data) {
        // When offline, checkInternet has already queued the connectivity dialog, so no download
        // error is shown on top of it.
        final boolean hasInternet = checkInternet();
        if (!hasInternet) {
            return;
        }
        // Without an intent the generic message is shown under id 94, which leads to
        // cancelDownloadError or cancelDownloadTryAgain.
        if (data == null) {
            Navigator.showConfirmDialog(
                this,
                getString(
                    R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING,
                    "support@guide.example"),
                94);
            return;
        }
        final FragmentManager fragMan = getSupportFragmentManager();

        final String title = getString(R.string.Contact_us);
        final String tryAgain = getString(R.string.try_again);
        // The file name comes from the intent's BCD_DL_HACK_FOR_CHINESE_CARACTER extra and is also
        // passed as the dialog data, so handleEvent's 2110 report starts with it.
        final String body = getString(
                                R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                                data.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
                                "support@guide.example");

        Navigator.showConfirmDialog(
            fragMan, title, tryAgain, body, 2110,
            data.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // This branch tests the result code, not the request code: a result of 115 from any
        // request recreates the activity.
        if (resultCode == 115) {
            super.onActivityResult(requestCode, resultCode, data);
            recreateActivity();
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_CANCELED) {
                // Render PlayStore for user to update
                AndroidUtils.openPlayStore("com.google.android.gms", this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After this, handler is null so the guarded send methods do nothing, and preferences is null
     * so getPreferences would fetch again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            handler.release();
            handler = null;
        }

        preferences = null;
    }

    @Override
    protected void initServices(final Bundle savedInstanceState) {
        super.initServices(savedInstanceState);
        // Fills the preferences field; only the splash, guide, augmented-reality and
        // point-of-interest browsing types then apply the stored locale here.
        getPreferences();
        final boolean updateType = (this instanceof GuideContainerSplashScreenActivity)
                || (this instanceof GuideActivity)
                || (this instanceof AugmentedRealityActivity)
                || (this instanceof BaseBrowsePoiActivity);
        if (updateType) {
            setLocale(preferences.locale);
        }
    }

    @Override
    public void onPurchaseSuccess(String newPurchaseId) {
        super.onPurchaseSuccess(newPurchaseId);

        String paramStr= "";

        // The first matching type in this order sets the label, and an activity matching none
        // sends an empty label.
        if(this instanceof GuideIAMtripActivity){
            paramStr = "Product_List";
        }
        else if(this instanceof AugmentedRealityActivity){
            paramStr = "AR";
        }
        else if(this instanceof TripActivity){
            paramStr = "Itinerary";
        }
        else if(this instanceof MoreSearchPoiListActivity){
            paramStr = "Search";
        }
        else if(this instanceof MyTripActivity){
            paramStr = "ItineraryHome";
        }
        else if(this instanceof TripGeniusActivity){
            paramStr = "Genius";
        }
        else if(this instanceof GuideActivity){
             paramStr = "Guide";
        }
        else if(this instanceof BaseGuideBrowserListActivity){
            paramStr = "Browse";
        }
        else if(this instanceof BaseBrowsePoiActivity){
            paramStr = "Poi";
        }

        // With noMtrip=true, this event is sent only from packages whose name contains
        // "com.velbevik".
        sendAnalyticsEvent("Container",
                "Upgrade_Done_android",
                paramStr,
                       true);

    }

    /**
     * Stops when offline, since checkInternet has already shown the dialog. It goes ahead only
     * when Play services are available, and a fixable problem shows the system dialog with request
     * code 1001. Any other result does nothing.
     */
    @Override
    public final void launchPurchase(String providerName, boolean isUpgrade) {
        if (!checkInternet()) {
            return;
        }
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            super.launchPurchase(providerName, isUpgrade);
        } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
            googleApiAvailability.showErrorDialogFragment(this, resultCode,
                    1001);
        }
    }

    /**
     * Returns true only when Play services are available. A fixable problem shows the system
     * dialog with request code 10, which has no dedicated branch in onActivityResult.
     */
    protected final boolean checkGooglePlayServices() {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
            googleApiAvailability.showErrorDialogFragment(this, resultCode,
                    10);
        }
        return false;
    }

    /**
     * Sends an empty message with this id; it is skipped once onDestroy has released the handler.
     */
    public final void sendHandlerMessage(final int msgId) {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(msgId);
        }

    }

    /**
     * Checks the package name against the mTrip package filters.
     *
     * @return false when filtered out by one of the flags.
     */
    public final boolean checkMtripPackage(boolean noOnErro, boolean onlyMtrip) {
        // The truth table: with noOnErro, a package lacking the app prefix gives false; with
        // onlyMtrip, a package containing it gives false. For example, a package containing the
        // prefix with onlyMtrip true returns false.
        final String packageName = getPackageName().toLowerCase(
                                       Locale.getDefault());
        final boolean isMtripPackage = packageName
                                       .contains("com.velbevik");
        if (noOnErro) {
            if (!isMtripPackage) {
                return isMtripPackage;
            }
        }
        return (!onlyMtrip || !isMtripPackage);
    }

    /**
     * Hook for the no-network dialog (8) in handleDelayedEvent; empty by default.
     */
    public void onNoNetworkRetry() {
    }

    /**
     * Hook for the no-wifi dialog (7) in handleDelayedEvent; empty by default.
     */
    public void onNoWifiRetry() {
    }

}
