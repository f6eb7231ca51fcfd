/*
 * Checks that SslHttpClient, given an SslConfig whose key store is read from pins.p12, reaches a
 * TLS server presenting the server.p12 certificate and is refused by one presenting rogue.p12.
 * Each test starts a single-connection loopback TLS server with serve, builds a GET through
 * createRequest, and calls getResponseCode, which is what opens the connection and runs the
 * handshake.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SslHttpClientTest {
	private static final String PASSWORD = "changeit";

	/**
	 * Loads a PKCS12 key store from the /app/ test resources with the shared password, uses it as
	 * the server identity and answers exactly one connection on a daemon thread; the caller closes
	 * the returned socket.
	 */
	private static SSLServerSocket serve(String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(SslHttpClientTest.class.getResourceAsStream("/app/" + keyStore), PASSWORD.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, read back with getLocalPort; a backlog of 1 is
		// enough because only one client connects.
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (SSLSocket s = (SSLSocket) server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String line;
				// Skips the request headers up to the blank line that ends them; a client that
				// aborts the handshake makes this read throw, and the IOException is dropped so
				// the thread just ends.
				while ((line = in.readLine()) != null && !line.isEmpty()) {
				}
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static SslHttpClient pinnedClient() {
		SslHttpClient client = new SslHttpClient();
		client.setConfig(new SslConfig() {
			@Override
			public InputStream getKeyStoreStream() {
				return SslHttpClientTest.class.getResourceAsStream("/app/pins.p12");
			}

			@Override
			public String getKeyStorePassword() {
				return PASSWORD;
			}
		});
		return client;
	}

	@Test
	public void serverWhoseChainLeadsToAPinnedAnchorIsReached() throws Exception {
		try (SSLServerSocket server = serve("server.p12")) {
			HttpURLConnection c = pinnedClient().createRequest(HttpMethod.GET, "https://localhost:" + server.getLocalPort() + "/ping",
					Collections.singletonMap("q", "a b")).getConnection();
			// The query map entry with a space is form-encoded, so "a b" appears as a+b in the
			// file part of the URL.
			assertEquals("/ping?q=a+b", c.getURL().getFile());
			assertEquals(200, c.getResponseCode());
		}
	}

	@Test
	public void serverWithAnUnpinnedCertificateIsRefused() throws Exception {
		try (SSLServerSocket server = serve("rogue.p12")) {
			HttpURLConnection c = pinnedClient().createRequest(HttpMethod.GET, "https://localhost:" + server.getLocalPort() + "/").getConnection();
			try {
				c.getResponseCode();
				fail("handshake should fail");
			} catch (SSLHandshakeException expected) {
			}
		}
	}
}
