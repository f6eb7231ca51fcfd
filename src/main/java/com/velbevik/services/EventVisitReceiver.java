/*
 * Keeps a 9:00 alarm running day after day and, each time it fires, looks for the trip destination
 * whose dates cover the current moment. scheduleVisit() is both the entry point and the step
 * onReceive() repeats, so one alarm stands for the next morning. The destination found is packed
 * as an Intent of extras that rides in the ordered broadcast and in the notification's intent, and
 * openVisit() unpacks the same keys to open the trip. The two Intent subclasses widen filterEquals
 * so intents can match by action or by voyage id.
 */
package com.velbevik.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.travel.TravelNavigator;

import java.util.Calendar;

/**
 * Daily reminder of the day's visits of the main voyage. The alarm fires at 9:00 with action
 * package + ".action.EVR"; a screen may claim the reminder (fbMode 734522534 with "VIEW_INTENT"),
 * otherwise a notification opening the splash screen is posted.
 */
public class EventVisitReceiver extends BroadcastReceiver {
    /**
     * Used as the alarm request code, the fbMode value and the notification id, which ties the
     * three together.
     */
    private static final int REQUEST_CODE = 734522534;

    /**
     * Reused by onReceive(); each firing overwrites its extras.
     */
    private final Intent broadcastIntent = new Intent("com.velbevik.dl");

    public static void openVisit(BaseMainMtripActivity activity, Intent data) {
        // Reads the keys findTodayVisit() wrote, with -1 or false for any that are missing; data
        // must carry "VIEW_INTENT".
        final Intent intent = data.getParcelableExtra("VIEW_INTENT");
        TravelNavigator.openTripWithDownload(activity, R.id.myTripRL,
                intent.getStringExtra("APP_NAME"), intent.getBooleanExtra("IS_ORGANIZETRIP", false),
                intent.getIntExtra("CURRENT_DEST_ID", -1), intent.getIntExtra("VOYAGE_ID", -1),
                intent.getIntExtra("DAY_NUMBER", -1), intent.getIntExtra("DEST_PK", -1),
                intent.getStringExtra("TRAVEL_TYPE")
        );
    }

    /**
     * Replaces any pending reminder with one at the next 9:00.
     */
    public static void scheduleVisit(Context context) {
        try {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            // The pending intent's base is AnyVisitIntent with this receiver as component and
            // action ".action.EVR"; cancelVisit() and later reschedules rebuild this request code
            // and action.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE,
                    new AnyVisitIntent().setClass(context, EventVisitReceiver.class).setAction(context.getPackageName() + ".action.EVR"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final Calendar calendar = Calendar.getInstance();
            // Today's 9:00:00.000 is the candidate; if it is not strictly after now it moves a
            // day. Called at 8:30 the alarm is today at 9:00; at 9:00 exactly or at 14:00 it is
            // tomorrow at 9:00, which is also what a firing alarm gets.
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (!calendar.after(Calendar.getInstance())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Cancelling before setting means a repeat call does not leave the old reminder
            // pending beside the new one.
            alarmManager.cancel(pendingIntent);
            AndroidUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Drops the pending reminder of the voyage.
     */
    public static void cancelVisit(Context context, int voyageId) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        final Intent intent = new VoyageVisitIntent().setClass(context, EventVisitReceiver.class)
                .setAction(context.getPackageName() + ".action.EVR").putExtra("VOYAGE_ID", voyageId);
        alarmManager.cancel(PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The destination of the main voyage that covers today, as the extras openVisit reads, or null.
     */
    static Intent findTodayVisit(TripDao dao) {
        Cursor cursor = null;
        try {
            // Rows are tried in cursor order and the first match wins; column positions are looked
            // up by name on each row.
            cursor = DestinationQueries.queryDestinationList(dao);
            final long now = System.currentTimeMillis();
            while (cursor != null && cursor.moveToNext()) {
                final long start = cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate"));
                final long end = cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate"));
                // A row counts when start is positive and now lies in [start, end + 86400000 ms);
                // with end at a midnight, the following 24 hours still match and the next midnight
                // does not.
                if (start <= 0 || now < start || now >= end + 86400000L) {
                    continue;
                }
                final String travelType = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
                return new Intent()
                        .putExtra("APP_NAME", cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU")))
                        .putExtra("IS_ORGANIZETRIP", "organized_trip".equalsIgnoreCase(travelType) || "organized_trip_2".equalsIgnoreCase(travelType))
                        .putExtra("CURRENT_DEST_ID", cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM")))
                        .putExtra("VOYAGE_ID", cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP")))
                        .putExtra("DAY_NUMBER", cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY")))
                        .putExtra("DEST_PK", cursor.getInt(cursor.getColumnIndex("_id")))
                        .putExtra("TRAVEL_TYPE", travelType);
            }
        } catch (Exception e) {
            // Errors are reported and give null, the same as finding no row.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return null;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Other actions are ignored.
        if (!(context.getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction())) {
            return;
        }
        try {
            // The next day's reminder is set first, so a day without visits keeps the chain going.
            scheduleVisit(context);
            final Intent visit = findTodayVisit(TripDao.getInstance(context));
            // With no destination covering today, nothing is broadcast or posted.
            if (visit == null) {
                return;
            }
            final String title = context.getString(R.string.app_icone_name);
            final String body = context.getString(R.string.Your_visits_of_the_day);
            // fbMode and the notification id both use REQUEST_CODE; the visit Intent is nested as
            // a parcelable extra.
            broadcastIntent.putExtra("fbMode", REQUEST_CODE);
            broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", REQUEST_CODE);
            broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", body);
            broadcastIntent.putExtra("VIEW_INTENT", visit);
            // As for check-ins, the notification is posted only if no screen claims the reminder.
            context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                @Override
                public final void onReceive(final Context context, final Intent intent) {
                    if (getResultCode() != Activity.RESULT_CANCELED) {
                        return;
                    }
                    // The splash screen gets the same nested visit as the broadcast, plus the
                    // notification id.
                    final Intent resultIntent = new Intent(context, GuideContainerSplashScreenActivity.class)
                            .putExtra("BRODCAST_INFO_NOTIFICATION_ID", REQUEST_CODE)
                            .putExtra("VIEW_INTENT", visit);
                    final PendingIntent contentIntent = TaskStackBuilder.create(context).addNextIntent(resultIntent)
                            .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    final NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(context, "ALERT_CHANNEL_1")
                            .setSmallIcon(R.mipmap.icon)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setWhen(System.currentTimeMillis());
                    // The fixed id REQUEST_CODE makes each day's notification replace the previous
                    // one.
                    NotificationHelper.createChannel(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", true)
                            .notify(REQUEST_CODE, builder.build());
                }
            }, null, Activity.RESULT_CANCELED, null, null);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Once a component is set, matches any intent whose action is this package's ".action.EVR",
     * ignoring case and extras; otherwise uses the normal comparison.
     */
    static class AnyVisitIntent extends Intent {
        @Override
        public boolean filterEquals(Intent other) {
            if (other == null)
                return false;
            else if (getComponent() != null) {
                final boolean r = (getComponent().getPackageName() + ".action.EVR").equalsIgnoreCase(other.getAction());
                if (r)
                    return r;
            }
            return super.filterEquals(other);
        }
    }

    /**
     * When a component is set, a different action never matches; with a matching action, two
     * intents match if both carry the same positive VOYAGE_ID, else by the normal comparison. A
     * missing id reads as -1 and never matches by id.
     */
    static class VoyageVisitIntent extends Intent {
        @Override
        public boolean filterEquals(Intent intent) {
            if (intent == null)
                return false;
            else if (getComponent() != null) {
                final boolean r = (getComponent().getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction());
                if (!r)
                    return r;
            }
            final int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
            if (voyageId > 0 && voyageId == getIntExtra("VOYAGE_ID", -1))
                return true;
            return super.filterEquals(intent);
        }
    }
}
