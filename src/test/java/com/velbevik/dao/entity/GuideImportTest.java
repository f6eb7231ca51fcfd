/*
 * Feeds guide JSON to the `Poi`, `Subject`, `SortKey` and `Translation` import methods through a
 * `BindContext`, then reads the resulting rows back over JDBC. Each test calls `context.flush()`
 * before it queries. Each test gets a new schema in a temporary folder, so rows never carry over
 * between tests.
 */
package com.velbevik.dao.entity;

import static org.junit.Assert.assertEquals;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A guide's JSON imported through the entity records into a database built from the schema. */
public class GuideImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BindContext context;
	private Connection db;

	@Before
	public void buildDatabase() throws Exception {
		File file = new File(tmp.getRoot(), "main.sqlite");
		SqliteTripDatabase.main(new String[]{file.getPath()});
		context = new BindContext(new SqliteTripDatabase());
		db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
	}

	/**
	 * Returns the first column of the first row, or null when the query matches nothing.
	 */
	private String query(String sql) throws Exception {
		try (ResultSet rs = db.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void cityPoisAreReplacedWithTheirPicturesAndOldOnesDeactivated() throws Exception {
		// City 10, subject 100. POI 7 lists picture 70 at position 2 before picture 71 at position
		// 1, and its booking info holds a phone number.
		Poi.importPois(10, 100, "{\"categories\":{\"100\":[{\"id\":7,\"name\":\"Église\",\"category_id\":200,\"latitude\":12.5,"
				+ "\"Picture\":[{\"id\":70,\"position\":2,\"image_file_name\":\"b.jpg\"},{\"id\":71,\"position\":1,\"image_file_name\":\"a.jpg\"}],"
				+ "\"PoiBookingInfo\":[{\"id\":5,\"phone\":\"+297 1\"}]}]}}", context, null);
		context.flush();
		// The POI's picture is expected to be 71, the lowest position rather than the first
		// listed. `ZNAME_NFD` is the accent-stripped lower-case 'eglise'. City and subject come
		// from the call's arguments.
		assertEquals("Église|eglise|71|1|10|100", query("SELECT ZNAME||'|'||ZNAME_NFD||'|'||ZPICTURE||'|'||ZISACTIVE||'|'||ZCITY||'|'||ZSUBJECT FROM ZPOI WHERE ZIDMTRIP=7"));
		assertEquals("2", query("SELECT count(*) FROM ZPICTURE WHERE ZPOI=7"));
		assertEquals("+297 1", query("SELECT ZPHONE FROM ZBOOKINGINFO WHERE ZPOI=7"));

		// A second import for the same city and subject lists only POI 8. The test expects POI 7
		// to be set inactive with its pictures removed, and POI 8 to be active.
		Poi.importPois(10, 100, "{\"categories\":{\"100\":[{\"id\":8,\"name\":\"Fort\",\"category_id\":200}]}}", context, null);
		context.flush();
		assertEquals("0", query("SELECT ZISACTIVE FROM ZPOI WHERE ZIDMTRIP=7"));
		assertEquals("0", query("SELECT count(*) FROM ZPICTURE WHERE ZPOI=7"));
		assertEquals("1", query("SELECT ZISACTIVE FROM ZPOI WHERE ZIDMTRIP=8"));
	}

	@Test
	public void subjectsComeWithTheirCategoriesAndTranslations() throws Exception {
		// color_from '17BEBB' is expected to be stored with a leading '#', and the nested category
		// gets `ZSUBJECT` 100 from its parent subject.
		Subject.importSubjects("{\"id\":1,\"Subject\":[{\"id\":100,\"name\":\"Beaches\",\"color_from\":\"17BEBB\",\"Category\":[{\"id\":202,\"name\":\"Public\"}]}]}", context);
		// Takes a parsed `JSONObject` rather than a string. The nested translations are stored
		// under model types 'subject' and 'category'.
		Subject.importSubjectTree(new org.json.JSONObject("{\"Subject\":[{\"id\":100,\"SubjectTranslation\":{\"id\":1,\"lang\":\"fr\",\"name\":\"Plages\"},"
				+ "\"Category\":[{\"id\":202,\"CategoryTranslation\":{\"id\":2,\"lang\":\"fr\",\"name\":\"Publique\"}}]}]}"), context);
		context.flush();
		assertEquals("#17BEBB", query("SELECT ZCOLOR FROM ZSUBJECT WHERE ZIDMTRIP=100"));
		assertEquals("100", query("SELECT ZSUBJECT FROM ZCATEGORY WHERE ZIDMTRIP=202"));
		assertEquals("Plages", query("SELECT ZNAME FROM ZTRANSLATION WHERE ZMODELTYPE='subject' AND ZMODELID=100 AND ZLANGUAGE='fr'"));
		assertEquals("Publique", query("SELECT ZNAME FROM ZTRANSLATION WHERE ZMODELTYPE='category' AND ZMODELID=202"));
	}

	@Test
	public void configurationItemsGetTheirConfigurationRows() throws Exception {
		// conf_item_id 30 becomes a `ZSORTKEYCONFITEM` row that links conf 3, the outer id, to key
		// 9 with default 1. ascend is absent from the JSON and is expected to read 0.
		SortKey.importJson("{\"id\":3,\"SortKey\":[{\"id\":9,\"name\":\"Name\",\"sort_key\":\"name\",\"conf_item_id\":30,\"default_key\":1}]}", context);
		// The model name "SortKey" is expected to be stored as `ZMODELTYPE` 'sort_key'.
		Translation.importTranslations("{\"SortKey\":[{\"id\":9,\"Translation\":[{\"id\":4,\"lang\":\"es\",\"name\":\"Nombre\"}]}]}", "SortKey", context);
		context.flush();
		assertEquals("name", query("SELECT ZSORTKEY FROM ZSORTKEY WHERE ZIDMTRIP=9"));
		assertEquals("3|9|1|0", query("SELECT ZSORTKEYCONF||'|'||ZSORTKEY||'|'||ZDEFAULTKEY||'|'||ZASCEND FROM ZSORTKEYCONFITEM WHERE ZIDMTRIP=30"));
		assertEquals("Nombre", query("SELECT ZNAME FROM ZTRANSLATION WHERE ZMODELTYPE='sort_key' AND ZMODELID=9"));
	}
}
