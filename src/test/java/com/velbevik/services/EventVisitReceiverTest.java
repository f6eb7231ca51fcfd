/*
 * Schedules the event visit reminder, checks that it falls on the next 09:00 local time within a
 * day, then cancels it.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EventVisitReceiverTest {

	@Test
	public void visitReminderIsSetForTheNextNineOClockAndCancelled() {
		Context context = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		EventVisitReceiver.scheduleVisit(context);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		long ahead = at.getTimeInMillis() - System.currentTimeMillis();
		// Any time after now and up to a full day ahead, 86400000 ms, passes; a time now or in the
		// past fails.
		assertEquals(true, ahead > 0 && ahead <= 86400000L);
		// cancelVisit is given 12, and afterwards no alarm may remain scheduled.
		EventVisitReceiver.cancelVisit(context, 12);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
