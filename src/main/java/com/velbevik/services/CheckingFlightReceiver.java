/*
 * Reminds the traveller about online check-in one day before each airline flight.
 * scheduleCheckIns() reads the airline destinations and sets one wake-up alarm per transport that
 * has a check-in URL and departs at least 24 hours ahead, with the alarm's extras carrying
 * everything the notification needs. When the alarm fires, onReceive() first offers the reminder
 * to in-app receivers through an ordered broadcast, posts a notification only if none of them
 * changed the result, then schedules that notification's removal. The cancel methods rebuild the
 * same action, component and request code so they match the alarms that were set.
 */
package com.velbevik.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.web.BookingActivity;

public class CheckingFlightReceiver extends BroadcastReceiver {
    /**
     * Reused by onReceive() for the ordered broadcast; its extras are overwritten on each alarm.
     */
    private final Intent broadcastIntent = new Intent("com.velbevik.dl");

    public static void scheduleCheckIns(TripDao tripDao) {
        Cursor cursor = null;
        try {
            cursor = DestinationQueries.queryAirlineDestinations(tripDao);
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by index: 0 airline code, 1 voyage code, 2 destination name, 3
                // transport id, 7 start time, 8 check-in URL, 9 voyage id; a change in the query's
                // column order breaks these reads.
                long startTimeUtc = cursor.getLong(7);
                final long secondsToFlight = EventIntentService.secondsUntil(startTimeUtc);
                if (secondsToFlight < 0)
                    continue;
                // Integer division counts whole hours only: a flight 30 hours away is 108000 s, 30
                // is not below 24, and the alarm lands at elapsed now + (108000 - 86400) * 1000
                // ms, six hours from now; 86399 s gives 23 and is skipped, as are past flights.
                if ((secondsToFlight/60/60) < 24)
                    continue;

                // one day before the flight
                long alarmTimestamp = SystemClock.elapsedRealtime() + (secondsToFlight - 86400L) * 1000;

                // Transports without a check-in URL get no alarm, since the notification hands
                // that URL to the booking screen.
                String onlineCheckingUrl = cursor.getString(8);
                final boolean isBlank = AppUtils.isBlank(onlineCheckingUrl);
                if (isBlank)
                    continue;

                final int transportId           = cursor.getInt(3);

                final Context context           = tripDao.context;
                final String dstName            = cursor.getString(2);
                final String voyageCode         = cursor.getString(1);
                final String airlineCompanyCode = cursor.getString(0);
                final int voyageId              = cursor.getInt(9);

                final String title = context.getString(R.string.app_icone_name);
                // The title is the app name; it travels in the alarm intent, so onReceive() reads
                // it back from the extras.
                final Intent intent = buildCheckInIntent(context).putExtra("TITLE_KEY", title);

                // Null parts become empty strings so the text never shows "null"; the destination,
                // voyage code and airline code come first, with the check-in message on its own
                // line.
                final String body = String.format("%s %s ✈️ %s:\n%s",
                        AppUtils.emptyIfNull(dstName), AppUtils.emptyIfNull(voyageCode), AppUtils.emptyIfNull(airlineCompanyCode),
                        context.getString(R.string.Online_check_in_is_now_available));

                intent.putExtra("body_key",        body)
                        .putExtra("TRANSPORT_ID_KET",      transportId)
                        .putExtra("ONLINE_CHECKING_URL",   onlineCheckingUrl)
                        .putExtra("START_DATE_TZR",        startTimeUtc)
                        .putExtra("VOYAGE_ID",             voyageId);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Request code transportId gives each transport its own alarm; FLAG_UPDATE_CURRENT
                // means rescheduling the same transport replaces the extras of the existing
                // pending intent rather than adding a second one.
                PendingIntent checkingPendingIntent = PendingIntent.getBroadcast(
                        context, transportId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Elapsed-realtime clock, so the trigger time derived above does not move when the
                // wall clock changes.
                AndroidUtils.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        alarmTimestamp, checkingPendingIntent);
            }
        } catch (Exception e) {
            // Any failure while scheduling is reported without rethrowing; alarms set before it
            // stay set, and the cursor is still closed.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    private static Intent buildCheckInIntent(final Context context) {
        // The returned intent carries action package + ".action.CFR", which onReceive() checks and
        // the cancel methods must reproduce.
        return new Intent(context, CheckingFlightReceiver.class) {
            final String action = context.getPackageName() + ".action.CFR";

            // Counts another intent as equal when its action matches ignoring case; failing that,
            // when both carry the same positive VOYAGE_ID; otherwise falls back to Intent's normal
            // comparison.
            @Override
            public boolean filterEquals(Intent intent) {
                if (intent == null)
                    return false;
                else if (action != null && action.equalsIgnoreCase(intent.getAction())) {
                    final boolean r = action.equalsIgnoreCase(intent.getAction());
                    if (r)
                        return r;
                } else {
                    final int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
                    if (voyageId > 0 && voyageId == getIntExtra("VOYAGE_ID", -1))
                        return true;
                }
                return super.filterEquals(intent);
            }
        }.setAction(context.getPackageName() + ".action.CFR");
    }

    public static void cancelAllCheckIns(Context context) {
        final TripDao tripDao = TripDao.getInstance(context);
        Cursor cursor = null;
        try {
            // Without an AlarmManager there is nothing to cancel.
            final AlarmManager alarmManager = (AlarmManager) tripDao.context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null)
                return;
            final Intent intent = buildCheckInIntent(tripDao.context);

            cursor = DestinationQueries.queryAirlineDestinations(tripDao);
            while (cursor != null && cursor.moveToNext()) {
                // Each transport's alarm is matched by the component, action and request code
                // scheduleCheckIns() used; extras take no part in the match.
                alarmManager.cancel(PendingIntent.getBroadcast(
                        tripDao.context, cursor.getInt(3), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public static void cancelVoyageCheckIn(Context context, int voyageId) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        final Intent intent = buildCheckInIntent(context).putExtra("VOYAGE_ID", voyageId);

        alarmManager.cancel(PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void scheduleCancelNotification(Context context, int notificationId, long startTimeUtc) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final Intent intent = new Intent(context, CheckingFlightReceiver.class);
        // A separate action keeps this alarm apart from the check-in alarm with the same request
        // code, so setting one does not replace the other.
        intent.setAction(context.getPackageName() + ".action.CANCEL_NOTIFICATION");
        intent.putExtra("NOTIFICATION_ID", notificationId);

        // FLAG_ONE_SHOT lets the pending intent fire once; the request code is the notification
        // id, so a later call for the same id updates that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The trigger value is read on the elapsed-realtime clock, so callers pass
        // elapsedRealtime() plus an offset, as onReceive() does.
        AndroidUtils.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                startTimeUtc, pendingIntent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Three actions are handled, each compared ignoring case; any other action does nothing.
        final boolean isCancel = (context.getPackageName() + ".action.CANCEL_NOTIFICATION")
                .equalsIgnoreCase(intent.getAction());
        if(isCancel) {
            NotificationHelper.cancelNotification(context, intent.getIntExtra("NOTIFICATION_ID", -1));
        } else if(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            // Alarms do not survive a reboot; on boot, EventIntentService is enqueued with the
            // value 10.
            EventIntentService.enqueue(context, 10);
        } else if ((context.getPackageName() + ".action.CFR").equalsIgnoreCase(intent.getAction())) {
            final String title = intent.getStringExtra("TITLE_KEY");
            final String body = intent.getStringExtra("body_key");
            // Missing extras fall back to -1 for the start time and 0 for the transport id.
            final long    startTimeUtc = intent.getLongExtra("START_DATE_TZR", -1);
            final int    transportId = intent.getIntExtra("TRANSPORT_ID_KET", 0);
            final String onlineCheckingUrl = intent.getStringExtra("ONLINE_CHECKING_URL");

            broadcastIntent.putExtra("fbMode", 1125);
            broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", body);
            // In-app receivers get the transport id and URL joined as "id###url", for example
            // "42###" followed by the URL.
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", transportId + "###" + onlineCheckingUrl);

            // The initial result is RESULT_CANCELED; a receiver that handles the reminder sets
            // another code, and the final receiver below then posts nothing.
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

                    // Back stack is the splash screen with its parents, then the booking screen,
                    // so leaving the check-in page returns into the app.
                    final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
                    final Intent resultIntent = new Intent(context, BookingActivity.class);

                    resultIntent.putExtra("TRANSPORT_ID_KET",   transportId)
                            .putExtra("NOTIFICATION_ID",      transportId)
                            .putExtra("url_web_view_key",     onlineCheckingUrl)
                            .putExtra("title_key",            title)
                            .putExtra("is_load_web_view_key", true);

                    taskStackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    final NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(context, "ALERT_CHANNEL_1")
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

                    // The action button uses the same pending intent as tapping the notification
                    // body.
                    notificationBuilder.addAction(R.drawable.flight_notification, context.getString(R.string.Online_check_in), resultPendingIntent);

                    // The notification id is the transport id, so a repeat alarm for the same
                    // transport replaces its notification, and the removal alarm below targets
                    // that id.
                    NotificationHelper.createChannel(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", true)
                            .notify(transportId, notificationBuilder.build());

                    // schedule the removal of the notification after the departure time
                    long extra = EventIntentService.secondsUntil(startTimeUtc + 3600000L);
                    scheduleCancelNotification(context, transportId, SystemClock.elapsedRealtime() + extra);
                }
            }, null, Activity.RESULT_CANCELED, null, null);
        }
    }
}
