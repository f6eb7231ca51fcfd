/*
 * Sends geofence events through `GeofenceBroadcastReceiver` and `GeolocationService` and checks
 * the POI columns and notifications they produce. The receiver queues a job only while geofencing
 * is on. The service's `onHandleWork` is called directly with the same intent. Entered POIs get
 * sequential `ZGEOFENCE_POSITION` values and are marked notified, and earlier positions are
 * cleared. One POI gets its own notification, while several share one summary that names at most
 * three.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Geofence events from the receiver to the POI marks and the notification. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationServiceTest {
	private Context context;
	private TripDao dao;

	@Before
	public void mainDatabase() throws Exception {
		context = RuntimeEnvironment.getApplication();
		dao = MainDb.open(context);
		MainDb.forgetWorkQueues();
		dao.execSQL("INSERT INTO ZSUBJECT (ZIDMTRIP, ZNAME) VALUES (3, 'Beaches')");
		// POI 1 starts with position 5 and no notified mark; the rest have no position.
		dao.execSQL("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZSUBJECT, ZGEOFENCE_POSITION) VALUES (1, 11, 'Eagle Beach', 3, 5), (2, 12, 'Palm Beach', 3, null), (3, 13, 'Baby Beach', 3, null), (4, 14, 'Arikok', 3, null)");
	}

	/**
	 * Builds the event intent with its transition and an id array, in the extras the receiver and
	 * service read.
	 */
	private static Intent event(int transition, String... ids) {
		return new Intent().putExtra("geofence_transition", transition).putExtra("geofence_ids", ids);
	}

	private void handle(Intent intent) {
		Robolectric.buildService(GeolocationService.class).create().get().onHandleWork(intent);
	}

	/**
	 * Packs the two columns as position times 10 plus notified, with nulls as 0: position 4
	 * notified 1 gives 41, and position 5 not notified gives 50.
	 */
	private int position(int id) {
		Cursor c = dao.rawQuery("SELECT ifnull(ZGEOFENCE_POSITION, 0), ifnull(ZGEOFENCE_NOTIFIED, 0) FROM ZPOI WHERE Z_PK=" + id, null);
		c.moveToFirst();
		int p = c.getInt(0) * 10 + c.getInt(1);
		c.close();
		return p;
	}

	@Test
	public void enterThroughTheReceiverMarksThePoiAndPostsItsNotification() {
		AppPreferences.getInstance(context).putBoolean("IS_GEOFENCE_ACTIVED", true);
		// POI 2 sits exactly at the current location below, so its distance is zero.
		dao.execSQL("UPDATE ZPOI SET ZLATITUDE=12.5, ZLONGITUDE=-70.0 WHERE Z_PK=2");
		Location here = new Location("gps");
		here.setLatitude(12.5);
		here.setLongitude(-70.0);
		LocationProvider.getInstance().setLocation(here);
		Intent intent = event(Geofence.GEOFENCE_TRANSITION_ENTER, "2");
		// With geofencing on, the receiver is expected to queue exactly one job; the test then
		// handles the same intent itself.
		new GeofenceBroadcastReceiver().onReceive(context, intent);
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(1, jobs.getAllPendingJobs().size());
		handle(intent);
		// POI 1's earlier position 5 is cleared to 0, and POI 2 gets position 1 with notified 1,
		// which reads as 11.
		assertEquals("old position cleared", 0, position(1));
		assertEquals(11, position(2));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 2, the same value as POI 2's `Z_PK`.
		Notification n = shadowOf(nm).getNotification(2);
		// At zero distance the text is the POI name alone.
		assertEquals("no distance at the POI itself", "Palm Beach", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void receiverDropsEventsWhileGeofencingIsOff() {
		AppPreferences.getInstance(context).putBoolean("IS_GEOFENCE_ACTIVED", false);
		new GeofenceBroadcastReceiver().onReceive(context, event(Geofence.GEOFENCE_TRANSITION_ENTER, "2"));
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertTrue(jobs.getAllPendingJobs().isEmpty());
	}

	@Test
	public void severalPoisShareOneSummaryOfThreeNamesAndExitChangesNothing() {
		// Transition 2 is the Geofence exit code; POI 1 keeps its 50, so an exit changes nothing.
		handle(event(2, "2"));
		assertEquals(50, position(1));
		// The four POIs take positions 1 to 4 in the order given, and all are marked notified. One
		// notification, id 900011, lists only the first three names in its big text.
		handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1", "2", "3", "4"));
		assertEquals(11, position(1));
		assertEquals("a fourth POI is marked but not named", 41, position(4));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification(900011);
		assertEquals("Eagle Beach\nPalm Beach\nBaby Beach", n.extras.getString(Notification.EXTRA_BIG_TEXT));
	}
}
