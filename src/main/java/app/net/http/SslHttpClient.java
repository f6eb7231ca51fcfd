/*
 * Creates HTTP requests and, for HTTPS URLs, installs an SSL socket factory whose trust manager is
 * a PinningTrustManager built from the keystore in the current SslConfig. The factory is built
 * lazily on the first HTTPS request after a configuration is set, cached in socketFactory, and
 * cleared by setConfig whenever a different configuration object arrives. The initAttempted flag
 * makes a failed build stick until the next reset, so requests then keep the connection's default
 * factory.
 */
package app.net.http;

import app.core.DefaultTransport;
import app.core.Transport;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class SslHttpClient implements HttpClient {
    private boolean initAttempted;
    private SslConfig sslConfig;
    private SSLSocketFactory socketFactory;
    private final Transport transport;

    public SslHttpClient() {
        this(new DefaultTransport((byte) 0));
    }

    public SslHttpClient(Transport transport) {
        this.transport = transport;
    }

    @Override
    public final void setConfig(SslConfig sslConfig) {
        // Compared by reference, so passing the same object again keeps the cached factory, while
        // any other object, including null, clears it.
        if (this.sslConfig != sslConfig) {
            this.sslConfig = sslConfig;
            resetSocketFactory();
        }
    }

    /**
     * Clearing initAttempted as well lets the next HTTPS request try building a factory again.
     */
    private synchronized void resetSocketFactory() {
        this.initAttempted = false;
        this.socketFactory = null;
    }

    @Override
    public final HttpRequest createRequest(HttpMethod method, String uri) {
        return createRequest(method, uri, Collections.emptyMap());
    }

    @Override
    public final HttpRequest createRequest(HttpMethod method, String uri, Map<String, String> params) {
        HttpRequest request;
        switch (method) {
            case GET:
                request = HttpRequest.get(uri, params);
                break;
            case POST:
                request = HttpRequest.post(uri, params);
                break;
            case PUT:
                // PUT and DELETE are built from the URI alone, so any params passed in are not
                // used for them.
                request = HttpRequest.put((CharSequence) uri);
                break;
            case DELETE:
                request = HttpRequest.delete(uri);
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method!");
        }
        // The cast below relies on an https URI producing an HttpsURLConnection; without a config,
        // requests keep the default SSL settings.
        if (isHttps(uri) && this.sslConfig != null) {
            SSLSocketFactory socketFactory = getSocketFactory();
            if (socketFactory != null) {
                ((HttpsURLConnection) request.getConnection()).setSSLSocketFactory(socketFactory);
            }
        }
        return request;
    }

    private static boolean isHttps(String url) {
        // Locale.US keeps the lowercase mapping independent of the device locale.
        boolean isHttps = url != null && url.toLowerCase(Locale.US).startsWith("https");
        return isHttps;
    }

    // The socket factory is created at most once per configuration
    private synchronized SSLSocketFactory getSocketFactory() {
        // A null factory after an attempt means creation failed, and initAttempted stops it being
        // retried on every request.
        if (this.socketFactory == null && !this.initAttempted) {
            this.socketFactory = createSocketFactory();
        }
        return this.socketFactory;
    }

    private synchronized SSLSocketFactory createSocketFactory() {
        SSLSocketFactory sslSocketFactory;
        // Set before the work so that a failing attempt is recorded too.
        this.initAttempted = true;
        try {
            SslConfig config = this.sslConfig;
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustAnchorChecker checker = new TrustAnchorChecker(config.getKeyStoreStream(), config.getKeyStorePassword());
            // No key managers and the default random source are used; only trust decisions are
            // customized through the checker and config.
            sslContext.init(null, new TrustManager[]{new PinningTrustManager(checker, config)}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any exception while loading the keystore or initializing the context yields null,
            // and the caller then leaves the connection's factory unchanged.
            sslSocketFactory = null;
        }
        return sslSocketFactory;
    }
}
