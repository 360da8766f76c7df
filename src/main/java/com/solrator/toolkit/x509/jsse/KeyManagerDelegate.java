package com.solrator.toolkit.x509.jsse;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLEngine;

/**
 * The credentials behind the toolkit's key managers: certificate chains (end entity first) with
 * their private keys, each under an alias. A chain is offered for a key type when the key of its
 * end-entity certificate has that algorithm ("RSA", "EC", "DSA", ...; a type "EC_RSA" also asks
 * that the certificate be signed with RSA), and, when issuers are given, when one of its
 * certificates was issued by one of them. Client and server credentials are the same.
 */
class KeyManagerDelegate {

    /** Alias to {chain, key}, in the order the credentials were added. */
    private final Map<String, Object[]> credentials = new LinkedHashMap<String, Object[]>();

    /**
     * One credential, under the subject name of the end-entity certificate.
     *
     * @exception CertificateException if a certificate of the chain is not an X.509 certificate
     */
    KeyManagerDelegate(Certificate[] certificateChain, PrivateKey privateKey) throws CertificateException {
        // A chain and a key are both required; an empty chain has no end entity to name the
        // credential after.
        if (certificateChain == null || certificateChain.length == 0 || privateKey == null) {
            throw new IllegalArgumentException("A certificate chain and a private key are required");
        }
        X509Certificate[] chain = toX509(certificateChain);
        if (chain == null) {
            throw new CertificateException("The certificate chain holds a certificate that is not an X.509 certificate");
        }
        // The single alias is the subject name in RFC 2253 form, as X500Principal.getName()
        // returns it.
        credentials.put(chain[0].getSubjectX500Principal().getName(), new Object[] { chain, privateKey });
    }

    /**
     * The key entries of the key store that can be read without a password (a key store of the
     * toolkit's user gives its keys so).
     */
    KeyManagerDelegate(KeyStore keyStore) {
        try {
            // A null password reads only the entries that need none. A KeyStoreException from the
            // store as a whole becomes an IllegalArgumentException.
            load(keyStore, null);
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException("The key store cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * The key entries of the key store, under their aliases; entries whose key the password does
     * not recover, or whose chain is not X.509, are left out.
     */
    KeyManagerDelegate(KeyStore keyStore, char[] password) throws KeyStoreException {
        load(keyStore, password);
    }

    private void load(KeyStore keyStore, char[] password) throws KeyStoreException {
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            // Trusted-certificate entries have no key and are skipped.
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            Key key;
            try {
                key = keyStore.getKey(alias, password);
            } catch (Exception ex) {
                continue;
            }
            X509Certificate[] chain = toX509(keyStore.getCertificateChain(alias));
            // Secret keys, missing chains and non-X.509 chains are left out. Aliases keep the
            // order in which the key store lists them.
            if (key instanceof PrivateKey && chain != null && chain.length > 0) {
                credentials.put(alias, new Object[] { chain, key });
            }
        }
    }

    /** The chain as X.509 certificates, or null if it holds another kind. */
    private static X509Certificate[] toX509(Certificate[] chain) {
        if (chain == null) {
            return null;
        }
        X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            if (!(chain[i] instanceof X509Certificate)) {
                // A single non-X.509 certificate rejects the whole chain.
                return null;
            }
            result[i] = (X509Certificate) chain[i];
        }
        return result;
    }

    /**
     * Whether the credential fits the key type and the issuers.
     */
    private static boolean matches(X509Certificate[] chain, String keyType, Principal[] issuers) {
        // A null key type matches no credential.
        if (keyType == null) {
            return false;
        }
        String keyAlgorithm = keyType;
        String signatureAlgorithm = null;
        // "EC_RSA" splits into key algorithm "EC" and signature "RSA". A leading "_" (sep 0) is
        // not split, so that type matches no key.
        int sep = keyType.indexOf('_');
        if (sep > 0) {
            keyAlgorithm = keyType.substring(0, sep);
            signatureAlgorithm = keyType.substring(sep + 1);
        }
        String algorithm = chain[0].getPublicKey().getAlgorithm();
        // A key that reports "ECDSA" counts as "EC", so type "EC" matches it.
        if ("ECDSA".equalsIgnoreCase(algorithm)) {
            algorithm = "EC";
        }
        if (!keyAlgorithm.equalsIgnoreCase(algorithm)) {
            return false;
        }
        if (signatureAlgorithm != null) {
            // The test is a substring match on the signature algorithm name. "RSA" matches
            // "SHA256withRSA", and "EC" is looked for as "ECDSA", as in "SHA256withECDSA".
            String wanted = "EC".equalsIgnoreCase(signatureAlgorithm) ? "ECDSA" : signatureAlgorithm.toUpperCase();
            if (!chain[0].getSigAlgName().toUpperCase().contains(wanted)) {
                return false;
            }
        }
        if (issuers == null || issuers.length == 0) {
            return true;
        }
        List<Principal> accepted = Arrays.asList(issuers);
        // The issuer of any certificate in the chain counts, not only the top one.
        for (int i = 0; i < chain.length; i++) {
            if (accepted.contains(chain[i].getIssuerX500Principal())) {
                return true;
            }
        }
        return false;
    }

    /** The aliases of the credentials that fit, or null if none does. */
    private String[] aliases(String keyType, Principal[] issuers) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Object[]> e : credentials.entrySet()) {
            if (matches((X509Certificate[]) e.getValue()[0], keyType, issuers)) {
                result.add(e.getKey());
            }
        }
        // Null, not an empty array, when nothing fits, as X509KeyManager callers expect.
        return result.isEmpty() ? null : result.toArray(new String[result.size()]);
    }

    /** The first alias that fits one of the key types, tried in their order, or null. */
    private String choose(String[] keyTypes, Principal[] issuers) {
        if (keyTypes == null) {
            return null;
        }
        for (int i = 0; i < keyTypes.length; i++) {
            String[] found = aliases(keyTypes[i], issuers);
            if (found != null) {
                // The key type order takes precedence; within a type, the credential added first
                // wins.
                return found[0];
            }
        }
        return null;
    }

    String[] getClientAliases(String keyType, Principal[] issuers) {
        return aliases(keyType, issuers);
    }

    String[] getServerAliases(String keyType, Principal[] issuers) {
        return aliases(keyType, issuers);
    }

    String chooseClientAlias(String keyType, Principal[] issuers) {
        return choose(new String[] { keyType }, issuers);
    }

    String chooseServerAlias(String keyType, Principal[] issuers) {
        return choose(new String[] { keyType }, issuers);
    }

    /**
     * The socket and engine play no part; only the key types and issuers decide.
     */
    String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return choose(keyType, issuers);
    }

    String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return choose(new String[] { keyType }, issuers);
    }

    String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return choose(keyType, issuers);
    }

    String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return choose(new String[] { keyType }, issuers);
    }

    X509Certificate[] getCertificateChain(String alias) {
        Object[] credential = credentials.get(alias);
        // The array is cloned so callers cannot reorder the stored chain. The certificate objects
        // themselves are shared.
        return credential == null ? null : ((X509Certificate[]) credential[0]).clone();
    }

    PrivateKey getPrivateKey(String alias) {
        Object[] credential = credentials.get(alias);
        return credential == null ? null : (PrivateKey) credential[1];
    }
}
