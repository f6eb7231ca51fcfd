/*
 * Checks that `LocationService` answers a request with a local broadcast on com.velbevik.dl3. The
 * answer carries the request's fbMode, its request code and the location. With permission and a
 * known fix, it answers at once and starts sticky. Without permission it starts not sticky and
 * sends nothing. For request code 45525 it waits until a first fix arrives.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** LocationService answers location requests on the com.velbevik.dl3 broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private Application app;
	/**
	 * Each broadcast is copied into a new `Intent` so its extras can be read after delivery.
	 */
	private final List<Intent> answers = new ArrayList<>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(new Intent(intent));
			}
		}, new IntentFilter("com.velbevik.dl3"));
	}

	/**
	 * Sends the request straight to `onStartCommand`, then polls up to 30 times at 50 ms each for
	 * an answer, and returns the start mode the service gave.
	 */
	private int start(int requestCode) throws InterruptedException {
		Intent request = new Intent(app, LocationService.class).putExtra("fbMode", 1253252343).putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
		int started = Robolectric.buildService(LocationService.class, request).create().get().onStartCommand(request, 0, 1);
		for (int i = 0; i < 30 && answers.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return started;
	}

	@Test
	public void aRequestIsAnsweredWithTheDevicesLocation() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.52);
		fix.setLongitude(-70.03);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated before the service starts, so a location is already known when the
		// request comes in.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertEquals(Service.START_STICKY, start(45535));
		assertEquals(1, answers.size());
		assertEquals(45535, answers.get(0).getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1));
		// The answer must echo both the fbMode and the request code of the request.
		assertEquals(1253252343, answers.get(0).getIntExtra("fbMode", -1));
		Location answered = answers.get(0).getParcelableExtra("BRODCAST_INFO_INTENT");
		assertEquals(12.52, answered.getLatitude(), 1e-9);
		assertEquals(-70.03, answered.getLongitude(), 1e-9);
	}

	@Test
	public void withoutPermissionTheServiceIsNotSticky() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// With both location permissions denied, the start mode is not sticky and no answer
		// arrives.
		assertEquals(Service.START_NOT_STICKY, start(7));
		assertTrue(answers.isEmpty());
	}

	@Test
	public void aScreenRequestWaitsForTheFirstFix() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// No fix has been simulated in this test before the request, so code 45525 must get no
		// answer until one comes.
		Intent request = new Intent(app, LocationService.class).putExtra("fbMode", 1253252343).putExtra("LOCATION_SERVICE_REQUEST_CODE", 45525);
		Robolectric.buildService(LocationService.class, request).create().get().onStartCommand(request, 0, 1);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After 300 ms and an idle looper there is still no answer.
		assertTrue(answers.isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.6);
		fix.setLongitude(-70.1);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		for (int i = 0; i < 30 && answers.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, answers.size());
		assertEquals(45525, answers.get(0).getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1));
		// The single answer carries the fix that arrived later, latitude 12.6.
		assertEquals(12.6, ((Location) answers.get(0).getParcelableExtra("BRODCAST_INFO_INTENT")).getLatitude(), 1e-9);
	}
}
