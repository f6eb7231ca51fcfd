/*
 * Builds intents for DownloadManadgerCTIntentService that carry an integer "action" code plus app
 * name and flags. It hands them off either by starting the service directly or through its enqueue
 * method. The state variant also triggers a sync with action 4.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppSettings;

public final class DownloadLauncher {

    public static void startDownloadWithState(Context context) {
        // The returned instance is discarded; this call runs before the static getAppNameLower
        // call below reads the app name.
        AppSettings.getInstance(context);
        String app = AppSettings.getAppNameLower();
        boolean isNcp = AppSettings.isCategoryPoiTranslated(context);

        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class);
        intent.putExtra("action", 3);
        intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", app);
        intent.putExtra("BCD_DL_NCP", isNcp);
        // Unlike startDownload and startImport, this path starts the service directly instead of
        // going through enqueue, and it also fires a sync afterwards.
        context.startService(intent);

        SyncLauncher.startSyncWithAction(context, 4);
    }

    public static void startDownload(Context context, String app, boolean isNcp, int ncpSpeedBigHackS4MicPhone, boolean actionImport, boolean actionImportd2) {
        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class);
        intent.putExtra("action", 2);
        intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", app);
        intent.putExtra("BCD_DL_NCP", isNcp);
        intent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", ncpSpeedBigHackS4MicPhone);
        intent.putExtra("action_import", actionImport);
        intent.putExtra("action_importd2", actionImportd2);

        DownloadManadgerCTIntentService.enqueue(context, intent);
    }

    public static void startImport(Context context, boolean actionImport) {
        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class);
        intent.putExtra("action", 232);
        intent.putExtra("action_import", actionImport);

        DownloadManadgerCTIntentService.enqueue(context, intent);
    }
}
