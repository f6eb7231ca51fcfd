/*
 * The four HTTP verbs a request can be created with.
 */
package app.net.http;

public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE
}
