/*
 * Loads every X.509 certificate of a key store as a pinned anchor, then answers whether a
 * certificate is one of them and which anchor signed a given certificate.
 */
package app.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** The pinned trust anchors: the certificates of a key store. */
final class TrustAnchorChecker {
	private final List<X509Certificate> anchors = new ArrayList<>();

	TrustAnchorChecker(InputStream keyStoreStream, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			store.load(keyStoreStream, password == null ? null : password.toCharArray());
		} finally {
			// The stream is closed even when loading fails, so the caller must not reuse it.
			keyStoreStream.close();
		}
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
			Certificate c = store.getCertificate(aliases.nextElement());
			// Entries without an X.509 certificate, such as secret keys, are skipped.
			if (c instanceof X509Certificate) {
				anchors.add((X509Certificate) c);
			}
		}
	}

	boolean isTrustRoot(X509Certificate certificate) {
		return anchors.contains(certificate);
	}

	/** The anchor that signed this certificate, or null. */
	X509Certificate findIssuer(X509Certificate certificate) {
		// An anchor counts only if its subject matches the issuer name and its public key verifies
		// the signature; a failed verification moves on to the next candidate, and no match gives
		// null.
		for (X509Certificate anchor : anchors) {
			if (anchor.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
				try {
					certificate.verify(anchor.getPublicKey());
					return anchor;
				} catch (GeneralSecurityException e) {
				}
			}
		}
		return null;
	}

	X509Certificate[] getAnchors() {
		// A fresh array on each call, so callers cannot change the anchor list.
		return anchors.toArray(new X509Certificate[0]);
	}
}
