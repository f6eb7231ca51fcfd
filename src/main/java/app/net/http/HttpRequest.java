/*
 * Builds an HTTP request from a URL and a method. GET and POST encode a parameter map into the
 * query string, while PUT and DELETE take the URL as given; the connection is opened on first use
 * and reused after that.
 */
package app.net.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** One request: its method, and its URL with the parameters appended as the query. */
public class HttpRequest {
	private final String url;
	private final String method;
	private HttpURLConnection connection;

	private HttpRequest(CharSequence url, String method) {
		this.url = url.toString();
		this.method = method;
	}

	public static HttpRequest get(CharSequence url, Map<String, String> params) {
		return new HttpRequest(append(url, params), "GET");
	}

	public static HttpRequest post(CharSequence url, Map<String, String> params) {
		return new HttpRequest(append(url, params), "POST");
	}

	public static HttpRequest put(CharSequence url) {
		return new HttpRequest(url, "PUT");
	}

	public static HttpRequest delete(CharSequence url) {
		return new HttpRequest(url, "DELETE");
	}

	static String append(CharSequence url, Map<String, String> params) {
		StringBuilder b = new StringBuilder(url);
		if (params == null || params.isEmpty()) {
			return b.toString();
		}
		char sep = b.indexOf("?") < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				b.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	/** The connection, opened (not yet connected) on first use. */
	public synchronized HttpURLConnection getConnection() {
		// Opening does not connect; later calls get the same connection, and a malformed URL
		// surfaces here as IllegalStateException.
		if (connection == null) {
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(method);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return connection;
	}
}
