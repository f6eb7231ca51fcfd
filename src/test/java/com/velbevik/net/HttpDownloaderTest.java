/*
 * Runs HttpDownloader against a small HTTP server on a loopback socket, served one connection at a
 * time by a daemon thread. The answer method reads the request line and headers and remembers any
 * Cookie header. It replies by path: a zip for the guide data, a 302 with Set-Cookie for /old, an
 * echo of the received cookie for /new, and 404 for anything else. Each test gets a fresh server
 * from serve, which stop closes.
 */
package com.velbevik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServerSocket server;
	private String base;

	/**
	 * Closing the ZipOutputStream before toByteArray writes the archive's central directory;
	 * without it the zip could not be read back.
	 */
	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		// Takes the path, the second space-separated token of a request line such as GET /old
		// HTTP/1.1.
		String path = in.readLine().split(" ")[1];
		String cookie = "";
		// Headers end at the first empty line. Reading past it would block, because the client is
		// waiting for the response.
		for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
			if (line.toLowerCase().startsWith("cookie:")) cookie = line.substring(7).trim();
		}
		String head = "HTTP/1.1 200 OK\r\n";
		byte[] body = new byte[0];
		if (path.equals("/guide/data.zip")) {
			body = zip("data", "guide text");
		} else if (path.equals("/old")) {
			head = "HTTP/1.1 302 Found\r\nLocation: " + base + "/new\r\nSet-Cookie: s=1\r\n";
		} else if (path.equals("/new")) {
			body = ("cookie " + cookie).getBytes(StandardCharsets.UTF_8);
		} else {
			head = "HTTP/1.1 404 Not Found\r\n";
		}
		OutputStream out = s.getOutputStream();
		// Content-Length and Connection: close tell the client where the body ends.
		out.write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	@Before
	public void serve() throws IOException {
		// Port 0 asks the system for a free port, which is read back to build base.
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		base = "http://localhost:" + server.getLocalPort();
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					answer(s);
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stop() throws IOException {
		server.close();
	}

	@Test
	public void aZipIsSavedUnpackedAndItsNamedEntryReturned() throws Exception {
		File dir = tmp.newFolder();
		assertEquals("guide text", HttpDownloader.download(base + "/guide/data.zip", dir.getPath(), null));
		assertTrue(new File(dir, "data.zip").exists());
		// A 404 answer is expected to make fetch return null.
		assertNull(HttpDownloader.fetch(base + "/nothing", false, null, null, 5000, 5000));
	}

	@Test
	public void anInactiveCallerIsServedThroughTheRedirect() throws Exception {
		CancelCheck inactive = new CancelCheck() {
			@Override
			public boolean isActive() {
				return false;
			}

			@Override
			public void updateProgress(double[] progress, String message, DownloadItem item) {
			}
		};
		// /new echoes "cookie " plus whatever Cookie header it received. Expecting only "cookie"
		// after the trim means the redirected request carried no cookie, and a CancelCheck
		// reporting inactive still receives the body.
		assertEquals("cookie", HttpDownloader.fetch(base + "/old", false, null, inactive, 5000, 5000).trim());
	}
}
