/*
 * Runs `GuideConfig.sync` against a local HTTP server that serves the voyage and currency JSON,
 * then checks that their rows land in `ZVOYAGE` and `ZCURRENCY`. It also checks that a
 * `ZDATADOWNLOAD` record keeps the timestamp the index gave. The index is parsed with the shared
 * JSON mapper. The test reads the results through its own JDBC connection, polling with sleeps
 * until the rows appear or the loop limit runs out.
 */
package com.velbevik.dao.config;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A guide's index synchronised: the files it lists are downloaded and imported. */
public class GuideConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File file;

	/**
	 * Serves a fixed body on one path; the header gets the byte length of the UTF-8 body, which
	 * differs from its char count once the text holds non-ASCII.
	 */
	private void serve(String path, final String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Before
	public void start() throws Exception {
		file = new File(tmp.getRoot(), "main.sqlite");
		SqliteTripDatabase.main(new String[]{file.getPath()});
		// Port 0 lets the system choose a free port; the test reads it back through
		// `getAddress()`.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		serve("/main.json", "{\"id\":4,\"name\":\"Aruba week\",\"travel_type\":\"default_new\"}");
		serve("/currency.json", "{\"Currency\":[{\"id\":1,\"name\":\"AWG\",\"rate\":1.79,\"is_active\":1}]}");
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String query(Connection db, String sql) throws Exception {
		try (ResultSet rs = db.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void listedFilesAreImportedAndRecorded() throws Exception {
		String base = "http://localhost:" + server.getAddress().getPort();
		// Each listed file has a URL and a timestamp, 5 for main and 7 for currency; the currency
		// record is later expected to hold the 7.
		GuideConfig config = JsonMapperHolder.getMapper().readValue("{\"timestamp\":10,\"main\":{\"url\":\"" + base + "/main.json\",\"timestamp\":5},"
				+ "\"currency\":{\"url\":\"" + base + "/currency.json\",\"timestamp\":7}}", GuideConfig.class);
		// The sku "aruba" passed here is the one the download record is later looked up by.
		config.sync(new String[]{"en"}, "aruba", null, new BindContext(new SqliteTripDatabase()), true, false, true, false, null, null, null, new double[2]);

		Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		String currency = null, voyage = null;
		// Polls at most 100 times at 100 ms each, about 10 s, and stops as soon as both rows are
		// there.
		for (int i = 0; i < 100 && (currency == null || voyage == null); i++) {
			Thread.sleep(100);
			currency = query(db, "SELECT ZNAME||'|'||ZRATE FROM ZCURRENCY WHERE ZIDMTRIP=1");
			voyage = query(db, "SELECT ZNAME||'|'||ZTRAVELTYPE FROM ZVOYAGE WHERE ZIDMTRIP=4");
		}
		assertEquals("AWG|1.79", currency);
		assertEquals("Aruba week|default_new", voyage);
		String record = null;
		// The download record is polled on its own, up to about 5 s, without assuming it is
		// written together with the imported rows.
		for (int i = 0; i < 50 && record == null; i++) {
			Thread.sleep(100);
			record = query(db, "SELECT ZTIMESTAMP FROM ZDATADOWNLOAD WHERE ZFILE='currency' AND ZSKU='aruba'");
		}
		// `ZTIMESTAMP` comes back as text and is parsed, so a stored 7 or 7.0 both pass.
		assertEquals(7.0, Double.parseDouble(record), 0);
		db.close();
	}
}
