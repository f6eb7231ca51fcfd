package app.net.http;

import java.io.InputStream;

/** The key store holding the pinned trust anchors. */
public interface SslConfig {
	InputStream getKeyStoreStream();

	String getKeyStorePassword();
}
