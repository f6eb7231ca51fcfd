/*
 * Checks the store-and-replay path of NotificationIntentService under Robolectric. A notification
 * sent through sendNotificationIntent sets the has_message_nis preference.
 * replayPendingNotifications then broadcasts the stored extras to receivers of the com.velbevik.dl
 * action and clears the flag. Each step idles the main looper so posted work and broadcast
 * delivery finish before the asserts run.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velbevik.tools.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Notifications kept while no screen listened are replayed once as ordered broadcasts, then forgotten. */
@RunWith(RobolectricTestRunner.class)
public class NotificationIntentServiceTest {

	@Test
	public void aStoredAlertIsReplayedOnceAndThenForgotten() {
		// A set-up activity is the context the service methods take, and its application context
		// is where the recording receiver registers.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppPreferences prefs = AppPreferences.getInstance(activity);
		// Clears the flag so the first replay has nothing stored to send.
		prefs.putBoolean("has_message_nis", false);
		final List<String> replayed = new ArrayList<>();
		activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records each delivery as "fbMode vi ti", with -1 when fbMode is missing, so one
				// string comparison covers all three extras.
				replayed.add(intent.getIntExtra("fbMode", -1) + " " + intent.getStringExtra("BRODCAST_INFO_VI_INTENT") + " " + intent.getStringExtra("BRODCAST_INFO_TI_INTENT"));
			}
		}, new IntentFilter("com.velbevik.dl"));

		// With the flag false, a replay must broadcast nothing.
		NotificationIntentService.replayPendingNotifications(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("nothing stored yet", replayed.isEmpty());

		// The notification id extra is sent too, but it is not part of the recorded string.
		NotificationIntentService.sendNotificationIntent(activity, new Intent().putExtra("fbMode", 1231243569)
				.putExtra("BRODCAST_INFO_VI_INTENT", "8").putExtra("BRODCAST_INFO_TI_INTENT", "31").putExtra("BRODCAST_INFO_NOTIFICATION_ID", 4));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBooleanPref("has_message_nis"));

		NotificationIntentService.replayPendingNotifications(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast arrives, with the extras 1231243569, 8 and 31 joined as
		// "1231243569 8 31", and the flag is back to false.
		assertEquals(1, replayed.size());
		assertEquals("1231243569 8 31", replayed.get(0));
		assertFalse(prefs.getBooleanPref("has_message_nis"));

		// After the flag is cleared, a second replay adds nothing, so the count stays at one.
		NotificationIntentService.replayPendingNotifications(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, replayed.size());
	}
}
