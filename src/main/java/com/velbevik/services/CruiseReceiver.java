/*
 * Schedules one wall-clock alarm that reminds the traveller to head back to the ship, carrying the
 * ship's coordinate as text. Only one reminder exists at a time: the alarm, its cancel and the
 * notification all use 15543241, and the trigger time is kept in preferences under "key.SAVE_TIME"
 * while scheduled. When the alarm fires, an ordered broadcast lets an in-app receiver handle it;
 * if none changes the result, a notification opens the cruise route map with the coordinate.
 */
package com.velbevik.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.aruba.guide.R;
import com.velbevik.core.MapActions;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;

import java.util.Calendar;

import org.mapsforge.geo.GeoCoordinate;

public class CruiseReceiver extends BroadcastReceiver {
    private final Intent broadcastIntent = new Intent("com.velbevik.dl");

    /**
     * Rebuilds the coordinate from the "key.ARR_GEO" string that scheduleCruise() wrote with
     * toCoordinateString().
     */
    public static void showRouteFromIntent(final BaseMainMtripActivity activity, Intent intent) {
        MapActions.fetchLastLocation(activity, new GeoCoordinate(intent.getStringExtra("key.ARR_GEO")));
    }

    public static void scheduleCruise(Context context, long startTimeUtc, final GeoCoordinate geoCoordinate) {
        try {
            final AppPreferences preferences = AppPreferences.getInstance(context);
            // Cancelling first clears the saved time and any old alarm; if no AlarmManager is
            // found below, the method returns with no saved time and no alarm.
            CruiseReceiver.cancelCruise(context);
            final Intent intent = new Intent(context, CruiseReceiver.class);

            intent.setAction(context.getPackageName() + ".action.CR");
            intent.putExtra("key.ARR_GEO", geoCoordinate.toCoordinateString());

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null)
                return;
            // The fixed request code 15543241, together with the same component and action, is
            // what cancelCruise() rebuilds to find this alarm.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(startTimeUtc);
            // The time is saved before the alarm is set; FLAG_UPDATE_CURRENT makes the new
            // coordinate replace any old extras.
            preferences.putLong("key.SAVE_TIME", startTimeUtc);

            alarmManager.cancel(pendingIntent);
            // RTC_WAKEUP reads the value as wall-clock epoch milliseconds; the Calendar passes
            // startTimeUtc through unchanged.
            AndroidUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP,
                    instance.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            // Failures are reported, not thrown; one that happens after putLong leaves a saved
            // time with no alarm.
            AndroidUtils.reportException(e, false);
        }
    }

    public static void cancelCruise(Context context) {
        AppPreferences.getInstance(context).removeKey("key.SAVE_TIME");

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null)
            return;
        // Matches the scheduled alarm by component, action and request code; the coordinate extra
        // takes no part in the match.
        alarmManager.cancel(PendingIntent.getBroadcast(
                context, 15543241, new Intent(context, CruiseReceiver.class).setAction(context.getPackageName() + ".action.CR"), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Only the ".action.CR" action is handled, compared ignoring case.
            if ((context.getPackageName() + ".action.CR").equalsIgnoreCase(intent.getAction())) {
                final String arrivalGeo = intent.getStringExtra("key.ARR_GEO");

                final String title = context.getString(R.string.Cruise);
                final String body = context.getString(R.string.It_s_time_to_head_back_to_your_ship__);

                // fbMode 1122356 identifies the cruise reminder to in-app receivers, which also
                // get the coordinate.
                broadcastIntent.putExtra("fbMode", 1122356);
                broadcastIntent.putExtra("key.ARR_GEO", arrivalGeo);
                // Starting the result at RESULT_CANCELED means "not handled"; any other code set
                // by a receiver stops the notification.
                context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                    @Override
                    public final void onReceive(final Context context, final Intent intent) {
                        final int result = getResultCode();
                        if (result != Activity.RESULT_CANCELED) {
                            "TimerActivity caught the broadcast, result ".concat(String.valueOf(result));
                            AndroidUtils.noOp();
                            return;
                        }
                        AndroidUtils.noOp();
                        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

                        taskStackBuilder.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
                        final Intent resultIntent = new Intent(context, CruiseRouteMapActivity.class);

                        // 15543241 is also passed to the map screen under both id keys, matching
                        // the id the notification is posted with.
                        resultIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID",15543241)
                                .putExtra("NOTIFICATION_ID", 15543241)
                                .putExtra("title_key", title)
                                .putExtra("key.ARR_GEO", arrivalGeo);
                        taskStackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        final NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(context, "ALERT_SHIP_1")
                                .setSmallIcon(R.drawable.online_checking_notification_icon)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setContentIntent(resultPendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                .setWhen(System.currentTimeMillis())
                                .setDefaults(Notification.DEFAULT_SOUND
                                        | Notification.DEFAULT_LIGHTS
                                        | Notification.DEFAULT_VIBRATE);

                        notificationBuilder.addAction(R.drawable.rating_notification, context.getString(R.string.Route), resultPendingIntent);

                        // With a fixed id, a new reminder replaces the previous notification.
                        NotificationHelper.createChannel(context, context.getString(R.string.Route), "ALERT_SHIP_1", true)
                                .notify(15543241, notificationBuilder.build());
                    }
                }, null, Activity.RESULT_CANCELED, null, null);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }
}
