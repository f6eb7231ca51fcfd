/*
 * Checks trip tracking's periodic location job. `LocationBroadcastReceiver` schedules job 1268934
 * only on a boot broadcast and only while geofencing is on. `LocationJobService.onStartJob` runs
 * only when a location permission is granted, and the job must finish on its own.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velbevik.services.LocationBroadcastReceiver;
import com.velbevik.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trip tracking: the periodic location job, scheduled again at boot while geofencing is on. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobServiceTest {
	private Application app;
	private JobScheduler jobs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	@Test
	public void bootSchedulesThePeriodicLocationJobOnlyWhileGeofencingIsOn() {
		// Trace: off with boot gives no job, on with another action gives no job, and only on with
		// boot schedules it.
		AppPreferences.getInstance(app).putBoolean("IS_GEOFENCE_ACTIVED", false);
		new LocationBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(jobs.getPendingJob(1268934));
		AppPreferences.getInstance(app).putBoolean("IS_GEOFENCE_ACTIVED", true);
		new LocationBroadcastReceiver().onReceive(app, new Intent("other"));
		assertNull(jobs.getPendingJob(1268934));
		new LocationBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		JobInfo job = jobs.getPendingJob(1268934);
		// The job must name `LocationJobService`, be periodic and ask for any network.
		assertEquals(LocationJobService.class.getName(), job.getService().getClassName());
		assertTrue(job.isPeriodic());
		assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
	}

	@Test
	public void theJobReadsTheLocationOnlyWithAPermission() throws Exception {
		LocationJobService service = Robolectric.buildService(LocationJobService.class).create().get();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// With both location permissions denied the job does not start; granting coarse alone is
		// enough for it to return true.
		assertFalse(service.onStartJob(null));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(service.onStartJob(null));
		// Polls up to 20 times at 50 ms each, idling the main looper, until the job reports
		// finished.
		for (int i = 0; i < 20 && !shadowOf(service).getIsJobFinished(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).getIsJobFinished());
	}
}
