/*
 * Creates requests for a method and URI, optionally with parameters, under an SSL configuration.
 */
package app.net.http;

import java.util.Map;

public interface HttpClient {
	void setConfig(SslConfig sslConfig);

	HttpRequest createRequest(HttpMethod method, String uri);

	HttpRequest createRequest(HttpMethod method, String uri, Map<String, String> params);
}
