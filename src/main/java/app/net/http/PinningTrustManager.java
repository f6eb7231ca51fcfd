/*
 * Trust manager that refuses every client certificate. For a server it rejects a null or empty
 * chain, then checks the validity dates of each certificate that CertChainCleaner.cleanChain
 * yields for the chain and the checker; the accepted issuers are the checker's anchors.
 */
package app.net.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trusts a server only when its chain leads to one of the pinned anchors and is in date. */
final class PinningTrustManager implements X509TrustManager {
	private final TrustAnchorChecker checker;

	PinningTrustManager(TrustAnchorChecker checker, SslConfig config) {
		this.checker = checker;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not supported");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("Empty server certificate chain");
		}
		for (X509Certificate c : CertChainCleaner.cleanChain(chain, checker)) {
			// Throws for any certificate that is expired or not yet valid at the current time.
			c.checkValidity();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return checker.getAnchors();
	}
}
