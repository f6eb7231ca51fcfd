/*
 * Robolectric tests of the sync and check-in services. Auto sync must be queued as a JobScheduler
 * job, and handling action 7 must broadcast progress. A boot broadcast must queue job 10, whose
 * work sets one alarm a day before the single flight that qualifies. An action-4 command sent from
 * inside a queued task must stop `runQueue`, skip the remaining task and make it return -9.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.velbevik.dao.TripDao;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Background sync is queued as JobScheduler work, and a boot sets the check-in alarms again. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
	private Context context;
	private JobScheduler jobs;

	@Before
	public void setUp() throws Exception {
		MainDb.forgetWorkQueues();
		context = RuntimeEnvironment.getApplication();
		jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/**
	 * Looks up a pending job by id in the Robolectric JobScheduler and returns null when none
	 * matches.
	 */
	private JobInfo pending(int id) {
		for (JobInfo job : jobs.getAllPendingJobs()) if (job.getId() == id) return job;
		return null;
	}

	@Test
	public void onlineAutoSyncIsQueuedAndItsWorkReportsProgress() {
		// Turns auto sync on and sets both ask flags; the test expects `startAutoSync` to clear
		// both.
		AppPreferences.getInstance(context).putBoolean("PREF_AUTO_SYNC_JN", true);
		AppPreferences.setUserAskSync(context, true);
		AppPreferences.setUserAskSyncJ(context, true);
		SyncLauncher.startAutoSync(context);
		// Job 2862674 must name `AutoSyncManadgerIntentService`; if no such job is pending, the
		// lookup gives null and the test fails there.
		assertEquals(AutoSyncManadgerIntentService.class.getName(), pending(2862674).getService().getClassName());
		assertFalse(AppPreferences.isUserAskSync(context));
		assertFalse(AppPreferences.isUserAskSyncJ(context));

		final List<double[]> progress = new ArrayList<>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Only broadcasts whose fbMode is 124 are counted as progress; others on the same
				// action are ignored.
				if (intent.getIntExtra("fbMode", -1) == 124) progress.add(intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT"));
			}
		}, new IntentFilter("com.velbevik.dl"));
		// Calls `onHandleWork` directly rather than through the job. Local broadcasts are
		// delivered on the main looper, so it is idled before the count is checked.
		Robolectric.buildService(AutoSyncManadgerIntentService.class).create().get().onHandleWork(new Intent().putExtra("action", 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, progress.size());
	}

	@Test
	public void bootSetsACheckInAlarmADayBeforeEachFlightWithACheckInPage() throws Exception {
		TripDao dao = MainDb.open(context);
		// Guide 1's language conf points at language 1, code 'en'. Voyage 5 is the main one, and
		// the flights below belong to it.
		dao.execSQL("INSERT INTO ZGUIDE (ZIDMTRIP, ZGUIDETYPE, ZLANGUAGECONF) VALUES (1, 'app', 1)");
		dao.execSQL("INSERT INTO ZLANGUAGECONFITEM (ZIDMTRIP, ZDEFAULTLANGUAGE, ZLANGUAGECONF, ZLANGUAGE) VALUES (1, 1, 1, 1)");
		dao.execSQL("INSERT INTO ZLANGUAGE (ZIDMTRIP, ZCODE) VALUES (1, 'en')");
		dao.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN) VALUES (5, 1)");
		long now = System.currentTimeMillis(), hour = 3600000L;
		// Flights 31, 32 and 33 start 72, 20 and 96 hours ahead.
		dao.execSQL("INSERT INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZTRANSPORT_TYPE, ZSTARTDATE_TZR) VALUES (1, 31, 5, 'flight', ?), (2, 32, 5, 'flight', ?), (3, 33, 5, 'flight', ?)",
				new String[]{String.valueOf(now + 72 * hour), String.valueOf(now + 20 * hour), String.valueOf(now + 96 * hour)});
		// Only destinations 1 and 2, flights 31 and 32, get a check-in URL.
		dao.execSQL("INSERT INTO ZAIRLINECOMPANY (ZDESTINATIONS, ZLANGUAGE, ZURL) VALUES (1, 'en', 'https://checkin.example.com/31'), (2, 'en', 'https://checkin.example.com/32')");

		new CheckingFlightReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(pending(10) != null);
		Robolectric.buildService(EventIntentService.class).create().get().onHandleWork(new Intent().putExtra("action", 10));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Flight 32's day-before time, 20 minus 24 hours, is already past, and flight 33 has no
		// URL, so only 31 gets an alarm.
		assertEquals("only the flight 72 h ahead with a check-in page", 1, alarms.size());
		// 72 hours minus 24 gives 48 hours on the elapsed-time clock; the 5 s tolerance covers the
		// time spent running the test.
		long expected = SystemClock.elapsedRealtime() + 48 * hour;
		assertTrue(Math.abs(alarms.get(0).triggerAtTime - expected) < 5000);
	}

	@Test
	public void aStopDuringTheQueueDropsTheTasksLeftAndReportsFailure() {
		// One instance runs the queue and also gets the stop command sent from inside the first
		// task, so the stop lands on the running queue.
		final AutoSyncManadgerIntentService service = Robolectric.buildService(AutoSyncManadgerIntentService.class).create().get();
		service.onHandleWork(new Intent().putExtra("action", 7));
		final boolean[] ran = new boolean[1];
		service.enqueueTask(new AutoSyncManadgerIntentService.Task2("first") {
			@Override
			public void run() {
				service.onStartCommand(new Intent().putExtra("action", 4), 0, 1);
			}
		});
		service.enqueueTask(new AutoSyncManadgerIntentService.Task2("second") {
			@Override
			public void run() {
				ran[0] = true;
			}
		});
		// The stop inside the first task makes `runQueue` return -9 without running the second
		// task.
		assertEquals(-9, service.runQueue());
		assertFalse(ran[0]);
		assertTrue(service.isStopped());
	}
}
