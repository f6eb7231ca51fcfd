package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aruba.guide.R;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.travel.TravelNavigator;

public class EventVisitReceiver extends BroadcastReceiver {
    private final Intent broadcastIntent = new Intent("com.velbevik.dl");

    /**
     * data must carry a "VIEW_INTENT" intent. Missing numeric extras arrive as -1.
     */
    public static void openVisit(BaseMainMtripActivity activity, Intent data) {
        final Intent intent = data.getParcelableExtra("VIEW_INTENT");
        TravelNavigator.openTripWithDownload(activity, R.id.myTripRL,
                intent.getStringExtra("APP_NAME"), intent.getBooleanExtra("IS_ORGANIZETRIP", false),
                intent.getIntExtra("CURRENT_DEST_ID", -1), intent.getIntExtra("VOYAGE_ID", -1),
                intent.getIntExtra("DAY_NUMBER", -1), intent.getIntExtra("DEST_PK", -1),
                intent.getStringExtra("TRAVEL_TYPE")
        );
    }

    public static void scheduleVisit(){}

    public static void cancelVisit() {}


    @Override
    public void onReceive(final Context context, final Intent intent) {}
}
