/*
 * Rebuilds a certificate chain into an ordered path from the first certificate toward a trust
 * anchor, and rejects chains that reach none. Starting at index 0, it keeps each following
 * certificate only while that certificate issued the one before it, checked by names and a
 * signature verification. It then asks the TrustAnchorChecker for the issuer of the last kept
 * certificate and appends it when one is found.
 */
package app.net.http;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

final class CertChainCleaner {
    public static X509Certificate[] cleanChain(X509Certificate[] chain, TrustAnchorChecker trustAnchorChecker) throws CertificateException {
        List<X509Certificate> cleanedChain = new LinkedList<>();
        // Expects a non-empty chain; an empty array fails on chain[0]. Example: for [leaf,
        // intermediate, unrelated], the intermediate is kept, the unrelated certificate stops the
        // loop with i at 2, and findIssuer is asked about chain[1].
        boolean hasTrustedRoot = trustAnchorChecker.isTrustRoot(chain[0]);
        cleanedChain.add(chain[0]);
        int i = 1;
        // Keep certificates while each one issued the previous one
        while (i < chain.length) {
            boolean isTrustAnchor = trustAnchorChecker.isTrustRoot(chain[i]);
            if (isTrustAnchor) {
                hasTrustedRoot = isTrustAnchor;
            }
            // The argument order tests whether chain[i] issued chain[i - 1].
            boolean isIssuedBy = isIssuedBy(chain[i], chain[i - 1]);
            if (!isIssuedBy) {
                break;
            }
            cleanedChain.add(chain[i]);
            i++;
        }
        // i - 1 is the index of the last certificate kept by the loop, whether the loop ended by a
        // break or by reaching the end of the chain.
        X509Certificate chainAnchor = trustAnchorChecker.findIssuer(chain[i - 1]);
        if (chainAnchor != null) {
            cleanedChain.add(chainAnchor);
            hasTrustedRoot = true;
        }
        if (!hasTrustedRoot) {
            throw new CertificateException("Didn't find a trust anchor in chain cleanup!");
        }
        return cleanedChain.toArray(new X509Certificate[cleanedChain.size()]);
    }

    /**
     * Returns true only when certificate's subject equals other's issuer and other's signature
     * verifies with certificate's public key; any verification failure counts as not issued.
     */
    private static boolean isIssuedBy(X509Certificate certificate, X509Certificate other) {
        boolean principalsMatch = certificate.getSubjectX500Principal().equals(other.getIssuerX500Principal());
        if (!principalsMatch) {
            return principalsMatch;
        }
        try {
            other.verify(certificate.getPublicKey());
            return principalsMatch;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
