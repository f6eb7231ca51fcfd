/*
 * Runs HttpHelper requests against a plain loopback server opened before each test and closed
 * after it. The server thread reads each request into lastRequest and answers 404 with a body for
 * GET /missing and 201 with a small JSON body otherwise, so each test can check both the parsed
 * ApiResponse and the bytes that were sent.
 */
package com.velbevik.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	private ServerSocket server;
	private String base;
	/**
	 * Written by the server thread and read by the test thread, hence volatile; it starts empty.
	 */
	private volatile String lastRequest = "";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads one byte at a time and stops at end of stream or once the body after the blank line is
	 * complete. Content-Length is parsed once, case-insensitively, and taken as 0 when absent:
	 * with the blank line at index 120 and a length of 15, reading stops when 120 + 4 + 15 = 139
	 * bytes are buffered.
	 */
	private static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int length = -1;
		String text;
		while (true) {
			int c = in.read();
			if (c < 0) break;
			b.write(c);
			text = b.toString("UTF-8");
			int end = text.indexOf("\r\n\r\n");
			if (end >= 0) {
				if (length < 0) {
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
					length = m.find() ? Integer.parseInt(m.group(1)) : 0;
				}
				if (b.size() >= end + 4 + length) break;
			}
		}
		return b.toString("UTF-8");
	}

	@Before
	public void serve() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		base = "http://localhost:" + server.getLocalPort();
		Thread t = new Thread(() -> {
			// stop closes the socket, so a waiting accept throws; the exception is dropped and the
			// loop ends on the closed check.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					lastRequest = readRequest(s.getInputStream());
					boolean missing = lastRequest.startsWith("GET /missing");
					String body = missing ? "gone" : "{\"ok\":true}";
					OutputStream out = s.getOutputStream();
					// Content-Length uses the character count, which equals the byte count because
					// both bodies are ASCII.
					out.write(((missing ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 201 Created") + "\r\nContent-Length: " + body.length()
							+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
					out.flush();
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
	public void jsonRequestSendsItsHeadersAndBodyAndReadsTheAnswer() throws Exception {
		ApiResponse<String> r = HttpHelper.postJson(base + "/voyages", new JSONObject().put("name", "Aruba"),
				new JSONObject().put("Authorization", "Basic abc"), false, "PUT", context);
		assertEquals(201, r.code);
		assertTrue(r.isSuccessful());
		assertEquals("{\"ok\":true}", r.body);
		assertTrue(lastRequest.startsWith("PUT /voyages"));
		assertTrue(lastRequest.contains("Authorization: Basic abc"));
		// The request ends with the JSON body because readRequest stops right after Content-Length
		// bytes.
		assertTrue(lastRequest.endsWith("{\"name\":\"Aruba\"}"));
	}

	@Test
	public void formUploadPostsItsPartAndDictHeader() throws Exception {
		ApiResponse<String> r = HttpHelper.uploadForm(base + "/save", false,
				new FormPart(MultipartBody.Part.createFormData("user_data[data]", "ZGF0YQ==")), new HttpHeader("X-mTrip-Dict", "ZGljdA=="), context);
		assertEquals(201, r.code);
		assertNull(r.body);
		assertTrue(lastRequest.startsWith("POST /save"));
		assertTrue(lastRequest.contains("X-mTrip-Dict: ZGljdA=="));
		assertTrue(lastRequest.contains("name=\"user_data[data]\""));
		assertTrue(lastRequest.contains("ZGF0YQ=="));
	}

	@Test
	public void anErrorStatusKeepsItsCodeWithoutABody() {
		ApiResponse<String> r = HttpHelper.fetchWithDict(base + "/missing", "", context);
		assertEquals(404, r.code);
		assertNull(r.body);
		assertTrue(lastRequest.indexOf("X-mTrip-Dict") < 0);
	}
}
