package app.core;

/** The platform's own connections. */
public final class DefaultTransport implements Transport {
	public DefaultTransport(byte unused) {
	}
}
