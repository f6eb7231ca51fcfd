/*
 * Builds a fresh SQLite guide database, points TripDao at it and inserts a main voyage with three
 * flights. It then asks CheckingFlightReceiver to schedule check-in alarms and reads them from the
 * AlarmManager shadow. Only Oranjestad qualifies: it is three days out and has an airline row.
 * Miami is under a day away, and Bogota has no check-in URL.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The check-in alarm rings one day before departure, only for flights at least a day away that have a check-in page. */
@RunWith(RobolectricTestRunner.class)
public class CheckInScheduleTest {

	@Test
	public void alarmOneDayBeforeDeparture() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final String name = "poi_db_main_" + context.getString(R.string.schemaVervion);
		// The parent directory is created first so that a database file can be written at the path
		// handed to SqliteTripDatabase.main.
		context.getDatabasePath(name).getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{context.getDatabasePath(name).getPath()});
		// TripDao's static instance is cleared by reflection so that getInstance opens the
		// database just built rather than one cached by an earlier test.
		final java.lang.reflect.Field instance = TripDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		final TripDao dao = TripDao.getInstance(context);
		final long now = System.currentTimeMillis();
		dao.execSQL("INSERT INTO ZGUIDE (ZGUIDETYPE, ZLANGUAGECONF) VALUES ('app', 1)");
		dao.execSQL("INSERT INTO ZLANGUAGECONFITEM (ZIDMTRIP, ZLANGUAGECONF, ZLANGUAGE, ZDEFAULTLANGUAGE) VALUES (1, 1, 1, 1)");
		dao.execSQL("INSERT INTO ZLANGUAGE (ZIDMTRIP, ZCODE) VALUES (1, 'en')");
		dao.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME, ZISMAIN) VALUES (5, 'Aruba', 1)");
		dao.execSQL("INSERT INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZTRANSPORT_TYPE, ZARRIVAL_CITY, ZSTARTDATE_TZR) VALUES "
				+ "(1, 71, 5, 'Plane', 'Oranjestad', " + (now + 3 * 86400000L) + "), (2, 72, 5, 'Plane', 'Miami', " + (now + 20 * 3600000L) + "), "
				+ "(3, 73, 5, 'Plane', 'Bogota', " + (now + 4 * 86400000L) + ")");
		dao.execSQL("INSERT INTO ZAIRLINECOMPANY (ZDESTINATIONS, ZLANGUAGE, ZURL) VALUES (1, 'en', 'https://checkin.example.com'), (2, 'en', 'https://checkin.example.com')");
		CheckingFlightReceiver.scheduleCheckIns(dao);
		final List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// Departure is 3 days ahead and the alarm one day before, so it fires about 2 days from
		// now on the elapsed-realtime clock. The 5000 ms delta absorbs the time spent scheduling.
		final long expected = SystemClock.elapsedRealtime() + 2 * 86400000L;
		assertEquals(expected, alarms.get(0).triggerAtTime, 5000);
	}
}
