/*
 * Checks `CityFilterQuery.build`, which returns a Bolts `Task` for one `ConfigFile`, against a
 * local server that counts its requests. The first build, with no stored record, fetches the body.
 * The second overload, chained on it, stores a download record under the key parts given. Builds
 * that get a records map holding a timestamp that is not older skip the fetch and give null.
 * Raising the file's timestamp makes the next build fetch again.
 */
package com.velbevik.dao.entity.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.ConfigFile;
import com.velbevik.dao.config.DownloadRecord;
import com.velbevik.dao.sqlite.SqliteTripDatabase;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bolts.Task;

/** A configuration file is downloaded only when its record is missing or older. */
public class CityFilterQueryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	/**
	 * Counts requests to /currency.json over the whole test; it is atomic because the handler runs
	 * on the server's own threads.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private SqliteTripDatabase database;
	private ConfigFile file;

	@Before
	public void serve() throws Exception {
		SqliteTripDatabase.main(new String[]{new File(tmp.getRoot(), "main.sqlite").getPath()});
		database = new SqliteTripDatabase();
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/currency.json", exchange -> {
			hits.incrementAndGet();
			byte[] body = "{\"Currency\":[]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		file = new ConfigFile();
		file.url = "http://localhost:" + server.getAddress().getPort() + "/currency.json";
		// 100 is the timestamp the stored record should carry and the one later builds compare
		// against.
		file.timestamp = 100;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void fileIsFetchedOnceThenItsRecordKeepsItFromComingAgain() throws Exception {
		BindContext context = new BindContext(database);
		// The parts -1, "currency", null, -1, -1, false, "aruba" match those given to
		// `DownloadRecord.create` below, so that key finds this file's record.
		Task<Object> download = CityFilterQuery.build(file, null, database.loadDownloads("aruba"), -1, "currency", null, -1, -1, false, "aruba", context);
		download.waitForCompletion();
		assertEquals("{\"Currency\":[]}", download.getResult());
		// `continueWithTask` runs the recording step only after the download task has completed.
		download.continueWithTask(CityFilterQuery.build(file, -1, "currency", null, -1, -1, false, "aruba", context, null)).waitForCompletion();

		HashMap<String, DownloadRecord> records = database.loadDownloads("aruba");
		assertEquals(100, records.get(DownloadRecord.create(-1, "currency", null, -1, -1, false, "aruba").key()).timestamp);
		Task<Object> again = CityFilterQuery.build(file, null, records, -1, "currency", null, -1, -1, false, "aruba", context);
		again.waitForCompletion();
		// The record already holds 100, equal to the file's timestamp, so the build gives null and
		// the hit count stays at 1.
		assertNull(again.getResult());
		assertEquals(1, hits.get());

		// With 101 the stored 100 is older, so the same records map now lets the fetch through and
		// the count reaches 2.
		file.timestamp = 101;
		Task<Object> newer = CityFilterQuery.build(file, null, records, -1, "currency", null, -1, -1, false, "aruba", context);
		newer.waitForCompletion();
		assertEquals(2, hits.get());
	}
}
