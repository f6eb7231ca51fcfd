/*
 * Builds a POI list query out of the `SqlFragments` joins, picture column and filters, runs it on
 * a new SQLite database, and checks which rows and texts come back. `fill()` adds one French
 * language row, a city with a child area, a category, three POIs and French translations for one
 * POI, the category and the area. `list()` wraps the filter text a test passes in a fixed SELECT,
 * ordered by POI id. Each test then reads the result through plain JDBC.
 */
package com.velbevik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velbevik.dao.sqlite.SqliteTripDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A poi list query built from the fragments, on the schema: texts in the language, filters. */
public class SqlFragmentsTest {
	/**
	 * `TemporaryFolder` gives each test a new directory, so each test gets its own database file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Connection db;

	@Before
	public void fill() throws Exception {
		File file = new File(tmp.getRoot(), "main.sqlite");
		// `SqliteTripDatabase.main` gets the file path, and the connection below opens that same
		// file; the inserts that follow rely on the tables this call creates.
		SqliteTripDatabase.main(new String[]{file.getPath()});
		db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		db.createStatement().executeUpdate("INSERT INTO ZLANGUAGE (ZIDMTRIP, ZCODE) VALUES (2, 'fr')");
		// City 11 has `ZPARENTREGION` 10, and the POIs carry 10 as `ZCITY` and 11 as `ZCITYAREA`;
		// only 11 gets a French text below, so the city column must fall back to 'Oranjestad'.
		db.createStatement().executeUpdate("INSERT INTO ZCITY (ZIDMTRIP, ZNAME, ZPARENTREGION) VALUES (10, 'Oranjestad', 0), (11, 'Downtown', 10)");
		db.createStatement().executeUpdate("INSERT INTO ZCATEGORY (ZIDMTRIP, ZSUBJECT, ZNAME) VALUES (200, 100, 'Church')");
		// POI 7 is accented, a favourite, has picture 70 and subject 100; POI 8 is subject 100 but
		// not a favourite; POI 9 is a favourite under subject 101. `ZNAME_NFD` holds the
		// unaccented lower-case form.
		db.createStatement().executeUpdate("INSERT INTO ZPOI (ZIDMTRIP, ZNAME, ZNAME_NFD, ZCATEGORY, ZCITY, ZCITYAREA, ZSUBJECT, ZFAVORITE, ZPICTURE) VALUES "
				+ "(7, 'Église', 'eglise', 200, 10, 11, 100, 1, 70), (8, 'Fort', 'fort', 200, 10, 11, 100, 0, 0), (9, 'Eglise B', 'eglise b', 200, 10, 11, 101, 1, 0)");
		// In SQL, the doubled quote is one apostrophe, so POI 7's French name is stored as
		// L'Église.
		db.createStatement().executeUpdate("INSERT INTO ZTRANSLATION (ZIDMTRIP, ZMODELTYPE, ZMODELID, ZLANGUAGE, ZNAME) VALUES "
				+ "(1, 'poi', 7, 'fr', 'L''Église'), (2, 'category', 200, 'fr', 'Église (bâtiment)'), (3, 'city', 11, 'fr', 'Centre')");
		db.createStatement().executeUpdate("INSERT INTO ZPICTURE (ZIDMTRIP, ZPOI, ZIMAGEFILENAME) VALUES (70, 7, 'a.jpg')");
	}

	/**
	 * The LANGUAGE join on code 'fr' gives the translation joins a language to match. The three
	 * picture joins feed `pictureColumn()`. 'WHERE 1=1' gives the appended fragments a condition
	 * to follow. The id order fixes the row order the second test reads.
	 */
	private ResultSet list(String where) throws Exception {
		return db.createStatement().executeQuery("SELECT " + name("POITRANSLATION", "ZPOI") + ", " + name("CATEGORYTRANSLATION", "ZCATEGORY")
				+ ", " + name("CITYAREATRANSLATION", "CITYAREA") + ", " + name("CITYTRANSLATION", "CITY") + ", " + SqlFragments.pictureColumn()
				+ " FROM ZPOI left join ZLANGUAGE LANGUAGE on LANGUAGE.ZCODE='fr' " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
				+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
				+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + SqlFragments.cityJoin("ZPOI.ZCITY")
				+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL"
				+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE WHERE 1=1 " + where + " ORDER BY ZPOI.ZIDMTRIP");
	}

	@Test
	public void textsComeInTheLanguageAndFallBackToTheRow() throws Exception {
		// The subject-id filter 100 keeps POIs 7 and 8, and the search for the accented word then
		// keeps only 7, so the test expects exactly one row.
		ResultSet rs = list(SqlFragments.pseudoSubjectFilter(true) + SqlFragments.idFilter(100, "ZPOI.ZSUBJECT") + " AND " + SqlFragments.searchFilter("Église"));
		rs.next();
		// Trace: POI and category use their French rows, the area uses 'Centre', the city has no
		// French row so coalesce falls back to 'Oranjestad', and picture 70 gives a.jpg.
		assertEquals("L'Église|Église (bâtiment)|Centre|Oranjestad|a.jpg", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
		assertFalse(rs.next());
	}

	@Test
	public void pseudoSubjectsAndAccentsWidenTheFilters() throws Exception {
		// The expected rows are 7 and 9. They are exactly the two with `ZFAVORITE` 1 and span
		// subjects 100 and 101. The unaccented search 'eglise' has to match both 'Église' and
		// 'Eglise B'.
		ResultSet rs = list(SqlFragments.pseudoSubjectFilter(false) + SqlFragments.idFilter(900001, "ZPOI.ZSUBJECT") + " AND " + SqlFragments.searchFilter("eglise"));
		StringBuilder names = new StringBuilder();
		while (rs.next()) {
			names.append(rs.getString(1)).append(';');
		}
		// POI 9 has no translation, so its own `ZNAME` shows.
		assertEquals("L'Église;Eglise B;", names.toString());
	}

	/** The text of a row in LANGUAGE, else its own (as the column lists read it). */
	private static String name(String translation, String table) {
		// The trailing '' makes a row with no name in either table read as an empty string rather
		// than NULL.
		return "coalesce(" + translation + ".ZNAME, " + table + ".ZNAME, '')";
	}
}
