// Stands in for every web host the app calls (its own back end under *.example, the guide data
// hosts, the weather, flight schedule, push and static map APIs): one HTTPS server on
// 127.0.0.1:443 that routes by the Host header. The run maps those host names here through a
// hosts file (jdk.net.hosts.file) and trusts the certificate made by scripts/stub-tls.sh.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	/** One request as the handlers see it. */
	public static final class Req {
		public String host, method, path;
		public final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
		public final Map<String, String> headers = new LinkedHashMap<>();
		public byte[] body;

		public String text() { return new String(body, StandardCharsets.UTF_8); }
		public String header(String name) { return headers.get(name.toLowerCase()); }
	}

	/** An answer: status, content type and bytes. */
	public static final class Res {
		public final int code; public final String type; public final byte[] body;
		public Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
		public static Res json(int code, Object json) { return new Res(code, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8)); }
	}

	public interface Handler { Res handle(Req req) throws Exception; }

	public final File dataDir;
	/** Every request received, in order ("METHOD host/path?query"). */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Handler> hosts = new LinkedHashMap<>();
	private HttpsServer server;

	public StubServer(File dataDir) {
		this.dataDir = dataDir;
		AppApi app = new AppApi(this);
		for (String h : AppApi.HOSTS) hosts.put(h, app);
		WebApis web = new WebApis();
		for (String h : WebApis.HOSTS) hosts.put(h, web);
	}

	/** Starts on the hosts file's loopback address and port with the key store of scripts/stub-tls.sh; waits up to 60 s for a busy port. */
	public StubServer start(int port, File tlsDir) throws Exception {
		char[] pass = new String(Files.readAllBytes(new File(tlsDir, "keystore.pass").toPath()), StandardCharsets.UTF_8).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(tlsDir, "server.p12"))) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		for (int i = 0; ; i++) {
			try {
				server = HttpsServer.create(new InetSocketAddress(address(tlsDir), port), 50);
				break;
			} catch (BindException e) {
				if (i >= 60) throw e;
				Thread.sleep(1000);
			}
		}
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
		server.createContext("/", this::exchange);
		server.start();
		return this;
	}

	/** The loopback address the run's hosts file gives the stand-in hosts (one per checkout, so runs side by side don't share port 443). */
	static String address(File tlsDir) throws Exception {
		return new String(Files.readAllBytes(new File(tlsDir, "hosts").toPath()), StandardCharsets.UTF_8).split(" ")[0];
	}

	private static StubServer running;

	/**
	 * The build's guide data and certificate under target/ (the working directory is the project).
	 * One server per JVM: tests share the running one; one started by another class loader (another
	 * Robolectric sandbox) is stopped first, as only one can hold the port.
	 */
	public static synchronized StubServer startInTarget(File target) throws Exception {
		if (running == null) {
			Object other = System.getProperties().get("stubserver.running");
			if (other != null) other.getClass().getMethod("stop").invoke(other);
			running = new StubServer(new File(target, "guide-data")).start(443, new File(target, "stub-tls"));
			System.getProperties().put("stubserver.running", running);
		}
		return running;
	}

	public void stop() {
		if (server != null) server.stop(0);
		synchronized (StubServer.class) {
			if (running == this) { running = null; System.getProperties().remove("stubserver.running"); }
		}
	}

	private void exchange(HttpExchange ex) {
		Res res;
		try {
			Req req = new Req();
			String host = ex.getRequestHeaders().getFirst("Host");
			req.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getPath();
			parseQuery(ex.getRequestURI().getRawQuery(), req.query);
			ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
			req.body = ex.getRequestBody().readAllBytes();
			String type = req.header("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) parseMultipart(req.body, type.replaceFirst(".*boundary=", ""), req.form);
			else if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseQuery(req.text(), req.form);
			log.add(req.method + " " + req.host + req.path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
			Handler h = hosts.get(req.host);
			res = h == null ? null : h.handle(req);
			if (res == null) res = Res.json(404, "{\"error\":\"not found\"}");
		} catch (Exception e) {
			res = Res.json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
		try {
			ex.getResponseHeaders().set("Content-Type", res.type);
			ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
			ex.getResponseBody().write(res.body);
		} catch (Exception ignored) {
		} finally {
			ex.close();
		}
	}

	static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Text parts of a multipart/form-data body, by name. */
	static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !m.find()) continue;
			String value = part.substring(split + 4).replaceFirst("\r\n$", "");
			into.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	/** A file of the guide data folder (filled by the build) for host/path, or null. */
	Res file(Req req) throws Exception {
		File f = new File(new File(dataDir, req.host), req.path);
		if (!f.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) || !f.isFile()) return null;
		return new Res(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	/** Runs the server until the process ends: args = [target dir] (default "target"). */
	public static void main(String[] args) throws Exception {
		StubServer s = startInTarget(new File(args.length > 0 ? args[0] : "target"));
		System.out.println("stub server: https://127.0.0.1:443 for " + String.join(", ", s.hosts.keySet()));
		System.out.println("(guide data from " + s.dataDir + "; Ctrl-C stops it)");
		Thread.currentThread().join();
	}
}
