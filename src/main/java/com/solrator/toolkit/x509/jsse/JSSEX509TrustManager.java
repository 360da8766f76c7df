package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.utils.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that decides with a CertVerifier: a peer's chain is trusted when the verifier
 * validates its end-entity certificate (a path to one of its trusted roots, signatures, validity,
 * extensions and revocation). The other certificates the peer sends are made known as possible
 * issuers for the path. The issuers accepted from clients are the verifier's roots of trust.
 */
public class JSSEX509TrustManager implements X509TrustManager {

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.x509.jsse.JSSEX509TrustManager", "JSSEX509TrustManager");

    private final CertVerifier certVerifier;

    /**
     * Trusts the chains that lead to one of the given certificates (the first CA certificate among
     * them is the root of trust), without a directory.
     *
     * @param trustRoots the trusted certificates
     * @param clientSettings the settings of the validation, or null for the default ones
     * @exception IllegalArgumentException if no usable root of trust is given
     */
    public JSSEX509TrustManager(X509Certificate[] trustRoots, ClientSettings clientSettings) {
        try {
            // The null directory means issuers come only from the given certificates and the
            // shared certificate graph.
            certVerifier = new CertVerifier(Util.convertCertificateChain(trustRoots), null, clientSettings);
        } catch (CertificateException e) {
            throw new IllegalArgumentException("The trust roots cannot be read: " + e.getMessage(), e);
        } catch (CertificationException e) {
            // A verifier that finds no usable root reports it this way; it surfaces as the
            // documented IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Trusts what the certificate verifier of the logged-in user validates.
     *
     * @exception UserNotLoggedInException if the user is not logged in
     */
    public JSSEX509TrustManager(User user) throws UserNotLoggedInException {
        // The user's verifier throws UserNotLoggedInException when the user is not logged in.
        this(user.getCertVerifier());
    }

    /**
     * Trusts what the certificate verifier validates.
     */
    public JSSEX509TrustManager(CertVerifier certVerifier) {
        if (certVerifier == null) {
            throw new IllegalArgumentException("A certificate verifier is required (cannot be null)");
        }
        this.certVerifier = certVerifier;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // authType is not used; client and server chains are checked the same way.
        validate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return certVerifier.getRootsOfTrust();
    }

    private void validate(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("The peer sent no certificate");
        }
        iaik.x509.X509Certificate[] certificates = Util.convertCertificateChain(chain);
        // This starts at 1. The certificates after the end entity only become candidate issuers in
        // the shared graph, which does not make them trusted. They stay in the graph even when
        // validation fails below.
        for (int i = 1; i < certificates.length; i++) {
            CertificateGraph.Graph().addCertificate(certificates[i]);
        }
        try {
            // Only the end-entity certificate is validated; the verifier builds its own path to a
            // root of trust.
            certVerifier.validate(certificates[0]);
        } catch (CertificationException e) {
            if (traceLog.isBasicTraceEnabled()) {
                traceLog.trace("The certificate '" + certificates[0].getSubjectDN() + "' is not trusted: "
                        + e.getMessage(), TraceLevel.BASIC);
            }
            // The X509TrustManager methods may only throw CertificateException, so the verifier's
            // exception is wrapped and kept as the cause.
            throw new CertificateException(e.getMessage(), e);
        }
    }
}
