/*
 * Calls CheckingFlightReceiver.onReceive directly with both intents it handles. The check-in alarm
 * must post a notification under the transport id and set an alarm whose PendingIntent carries the
 * cancel action. That cancel action must then remove the notification named by NOTIFICATION_ID.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24: a check-in alarm posts its notification under the transport id and schedules its removal. */
@RunWith(RobolectricTestRunner.class)
public class CheckingFlightReceiverTest {

	@Test
	public void checkInAlarmPostsNotificationAndSchedulesItsRemoval() {
		final Context context = RuntimeEnvironment.getApplication();
		final Intent alarm = new Intent(context.getPackageName() + ".action.CFR")
				.putExtra("TITLE_KEY", "Aruba").putExtra("body_key", "Check in now")
				.putExtra("TRANSPORT_ID_KET", 12).putExtra("ONLINE_CHECKING_URL", "https://checkin.example.com")
				.putExtra("START_DATE_TZR", System.currentTimeMillis() + 86400000L);
		new CheckingFlightReceiver().onReceive(context, alarm);
		// Idling the main looper runs any work that onReceive posted there before the notification
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(12));
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(context.getPackageName() + ".action.CANCEL_NOTIFICATION",
				shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void cancelAlarmRemovesTheNotification() {
		final Context context = RuntimeEnvironment.getApplication();
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A check-in alarm for transport 5 first posts the notification that the cancel intent
		// then removes.
		new CheckingFlightReceiver().onReceive(context, new Intent(context.getPackageName() + ".action.CFR")
				.putExtra("TRANSPORT_ID_KET", 5).putExtra("START_DATE_TZR", System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		new CheckingFlightReceiver().onReceive(context, new Intent(context.getPackageName() + ".action.CANCEL_NOTIFICATION")
				.putExtra("NOTIFICATION_ID", 5));
		assertEquals(null, shadowOf(nm).getNotification(5));
	}
}
