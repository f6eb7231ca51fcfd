/*
 * Runs a daily evening reminder that asks the user to rate the day's trip activities.
 * scheduleReview clears any earlier alarm and sets one for the next 19:00, which delivers the
 * package-specific .action.URR broadcast back to this receiver; cancelReview rebuilds the same
 * PendingIntent to remove it. onReceive checks that the loaded trip has review activities with
 * reviews still pending, then sends an in-app ordered broadcast. It posts the review notification
 * only if no receiver changed the result code. Each handled alarm schedules the next one, so the
 * reminder repeats day after day.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.ReviewQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import java.util.Calendar;

public class UserReviewReceiver extends BroadcastReceiver {
    /**
     * Only the package and the fbMode extra are set on this intent before it is broadcast.
     */
    private final Intent broadcastIntent = new Intent( "com.velbevik.dl" );

    public static void scheduleReview( Context context ) {
        try {
            // Cancelling first means repeated calls leave a single pending alarm rather than
            // several.
            cancelReview( context );
            final Intent notificationIntent = new Intent(context, UserReviewReceiver.class );
            notificationIntent.setAction( context.getPackageName() + ".action.URR");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            // This request code is shared with cancelReview; together with the same action and
            // component, it makes both methods address the same PendingIntent.
            final int requestCode = 13241;
            final PendingIntent contentIntent = PendingIntent.getBroadcast( context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            // next 19:00
            Calendar calendar = Calendar.getInstance();
            // Sets the calendar to 19:00:00.000 today in the default time zone; HOUR_OF_DAY is set
            // after AM_PM and fixes the hour.
            calendar.set(Calendar.AM_PM, Calendar.PM);
            calendar.set(Calendar.HOUR_OF_DAY, 19);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // If the current time is already past today's 19:00, the alarm moves one day ahead: at
            // 20:30 it fires tomorrow at 19:00, at 10:00 it fires today at 19:00.
            final boolean b = Calendar.getInstance().getTime().after( calendar.getTime());
            int calendarPeriod = b
                    ? 1 /*DAY*/
                    : 0;
            if (calendarPeriod != 0) {
                // Adding to DAY_OF_WEEK advances the date by whole days, rolling into the next
                // month or year when needed.
                calendar.add(Calendar.DAY_OF_WEEK, calendarPeriod);
            }
            alarmManager.cancel( contentIntent );
            // Failures while scheduling are reported rather than thrown, so callers such as the
            // finally block below never see an exception.
            AndroidUtils.setExactAlarm(  alarmManager,  0, calendar.getTimeInMillis(), contentIntent  );
        } catch ( Exception uuuuu ) {
            AndroidUtils.reportException( uuuuu, false );
        }
    }


    /**
     * Builds an intent equal in action and component, with the same request code, as in
     * scheduleReview, so cancel matches the scheduled alarm; if there is no alarm service it does
     * nothing.
     */
    public static void cancelReview( Context context ) {
        final Intent notificationIntent = new Intent(context, UserReviewReceiver.class );
        notificationIntent.setAction( context.getPackageName() + ".action.URR");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        final PendingIntent contentIntent = PendingIntent.getBroadcast( context, 13241, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        alarmManager.cancel( contentIntent );
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean b = Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction());
        // Only the review action is handled; any other action, including boot completion, passes
        // through without doing anything.
        if ((context.getPackageName() + ".action.URR").equalsIgnoreCase( intent.getAction() )) {
            try {
                // With no trip, a trip without review activities, or no pending reviews, no
                // notification is shown, but the finally block still schedules the next alarm.
                GroupInfo tripInfo = GroupInfo.load( TripDao.getInstance( context ) );
                if (tripInfo == null) {
                    return;
                }
                if (tripInfo.hasReviewActivities == false) {
                    return;
                }
                // check if there are some reviewable activities
                final boolean hasPendingReviews = ReviewQueries.hasPendingReviews( TripDao.getInstance( context ) );
                if( hasPendingReviews == false) {
                    return;
                }
                final String title = context.getString( R.string.app_icone_name );
                final String text = context.getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
                broadcastIntent.setPackage( context.getPackageName() );
                // The broadcast carries only the fbMode code 11256, which lets an open in-app
                // screen claim the reminder by changing the result code.
                broadcastIntent.putExtra( "fbMode",  11256 );
                context.sendOrderedBroadcast(
                        broadcastIntent,
                        null,
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                final int resultValue = getResultCode();
                                // A non-zero result code means an in-app receiver claimed the
                                // reminder, so nothing is posted.
                                if (resultValue != 0) {
                                    "TimerActivity caught the broadcast, result ".concat( String.valueOf( resultValue ) );
                                    AndroidUtils.noOp();
                                    return;
                                }
                                AndroidUtils.noOp();
                                // The fixed id 13241 means each new reminder replaces the previous
                                // one instead of stacking.
                                final int notificationID = 13241;
                                // The back stack places the splash activity and its declared
                                // parents beneath the review list, so Back from the list stays
                                // inside the app.
                                final TaskStackBuilder stackBuilder = TaskStackBuilder.create( context );
                                stackBuilder.addNextIntentWithParentStack( new Intent( context, GuideContainerSplashScreenActivity.class ));
                                final Intent notificationIntent = new Intent( context, UserReviewListActivity.class );
                                notificationIntent.putExtra(   "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
                                notificationIntent.putExtra(   "NOTIFICATION_ID", notificationID );
                                notificationIntent.putExtra( "title_key", title );
                                stackBuilder.addNextIntent( notificationIntent );
                                // FLAG_ONE_SHOT lets the PendingIntent fire once; the content tap
                                // and the Rate action share it, so whichever is used first
                                // consumes it.
                                final int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                                final PendingIntent contentIntent = stackBuilder.getPendingIntent( 0,  flags );

                                NotificationCompat.Builder builder =
                                        NotificationHelper.createNotificationBuilder( context, "ALERT_CHANNEL_1" )
                                                .setSmallIcon( R.drawable.online_checking_notification_icon )
                                                .setContentTitle( title )
                                                .setContentText( text )
                                                .setAutoCancel( true )
                                                .setContentIntent( contentIntent )
                                                .setStyle( new NotificationCompat.BigTextStyle( ).bigText( text ) )
                                                .setWhen( System.currentTimeMillis() )
                                                .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
                                final String action_txt = context.getString(R.string.Rate_it__);
                                builder.addAction(R.drawable.rating_notification, action_txt, contentIntent);
                                NotificationHelper.createChannel( context, context.getString( R.string.Event ),
                                        "ALERT_CHANNEL_1", false ).notify( notificationID, builder.build() );
                            }
                        },
                        null,
                        0,
                        null,
                        null);
            } catch ( Exception uuuuu ) {
                AndroidUtils.reportException( uuuuu, false );
            } finally {
                // Runs even after the early returns inside try, which keeps the daily alarm chain
                // going.
                scheduleReview(context);
            }
            return;
        }
    }
}
