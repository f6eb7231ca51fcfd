/*
 * Tests SqliteTripDatabase against a plain SQLite file opened through JDBC. Before each test, the
 * database's main entry point builds a fresh schema in a temporary file. The tests then check the
 * tables and index that schema creates, download records written by insert or by a queued
 * commitBatch, the guide-data check, and hidden-POI updates. The last test reads back from that
 * same file what a no-argument instance wrote, so such an instance works on the file main was
 * given.
 */
package com.velbevik.dao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.DownloadRecord;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqliteTripDatabaseTest {
	/**
	 * TemporaryFolder gives each test its own directory and deletes it afterwards, so no schema
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File file;

	@Before
	public void buildSchema() throws Exception {
		file = new File(tmp.getRoot(), "full_main.sqlite");
		// main takes the target database path as its only argument.
		SqliteTripDatabase.main(new String[]{file.getPath()});
	}

	@Test
	public void mainBuildsTheWholeSchemaIntoTheGivenFile() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table'");
		// At least 70 tables must exist. The loop below then requires eleven named ones, and
		// exactly one of each.
		assertTrue(rs.getInt(1) >= 70);
		for (String table : new String[]{"ZPOI", "ZGUIDE", "ZCITY", "ZSUBJECT", "ZTRIP", "ZVISIT", "ZVOYAGE", "ZDESTINATIONS", "ZTRANSLATION", "ZDATADOWNLOAD", "ZEXPENSE"}) {
			// The table name is the assert message, so a failure names the missing table.
			rs = c.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + table + "'");
			assertEquals(table, 1, rs.getInt(1));
		}
		rs = c.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type='index' AND name='ZPOI_ZIDMTRIP_INDEX'");
		assertEquals(1, rs.getInt(1));
		c.close();
	}

	@Test
	public void queuedRecordsAreWrittenOnCommitAndReadBackBySku() throws Exception {
		SqliteTripDatabase db = new SqliteTripDatabase();
		DownloadRecord main = DownloadRecord.create(-1, "main", null, -1, -1, false, "aruba");
		// The timestamp is set before insert so it can be read back as 200.
		main.timestamp = 200;
		// This record is written at once through BindContext. The next one is only queued, and
		// commitBatch writes it.
		new BindContext(db).insert(main, -1);
		db.queueStatement(DownloadRecord.create(7, "cities", "en", 3, 4, true, "other"), -1, null);
		db.commitBatch();

		// Only one record comes back: loadDownloads filters by sku, so the queued record of
		// "other" is left out.
		HashMap<String, DownloadRecord> records = db.loadDownloads("aruba");
		assertEquals(1, records.size());
		assertEquals(200, records.get(main.key()).timestamp);
		// isOutdated compares a new timestamp with the stored one. At 200 against 200 the record
		// is current, even with "" in place of null for the language. At 201 it is outdated. An
		// "index" record with no stored entry also counts as outdated.
		assertFalse(DownloadRecord.isOutdated(records, 200, -1, "main", "", -1, -1, false, "aruba"));
		assertTrue(DownloadRecord.isOutdated(records, 201, -1, "main", null, -1, -1, false, "aruba"));
		assertTrue(DownloadRecord.isOutdated(records, 1, -1, "index", null, -1, -1, false, "aruba"));
	}

	@Test
	public void guideDataCheckNeedsTheGuideMainData() throws Exception {
		SqliteTripDatabase db = new SqliteTripDatabase();
		// The check is false on an empty table and still false with only the articles record. It
		// turns true once aruba's main record exists, and stays false for another sku.
		assertFalse(db.hasAllColumnsTrue("aruba", false, false));
		db.queueStatement(DownloadRecord.create(-1, "articles", null, -1, -1, false, "aruba"), -1, null);
		db.commitBatch();
		assertFalse(db.hasAllColumnsTrue("aruba", false, false));
		db.queueStatement(DownloadRecord.create(-1, "main", null, -1, -1, false, "aruba"), -1, null);
		db.commitBatch();
		assertTrue(db.hasAllColumnsTrue("aruba", false, false));
		assertFalse(db.hasAllColumnsTrue("other", false, false));
	}

	@Test
	public void hiddenPoisFollowTheListOfTheGuide() throws Exception {
		SqliteTripDatabase db = new SqliteTripDatabase();
		// runUpdate returns true on success. These rows chain POI to city 10 and city 10 to guide
		// 1, so the sku aruba reaches POIs 5, 6 and 7.
		assertTrue(db.runUpdate("INSERT INTO ZGUIDE (ZIDMTRIP, ZSKU) VALUES (1, 'aruba')"));
		assertTrue(db.runUpdate("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE) VALUES (10, 1)"));
		assertTrue(db.runUpdate("INSERT INTO ZPOI (ZIDMTRIP, ZCITY, ZHIDDEN) VALUES (5, 10, 0), (6, 10, 0), (7, 10, 1)"));
		// With the list "5, 7" and true, every POI of the guide outside the list ends hidden and
		// those in it end visible. So 7 goes from hidden to visible, and 6 goes from visible to
		// hidden.
		db.updateHiddenPois("aruba", "5, 7", true);
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		// group_concat over an ordered subquery gives the hidden ids as one comma-separated
		// string.
		ResultSet rs = c.createStatement().executeQuery("SELECT group_concat(ZIDMTRIP) FROM (SELECT ZIDMTRIP FROM ZPOI WHERE ZHIDDEN=1 ORDER BY ZIDMTRIP)");
		assertEquals("6", rs.getString(1));
		c.close();
	}
}
