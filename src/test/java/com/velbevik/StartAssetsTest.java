/*
 * Checks the application class Robolectric starts and the content of the zipped POI database
 * asset, by unpacking it into the cache directory and querying it read-only through the text
 * helper.
 */
package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aruba.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/** What the start reads: the app is MtripApplication, and the POI database asset holds guide "aruba". */
@RunWith(RobolectricTestRunner.class)
public class StartAssetsTest {

	@Test
	public void poiDatabaseAssetHoldsTheSelectedArubaGuideWithItsContent() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MtripApplication);
		final String name = "poi_db_main_" + app.getString(R.string.schemaVervion);
		// Files.copy without REPLACE_EXISTING fails if this file already exists in the cache
		// directory.
		final File file = new File(app.getCacheDir(), name);
		try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("data/" + name))) {
			assertEquals(name, zip.getNextEntry().getName());
			Files.copy(zip, file.toPath());
		}
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("aruba", text(db, "SELECT zsku FROM zguide WHERE zisselected=1"));
		assertEquals("5", text(db, "SELECT count(*) FROM zguidescreenitem WHERE zscreenitemconf=1"));
		// Counts active POIs whose city row, matched on zidmtrip, belongs to guide 1.
		assertEquals("6", text(db, "SELECT count(*) FROM zpoi JOIN zcity ON zcity.zidmtrip=zpoi.zcity WHERE zcity.zguide=1 AND zpoi.zisactive=1"));
		assertEquals("0", text(db, "SELECT count(*) FROM zsubject WHERE ztype='advertising'"));
		db.close();
	}

	/**
	 * Returns the first column of the first row as a string; each query here is a count or a
	 * single-value select.
	 */
	private static String text(final SQLiteDatabase db, final String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
