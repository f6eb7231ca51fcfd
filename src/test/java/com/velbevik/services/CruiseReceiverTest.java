/*
 * Schedules the reminder twice for different times, then cancels it, checking Robolectric's alarm
 * list and the saved time in AppPreferences at each step.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.velbevik.tools.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.geo.GeoCoordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The back-to-the-ship reminder: one alarm, replaced when set again, gone when switched off. */
@RunWith(RobolectricTestRunner.class)
public class CruiseReceiverTest {

	@Test
	public void theReminderIsReplacedWhenSetAgainAndCancelledWhenSwitchedOff() {
		Context context = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long at = System.currentTimeMillis() + 3600000L;
		// The first call, a minute earlier, must be replaced by the second: one alarm remains, at
		// the later time, and key.SAVE_TIME holds that time.
		CruiseReceiver.scheduleCruise(context, at - 60000L, new GeoCoordinate(12.52, -70.03));
		CruiseReceiver.scheduleCruise(context, at, new GeoCoordinate(12.52, -70.03));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(at, shadowOf(alarms).getScheduledAlarms().get(0).triggerAtTime);
		assertEquals(at, AppPreferences.getInstance(context).getLong("key.SAVE_TIME", -1));
		// Cancelling removes both the alarm and the stored time, so the preference falls back to
		// the -1 default.
		CruiseReceiver.cancelCruise(context);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(-1, AppPreferences.getInstance(context).getLong("key.SAVE_TIME", -1));
	}
}
