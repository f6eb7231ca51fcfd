/*
 * Builds a fresh main database with SqliteTripDatabase before each test and checks, on
 * hand-inserted rows, the cruise chosen by DestinationQueries.findCruiseId, the banner from
 * GuideSubject.getTourBanner, and TripDao.isAvailable for subjects.
 */
package com.velbevik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.sqlite.SqliteTripDatabase;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queries behind the cruise itinerary, the pass-tour list and its banner, on a main database built by SqliteTripDatabase. */
@RunWith(RobolectricTestRunner.class)
public class ShellQueriesTest {
	private Database db;

	@Before
	public void openMainDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String name = "poi_db_main_" + context.getString(R.string.schemaVervion);
		context.getDatabasePath(name).getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{context.getDatabasePath(name).getPath()});
		db = new Database(context) {
			@Override
			protected void clearCache() {
			}
		};
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void cruiseItineraryOpensOnTheMainVoyagesFirstCruise() {
		assertEquals(-1, DestinationQueries.findCruiseId(db));
		db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN) VALUES (1, 0), (2, 1)");
		// Voyage 2 is main; among its rows cruise 0 is not picked, and of 8 starting at 3 and 7
		// starting at 2 the earlier start wins, so 7 is expected, while cruise 5 of voyage 1 is
		// ignored.
		db.execSQL("INSERT INTO ZDESTINATIONS (ZVOYAGEID, ZCRUISEID, ZSTARTDATE) VALUES (1, 5, 1), (2, 0, 1), (2, 8, 3), (2, 7, 2)");
		assertEquals(7, DestinationQueries.findCruiseId(db));
	}

	@Test
	public void tourBannerShowsATourRelatedToAPlaceOfTheSubjectInTheSameCity() {
		db.execSQL("INSERT INTO ZSUBJECT (ZIDMTRIP, ZTYPE, ZISACTIVE) VALUES (3, 'general', 1), (4, 'tour', 1)");
		db.execSQL("INSERT INTO ZPICTURE (ZIDMTRIP, ZIMAGEFILENAME) VALUES (70, 'tour.jpg')");
		// POI 11 has subject 3 in city 1; tours 20 and 21 are in cities 1 and 2, and only 20 has
		// picture 70.
		db.execSQL("INSERT INTO ZPOI (ZIDMTRIP, ZSUBJECT, ZCITY, ZISACTIVE, ZPICTURE) VALUES (11, 3, 1, 1, 0), (20, 4, 1, 1, 70), (21, 4, 2, 1, 0)");
		assertFalse((Boolean) GuideSubject.getTourBanner(db, 3)[0]);
		db.execSQL("INSERT INTO ZPOIRELATION (ZFROMPOI, ZTOPOI) VALUES (21, 11)");
		assertFalse("a tour of another city", (Boolean) GuideSubject.getTourBanner(db, 3)[0]);
		// A relation from tour 20 to POI 11 in the same city turns the banner on, with the picture
		// id in slot 2 and a path holding its file name in slot 1.
		db.execSQL("INSERT INTO ZPOIRELATION (ZFROMPOI, ZTOPOI) VALUES (20, 11)");
		Object[] banner = GuideSubject.getTourBanner(db, 3);
		assertTrue((Boolean) banner[0]);
		assertEquals(70, banner[2]);
		assertTrue(String.valueOf(banner[1]).contains("tour.jpg"));
	}

	@Test
	public void passTourAddButtonFollowsTheSubjectsActiveFlag() {
		db.execSQL("INSERT INTO ZSUBJECT (ZIDMTRIP, ZISACTIVE) VALUES (3, 1), (4, 0)");
		// TripDao sees the rows inserted through db, so both read the same database file.
		TripDao dao = TripDao.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(dao.isAvailable(3));
		assertFalse(dao.isAvailable(4));
		assertFalse(dao.isAvailable(5));
	}
}
