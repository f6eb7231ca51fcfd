/*
 * Builds Intents for AutoSyncManadgerIntentService and hands them to its startWork method; each
 * Intent carries an integer "action" extra plus options specific to that action. Many public
 * methods are thin wrappers that pass a fixed code to startSyncWithAction. startAutoSync and
 * requestSyncAction10 instead go through startSyncAction, which first checks the network and, when
 * offline, only records in AppPreferences that the user should be asked to sync. The Intent
 * building and startWork call always sit inside a try that catches Exception and passes it to
 * AndroidUtils.reportException with false. No state is held; every member is static.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.BaseGuideBrowserMapActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

public final class SyncLauncher {

    /**
     * Does nothing unless the auto-sync preference is on. It uses action 0, which is one of the
     * two codes that send an offline request to requestUserSyncJ rather than requestUserSync.
     */
    public static void startAutoSync(final Context context) {
        if (AppPreferences.isAutoSyncEnabled(context)) {
            startSyncAction(context, 0);
        }
    }

    /**
     * Returns silently for a null context. When a network is connected, it starts the service with
     * startAction. Otherwise it only leaves a request for the user: codes 0 and 9 go to
     * requestUserSyncJ, and any other code goes to requestUserSync (10 from requestSyncAction10,
     * for example).
     */
    private static void startSyncAction(final Context context, final int startAction) {
        if (context == null) {
            return;
        }
        try {
            AppPreferences.isEnabled();
            if (AndroidUtils.isNetworkConnected(context)) {
                // Both ask-to-sync flags are reset before the service starts, so neither stays set
                // once a connected sync has been launched.
                AppPreferences.setUserAskSync(context, false);
                AppPreferences.setUserAskSyncJ(context, false);
                final Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
                intent.putExtra("action", startAction);
                AutoSyncManadgerIntentService.startWork(context, intent);
            } else if (startAction == 0 || startAction == 9) {
                AppPreferences.requestUserSyncJ(context);
            } else {
                AppPreferences.requestUserSync(context);
            }
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Uses action code 14.
     */
    public static void requestRefreshAll(final Context context) {
        startSyncWithAction(context, 14);
    }

    /**
     * Unlike startSyncAction, this makes no null or network check, so the Intent is sent whatever
     * the connectivity. Any failure to build or start it is reported and swallowed.
     */
    public static void startSyncWithAction(final Context context, final int action) {
        try {
            final Intent i = new Intent(context, AutoSyncManadgerIntentService.class);
            i.putExtra("action", action);
            AutoSyncManadgerIntentService.startWork(context, i);
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    public static void requestSyncAction12(final Context context) {
        startSyncWithAction(context, 12);
    }

    /**
     * Sends action 16 with forceAllUser under FORCE_DL_ALL_GUIDE and forceDownload under FORCE_DL;
     * voy_id is fixed at -1 and voy_id1 at false. When scheduleGuidesSync is set, a separate
     * action-8 launch follows, but only if the first startWork did not throw.
     */
    public static void startForcedGuideSync(
            final Context ctx,
            final boolean scheduleGuidesSync,
            final boolean forceDownload,
            final boolean forceAllUser) {
        try {
            final Intent intent = new Intent(ctx, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 16);
            intent.putExtra("FORCE_DL_ALL_GUIDE", forceAllUser);
            intent.putExtra("voy_id", -1);
            intent.putExtra("voy_id1", false);
            intent.putExtra("FORCE_DL", forceDownload);
            AutoSyncManadgerIntentService.startWork(ctx, intent);
            if (scheduleGuidesSync) {
                startSyncWithAction(ctx, 8);
            }
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    public static void requestSyncAction8(final Context context) {
        startSyncWithAction(context, 8);
    }

    public static void requestSyncAction455(final Context context) {
        startSyncWithAction(context, 455);
    }

    public static void requestSyncAction54(final Context context) {
        startSyncWithAction(context, 54);
    }

    /**
     * Sends action 15, with the given string under the BCD_DL_HACK_FOR_CHINESE_CARACTER extra.
     */
    public static void startSyncWithHackString(final Context context, final String hackString) {
        try {
            final Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 15);
            intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", hackString);
            AutoSyncManadgerIntentService.startWork(context, intent);
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    public static void requestSyncAction11(final Context context) {
        startSyncWithAction(context, 11);
    }

    /**
     * The Activity is passed on as a plain Context.
     */
    public static void requestSyncAction9(final Activity activity) {
        startSyncWithAction(activity, 9);
    }

    public static void requestSyncAction4(final Context context) {
        startSyncWithAction(context, 4);
    }

    /**
     * This wrapper alone adds a null guard before delegating.
     */
    public static void requestSyncAction7(final Context context) {
        if (context == null) {
            return;
        }
        startSyncWithAction(context, 7);
    }

    /**
     * Sends action 6 with three flags derived from the activity's type. action3 is true unless the
     * activity is one of the three browse types. action6 is true for GuideActivity or
     * MorePanelListActivity. action7 adds the trip activities to those two. An activity of none of
     * the listed types gets action3 true and the other two false.
     */
    public static void startActivitySync(final Activity activity) {
        try {
            final boolean action3 = !(activity instanceof BaseBrowsePoiActivity) && !(activity instanceof BaseGuideBrowserListActivity) && !(activity instanceof BaseGuideBrowserMapActivity);
            final boolean action6 = activity instanceof GuideActivity || activity instanceof MorePanelListActivity;
            final boolean action7 = activity instanceof TripActivity || activity instanceof MyTripActivity || activity instanceof GuideActivity || activity instanceof MorePanelListActivity || activity instanceof TripGeniusActivity;
            final Intent intent = new Intent(activity, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 6);
            intent.putExtra("action3", action3);
            intent.putExtra("action6", action6);
            intent.putExtra("action7", action7);
            AutoSyncManadgerIntentService.startWork(activity, intent);
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Sends action 3 with the four caller values as extras; action_import is always set to true.
     */
    public static void startImportSync(Context context, boolean gingerbread, boolean counter, boolean kitNew, String kitNewSk2) {
        try {
            final Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 3);
            intent.putExtra("GINGERBREAD", gingerbread);
            intent.putExtra("KITNEW", kitNew);
            intent.putExtra("KITNEWSK2", kitNewSk2);
            intent.putExtra("COUNTER", counter);
            intent.putExtra("action_import", true);
            AutoSyncManadgerIntentService.startWork(context, intent);
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Goes through startSyncAction, so it runs only with a network. Offline, 10 is neither 0 nor
     * 9, so requestUserSync is recorded.
     */
    public static void requestSyncAction10(final Context context) {
        startSyncAction(context, 10);
    }
}
