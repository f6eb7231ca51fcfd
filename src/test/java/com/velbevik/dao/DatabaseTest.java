/*
 * Builds a fresh main database file with SqliteTripDatabase before each test, opens it through a
 * Database subclass whose clearCache does nothing, seeds subject 3 with two POIs, and checks
 * PoiDao relations, the query, update, delete and exists helpers, a joined query and the city
 * filter query.
 */
package com.velbevik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.aruba.guide.R;
import com.velbevik.dao.entity.query.CityFilterQuery;
import com.velbevik.dao.poi.PoiDao;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dao queries against a main database built by SqliteTripDatabase. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Database db;

	@Before
	public void openMainDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String name = "poi_db_main_" + context.getString(R.string.schemaVervion);
		// The parent directory may not exist yet, and the database file is written inside it.
		context.getDatabasePath(name).getParentFile().mkdirs();
		SqliteTripDatabase.main(new String[]{context.getDatabasePath(name).getPath()});
		db = new Database(context) {
			@Override
			protected void clearCache() {
			}
		};
		db.execSQL("INSERT INTO ZSUBJECT (ZIDMTRIP, ZNAME) VALUES (3, 'Beaches')");
		// Eagle Beach gets Z_PK 1 and idmtrip 11, Palm Beach Z_PK 2 and idmtrip 12, both under
		// subject 3.
		db.execSQL("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZSUBJECT) VALUES (1, 11, 'Eagle Beach', 3), (2, 12, 'Palm Beach', 3)");
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void relatedPoisOfASharedPoiComeInListOrder() {
		assertTrue(PoiDao.saveRelation(900, 12, 1, db));
		assertTrue(PoiDao.saveRelation(900, 11, 2, db));
		// Relations for share 900 put POI 12 at position 1 and POI 11 at position 2, so the first
		// row is Palm Beach with Z_PK 2 and subject name Beaches.
		Cursor c = PoiDao.queryByShareId(db, 900);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		assertEquals("Beaches", c.getString(1));
		assertEquals("Palm Beach", c.getString(2));
		c.close();
	}

	@Test
	public void shortQueryStartsOnItsFirstRowAndWritesReportTheirRows() {
		Cursor c = db.query("ZPOI", new String[]{"ZNAME"}, "ZIDMTRIP=?", new String[]{"11"});
		// No moveToFirst is called; this query form returns the cursor already on its first row.
		assertEquals("Eagle Beach", c.getString(0));
		c.close();
		ContentValues values = new ContentValues();
		values.put("ZFAVORITE", 1);
		assertEquals(2, db.update("ZPOI", "ZSUBJECT=3", values));
		assertTrue(db.exists("ZPOI", "ZFAVORITE=1"));
		assertTrue(db.delete("ZPOI", "ZIDMTRIP=12"));
		// delete reports whether rows were removed, so a second delete of the same POI gives
		// false.
		assertFalse(db.delete("ZPOI", "ZIDMTRIP=12"));
		assertTrue(db.tableExists("ZPOI", "ZNAME_NFD"));
		assertFalse(db.tableExists("ZPOI", "ZNOCOLUMN"));
	}

	@Test
	public void joinedQueryReadsThePoiWithItsSubject() {
		// Sorted by POI name descending, so Palm Beach comes before Eagle Beach.
		Cursor c = db.query("ZPOI", SqlFragments.subjectConfItemJoin("ZPOI.ZSUBJECT") + " left join ZSUBJECT on ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP",
				new String[]{"ZPOI.ZNAME", "ZSUBJECT.ZNAME"}, "ZPOI.ZIDMTRIP>?", new String[]{"0"}, "ZPOI.ZNAME desc", true);
		assertTrue(c.moveToFirst());
		assertEquals("Palm Beach", c.getString(0));
		assertEquals("Beaches", c.getString(1));
		c.close();
	}

	@Test
	public void guideDataIsThereOnlyWithItsDownloadRecords() {
		Cursor c = db.rawQuery(CityFilterQuery.buildQuery("aruba", true, false, false), null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		// With no download record the first column is 0; adding a download record, a guide and one
		// city for aruba makes both first columns 1.
		db.execSQL("INSERT INTO ZDATADOWNLOAD (ZFILE, ZSKU, ZISMAIN) VALUES ('main', 'aruba', 0)");
		db.execSQL("INSERT INTO ZGUIDE (ZIDMTRIP, ZSKU) VALUES (1, 'aruba')");
		db.execSQL("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE) VALUES (10, 1)");
		c = db.rawQuery(CityFilterQuery.buildQuery("aruba", true, false, false), null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}
}
