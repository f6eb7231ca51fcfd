/*
 * Common base for the app's fragments: a DialogFragment that forwards most actions (analytics
 * events, dialogs, progress, back handling, connectivity checks) to its host BaseMtripActivity and
 * implements the dialog LocationListener callbacks. onCreate caches the activity's preferences and
 * screen size, so the host must be a BaseMtripActivity by then, and onDestroy clears the
 * preferences. The permission helpers return 1147 for granted and 1140 when a request was issued.
 * Event type 7 links the no-connection dialog built by ensureConnected to the wireless settings
 * screen. Coming back from that screen with request code 116 ends in onSettingsReturned.
 */
package com.velbevik.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.aruba.guide.R;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;

public class BaseMtripFragment extends DialogFragment implements BaseDialogFragment.LocationListener {

    /**
     * Assigned in onCreate and null after onDestroy.
     */
    public AppPreferences helper;

    /** The screen size, from onCreate on. */
    protected BaseMtripActivity.ScreenSize screenInfo;

    public final boolean showMessage(String type, String message,
                               String main) {
        // Same as showMessageWithFlag with updateType false.
        return showMessageWithFlag(type, message, main, false);
    }

    public final boolean showMessageWithFlag(String type, String message, String main, boolean updateType) {
        // Returns whatever the activity's analytics call returns.
        return ((BaseMtripActivity) getActivity()).sendAnalyticsEvent(type, message, main,
                updateType);
    }

    public final PhotoDao getDataManager() {
        // Resolved from the application context on every call; nothing is cached here.
        return SettingsManager.fromContext(getActivity().getApplicationContext()).getDataStore();

    }

    /**
     * The dialog id travels through the activity's sendArgMessage.
     */
    public final void showDialog(int someid) {
        ((BaseMtripActivity) getActivity()).sendArgMessage(someid);
    }

    public final void showInfo(String message) {
        TripUtils.showNotice(getActivity(), message);
    }

    public ArticleInfo getHostListener() {

        // A parent fragment that implements ArticleInfo wins over the activity; returns null when
        // neither does.
        if (getParentFragment() instanceof ArticleInfo) {
            return (ArticleInfo) getParentFragment();
        } else if (getActivity() instanceof ArticleInfo) {
            return (ArticleInfo) getActivity();
        } else {
            return null;
        }

    }

    public boolean handleLocation(final Location location,
                                     TripDao db) {
        // Delegates the arrival check to the activity with its final flag set to false.
        return ((BaseMtripActivity) getActivity()).checkArrivedAtDestination(location, db, false);

    }

    /**
     * Equivalent to showDialog(95).
     */
    public final void showGenericError() {
        ((BaseMtripActivity) getActivity()).sendArgMessage(95);
    }


    /**
     * Uses the activity's sendHandlerMessage, a different path from the sendArgMessage used for
     * dialogs.
     */
    public final void showPage(int pageType) {
        ((BaseMtripActivity) getActivity()).sendHandlerMessage(pageType);
    }

    public final boolean isInForeground() {
        getContext();
        // The result comes from the static BaseMtripActivity.isReady, not from this fragment's own
        // state.
        return BaseMtripActivity.isReady();
    }

    public boolean isActivityFinishing() {
        // A missing activity counts as finishing, so callers can test this before touching
        // getActivity().
        return getActivity() == null || getActivity().isFinishing();
    }

    public final TripDao getDatabase() {
        // A TripDao instance obtained from the application context, whereas getJournalDao asks the
        // activity.
        return TripDao.getInstance(getActivity().getApplicationContext());
    }

    public final JournalDao getJournalDao() {
        return ((BaseMtripActivity) getActivity()).getTripDao();
    }

    public final SearchFragment.SearchCallbacks getSearchListener() {
        Fragment parent;
        // Search order is activity, then parent, then grandparent. For example, a fragment nested
        // in a child of a SearchCallbacks fragment finds the grandparent; returns null when none
        // of them implements it.
        if (getActivity() instanceof SearchFragment.SearchCallbacks) {
            return (SearchFragment.SearchCallbacks) getActivity();
        } else if ((parent = getParentFragment()) != null) {
            if (parent instanceof SearchFragment.SearchCallbacks) {
                return (SearchFragment.SearchCallbacks) parent;
            } else if (parent.getParentFragment() instanceof SearchFragment.SearchCallbacks) {
                return (SearchFragment.SearchCallbacks) parent
                        .getParentFragment();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Requests the storage permission on Android 6.0 and later when it has not
     * been granted yet.
     *
     * @param type type code to request with
     * @return 1147 when granted, 1140 when a permission request was issued
     */

    public final int requestStoragePermission(final int type) {
        int returnValue = 1140;
        // Before Android 6.0, permissions are granted at install time, so 1147 is returned without
        // a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            returnValue = 1147;
        } else {
            int permissionStorage = ActivityCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                // Requested through the fragment, with the caller's type as request code; the 1140
                // return means the outcome is still pending.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            } else {
                returnValue = 1147;
            }
        }
        return returnValue;
    }

    @Override
    public void onEventIgnored(int eventType) {
    }

    @Override
    public void handleEvent(int eventType, String tag, Object info) {
        // 7 is the event id that ensureConnected gives its dialog. It opens wireless settings with
        // request code 116, which onActivityResult handles.
        if (eventType == 7) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            startActivityForResult(intent, 116);
        }
    }

    @Override
    public void handleDelayedEvent(int eventType, String tag, Object info) {
        // A delayed event 7 skips the settings screen and runs the hook directly.
        if (eventType == 7) {
            onSettingsReturned();
        }
    }

    /**
     * Subclass hook, run after returning from settings (request 116) or on a delayed event 7.
     */
    protected void onSettingsReturned() {

    }

    public final void showProgress(final int messageId) {
        ((BaseMtripActivity) getActivity()).showProgress(messageId);
    }

    public final void hideProgress(final int messageId) {
        ((BaseMtripActivity) getActivity()).hideProgress(messageId);
    }

    /** Hook run before a guide update starts. */
    public void onUpdateRequested() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 116 is the request code used when the wireless settings screen is opened in handleEvent.
        if (requestCode == 116) {
            onSettingsReturned();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read once here; screenInfo is kept after onDestroy, but helper is not.
        helper = ((BaseMtripActivity) getActivity()).getPreferences();
        screenInfo = ((BaseMtripActivity) getActivity()).getScreenSize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        helper = null;
    }

    /**
     * Dismisses the parent dialog fragment if there is one, otherwise lets the
     * activity handle a back press.
     */
    public void dismissSelf() {
        // Inside a dialog parent it dismisses that parent; otherwise it lets the activity handle a
        // back press.
        final Fragment parent = getParentFragment();
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).handleBackPressed();
        }
    }

    public final boolean checkConnection() {
        // Delegates to the activity's package check with the flags true and false.
        return ((BaseMtripActivity) getActivity()).checkMtripPackage(true, false);

    }

    public final boolean isDisabled() {
        ((BaseMtripActivity) getActivity()).getApplicationContext();
        // connection control is always enabled
        return false;
    }

    /**
     * Generic check network behavior.
     *
     * @return the result of the activity's connection check
     */
    public final boolean showNoConnectionError() {
        // Uses the activity's own connectivity check and message, not ensureConnected in this
        // class.
        return ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
    }

    /**
     * Shows the connectivity required error alert if internet access is not
     * available.
     *
     * @return whether the network is connected
     */
    public final boolean ensureConnected() {
        Context context = getActivity().getApplicationContext();
        boolean connected = AndroidUtils.isNetworkConnected(context);
        if (!connected) {
            // The dialog carries event id 7, so its confirm action reaches handleEvent and opens
            // wireless settings; connected is always false at this point.
            ConfirmDialogFragment.showDialog(getChildFragmentManager(),
                    UiHelper.getSettingsLabel(context),
                    getString(R.string.try_again),
                    getString(R.string.You_are_not_connected_to_the_Internet),
                    7, connected, null);

        }
        return connected;
    }

    /**
     * Request permissions for location.
     *
     * @param request trigger permission request if required; otherwise return the
     *                result of the permission check
     * @return 1147 when granted, 1140 when a permission request was issued,
     *         1148 when not granted and no request was issued
     */

    public final int requestLocationPermission(boolean request) {
        // Stays 1140 only on the path where a request is issued.
        int returnValue = 1140;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            returnValue = 1147;
        } else {
            int permissionLocation = ActivityCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                if (request) {
                    // Location permission uses fixed request code 51, unlike the storage request,
                    // which uses the caller's code.
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            51);
                } else {
                    // Without request, 1148 tells the caller the permission is missing and no
                    // prompt was shown.
                    returnValue = 1148;
                }
            } else {
                returnValue = 1147;
            }

        }
        return returnValue;
    }

    public interface Callback2 {

        boolean isDismissed();

        boolean canProceed();
    }

}
