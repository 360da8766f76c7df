package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read-only JCA key store over a logged-in user (see {@link EntrustKeyStore} for the aliases):
 * the signing and decryption keys, each with its certificate chain up to the CA, the user's
 * verification and encryption certificates, and the CA, sub-CA and root CA certificates. The
 * entries are read from the user at each call, so a user who logged out has none.
 * <p>
 * A store meant for saving its entries in another key store names the key pairs as version 6
 * of the toolkit saved them ("signing", "encryption"). The store the provider creates by name
 * has no user until {@link #engineLoad(InputStream, char[])} logs one in from a profile stream.
 */
public final class EntrustKeyStoreSpi extends KeyStoreSpi {

    private User user;

    private final boolean forSaving;

    /**
     * A key store over no user, as the provider creates it by name; loading a profile stream with
     * its password logs a user in.
     */
    public EntrustKeyStoreSpi() {
        this(null, false);
    }

    public EntrustKeyStoreSpi(User user, boolean forSaving) {
        this.user = user;
        this.forSaving = forSaving;
    }

    /**
     * The entries by alias: a PrivateKey with its chain, or a certificate.
     */
    private Map<String, Object[]> entries() {
        // Insertion order fixes the order of the aliases and decides which alias
        // engineGetCertificateAlias returns first.
        Map<String, Object[]> map = new LinkedHashMap<String, Object[]>();
        // No user, or a logged-out one, gives an empty store rather than an exception.
        if (user == null || !user.isLoggedIn()) {
            return map;
        }
        try {
            X509Certificate[] caChain = user.getCaCertificateChain();
            X509Certificate verification = user.getVerificationCertificate();
            X509Certificate encryption = user.getEncryptionCertificate();
            // A store meant for saving uses the key pair names of toolkit version 6; otherwise the
            // current alias names.
            String signingAlias = forSaving ? EntrustKeyStore.SIGNING_KEY_PAIR_JTK_VERSION_6 : EntrustKeyStore.SIGNING_KEY;
            String decryptionAlias = forSaving ? EntrustKeyStore.ENCRYPTION_KEY_PAIR_JTK_VERSION_6 : EntrustKeyStore.DECRYPTION_KEY;
            // A key entry needs both the certificate and the key; a certificate without its key is
            // still listed below as a certificate entry.
            if (verification != null && user.getSigningKey() != null) {
                map.put(signingAlias, new Object[] { user.getSigningKey(), chain(verification, caChain) });
            }
            if (encryption != null && user.getDecryptionKey() != null) {
                map.put(decryptionAlias, new Object[] { user.getDecryptionKey(), chain(encryption, caChain) });
            }
            if (verification != null) {
                map.put(EntrustKeyStore.VERIFICATION_CERTIFICATE, new Object[] { verification });
            }
            if (encryption != null) {
                map.put(EntrustKeyStore.ENCRYPTION_CERTIFICATE, new Object[] { encryption });
            }
            X509Certificate root = user.getRootCaCertificate();
            // Index 0 is the issuing CA. Later CAs other than the root are named SUBCA, then SUBCA
            // plus the index: [CA, Sub1, Sub2, Root] gives CA, SUBCA, SUBCA2, and the root under
            // its own alias.
            for (int i = 0; i < caChain.length; i++) {
                if (i == 0) {
                    map.put(EntrustKeyStore.CA_CERTIFICATE, new Object[] { caChain[i] });
                } else if (!caChain[i].equals(root)) {
                    map.put(i == 1 ? EntrustKeyStore.SUBCA : EntrustKeyStore.SUBCA + i, new Object[] { caChain[i] });
                }
            }
            if (root != null) {
                map.put(EntrustKeyStore.ROOT_CA_CERTIFICATE, new Object[] { root });
            }
        } catch (UserException e) {
            // logged out meanwhile: no entries
            map.clear();
        }
        return map;
    }

    private static Certificate[] chain(X509Certificate first, X509Certificate[] caChain) {
        List<Certificate> list = new ArrayList<Certificate>();
        list.add(first);
        for (X509Certificate c : caChain) {
            // The user's certificate is added only once, even if it is also in the CA chain.
            if (!c.equals(first)) {
                list.add(c);
            }
        }
        return list.toArray(new Certificate[list.size()]);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Object[] e = entries().get(alias);
        return e != null && e[0] instanceof PrivateKey ? (Key) e[0] : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Object[] e = entries().get(alias);
        // A copy is returned, so callers cannot change the chain held in the entry.
        return e != null && e[0] instanceof PrivateKey ? ((Certificate[]) e[1]).clone() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Object[] e = entries().get(alias);
        if (e == null) {
            return null;
        }
        // For a key entry, the certificate is the first of its chain, the user's own.
        return e[0] instanceof PrivateKey ? ((Certificate[]) e[1])[0] : (Certificate) e[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Certificate c = engineGetCertificate(alias);
        // The certificate's start of validity stands in as the creation date.
        return c instanceof java.security.cert.X509Certificate ? ((java.security.cert.X509Certificate) c).getNotBefore() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The key store of a user is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The key store of a user is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("The key store of a user is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("The key store of a user is read-only");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<String>(entries().keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries().containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Object[] e = entries().get(alias);
        return e != null && e[0] instanceof PrivateKey;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Object[] e = entries().get(alias);
        return e != null && !(e[0] instanceof PrivateKey);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Object[]> e : entries().entrySet()) {
            // The verification certificate is under both the signing alias and its own alias; the
            // signing alias comes first in map order.
            if (cert.equals(engineGetCertificate(e.getKey()))) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("The key store of a user is read-only");
    }

    /**
     * A store over a user needs no loading. A store without a user logs one in from the stream,
     * a profile, with the password.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // A store over a user, or a load with no stream, does nothing.
        if (user != null || stream == null) {
            return;
        }
        if (password == null) {
            throw new IOException("The profile's password is required");
        }
        User u = new User();
        SecureStringBuffer pw = new SecureStringBuffer(password, 0);
        try {
            u.login(new StreamProfileReader(stream), pw);
        } catch (UserException e) {
            throw new IOException("The profile cannot be read: " + e.getMessage(), e);
        } finally {
            // The password copy is wiped whether the login succeeds or not.
            pw.wipe();
        }
        // The user is set only after a successful login, so a failed load leaves the store empty.
        this.user = u;
    }
}
