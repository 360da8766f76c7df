package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * The trust manager factory of the toolkit's providers. A key store of the toolkit gives a
 * JSSEX509TrustManager: over the certificate verifier of the store's user, or over the CA
 * certificates the store holds. Any other key store (or none) is handed to the first provider
 * outside the toolkit that offers a trust manager factory of the default algorithm, as
 * JSSEX509KeyManagerFactory does for keys.
 */
public class JSSEX509TrustManagerFactory extends TrustManagerFactorySpi {
    private TrustManager trustManager = null;

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory", "JSSEX509TrustManagerFactory");

    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        // A toolkit key store uses its user's verifier. If the user is not logged in,
        // initialization fails.
        if (ks instanceof EntrustKeyStore) {
            try {
                trustManager = new JSSEX509TrustManager(((EntrustKeyStore) ks).getUser());
            } catch (UserNotLoggedInException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
            return;
        }
        // A store of type "Entrust" that is not an EntrustKeyStore gives only its X.509
        // certificate entries as roots; key entries are skipped. With no usable CA certificate,
        // the constructor throws and this becomes a KeyStoreException.
        if (ks != null && ks.getType().equalsIgnoreCase("Entrust")) {
            List<X509Certificate> roots = new ArrayList<X509Certificate>();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                Certificate cert = ks.getCertificate(alias);
                if (ks.isCertificateEntry(alias) && cert instanceof X509Certificate) {
                    roots.add((X509Certificate) cert);
                }
            }
            try {
                // Null client settings select the default validation settings.
                trustManager = new JSSEX509TrustManager(roots.toArray(new X509Certificate[roots.size()]), null);
            } catch (IllegalArgumentException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
            return;
        }

        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        Provider[] providerList = Security.getProviders();
        // Providers are tried in preference order. The first one that offers the algorithm and
        // yields at least one trust manager wins.
        for (int i = 0; i < providerList.length; i++) {
            String providerName = providerList[i].getName();
            // the toolkit's providers would lead back to this factory
            if (providerName.equalsIgnoreCase("Entrust_JSSE") || providerName.equalsIgnoreCase("Entrust")
                    || providerName.equalsIgnoreCase("IAIK_JSSE")) {
                continue;
            }
            // Skipping providers without the service keeps getInstance from throwing
            // NoSuchAlgorithmException for them.
            if (providerList[i].getService("TrustManagerFactory", algorithm) == null) {
                continue;
            }
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm, providerName);
                factory.init(ks);
                if (factory.getTrustManagers().length > 0) {
                    if (traceLog.isFinerTraceEnabled()) {
                        traceLog.trace("Using the trust managers of " + providerName + " for algorithm " + algorithm,
                                TraceLevel.FINER);
                    }
                    // Only the first trust manager is kept, and engineGetTrustManagers returns
                    // just that one.
                    trustManager = factory.getTrustManagers()[0];
                    return;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new KeyStoreException(e);
            } catch (NoSuchProviderException e) {
                throw new KeyStoreException(e);
            }
        }
        // This is also reached for a null key store when no provider outside the toolkit offers
        // the algorithm.
        throw new KeyStoreException("No provider offers a trust manager factory for " + algorithm);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // ManagerFactoryParameters are never accepted, whatever their type.
        throw new InvalidAlgorithmParameterException("Only a key store initializes this trust manager factory");
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (trustManager == null) {
            // Asking before a successful engineInit throws instead of returning an empty array.
            throw new IllegalStateException("The trust manager factory is not initialized");
        }
        return new TrustManager[] { trustManager };
    }
}
