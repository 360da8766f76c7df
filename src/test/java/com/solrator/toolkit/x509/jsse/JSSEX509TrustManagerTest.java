package com.solrator.toolkit.x509.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.credentials.KeytoolIdentity;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.TestPki;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS on loopback through the JDK's JSSE with the toolkit's providers first (as after a login):
 * the toolkit's key manager over a user's keys and its trust manager over a CertVerifier.
 */
public class JSSEX509TrustManagerTest {

    private static User user;

    @BeforeClass
    public static void login() throws Exception {
        // Puts the toolkit's providers first, as a login would, before the identity is made and
        // read.
        TestProviders.entrust();
        KeytoolIdentity id = KeytoolIdentity.make();
        user = new User();
        try (FileInputStream in = new FileInputStream(id.p12)) {
            user.login(new PKCS12Reader(in), new SecureStringBuffer(KeytoolIdentity.PASSWORD));
        }
    }

    @AfterClass
    public static void logout() throws Exception {
        user.logout();
    }

    /**
     * Runs a server that needs a client certificate and answers one line; the client sends
     * "ping". Returns the answer, the client's subject the server saw and the server's subject.
     */
    private static String[] exchange(TrustManager clientTrust) throws Exception {
        // Both sides hold the same user's keys, so each side sees the other's subject as that
        // user's name.
        SSLContext server = JSSEUtils.getSSLContext();
        server.init(new KeyManager[] { new JSSEX509KeyManager(user) },
                new TrustManager[] { new JSSEX509TrustManager(user) }, null);
        SSLContext client = JSSEUtils.getSSLContext();
        client.init(new KeyManager[] { new JSSEX509KeyManager(user) }, new TrustManager[] { clientTrust }, null);
        // One thread runs the accepting side while this thread plays the client.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Without a client certificate the handshake fails, so the client's key manager is
            // always exercised.
            listener.setNeedClientAuth(true);
            Future<String> served = pool.submit(() -> {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line = in.readLine();
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println("pong to " + line);
                    // The peer principal on the server side is the subject of the certificate the
                    // client sent.
                    return s.getSession().getPeerPrincipal().getName();
                }
            });
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                // A server that never answers fails the test after 20 seconds instead of hanging
                // it.
                s.setSoTimeout(20000);
                s.startHandshake();
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println("ping");
                String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                // get waits for the server thread; an exception there comes back wrapped in an
                // ExecutionException.
                return new String[] { answer, served.get(), s.getSession().getPeerPrincipal().getName() };
            }
        } finally {
            // The listener has already been closed by try-with-resources, which ends a pending
            // accept; shutdownNow then releases the thread.
            pool.shutdownNow();
        }
    }

    @Test
    public void handshakeWithUserKeysAndCertVerifierMovesData() throws Exception {
        // Trusts only the user's CA, with no directory and no further configuration.
        CertVerifier verifier = new CertVerifier(user.getCaCertificate(), null, null);
        String[] result = exchange(new JSSEX509TrustManager(verifier));
        assertEquals("pong to ping", result[0]);
        assertEquals("CN=Alice,O=Test", result[1]);
        assertEquals("CN=Alice,O=Test", result[2]);
    }

    /**
     * The providers' manager factories: a key store of the toolkit gives the user's key, for its
     * key type and issuer only, and a trust manager over the user's verifier; another key store
     * goes to the JDK's trust manager.
     */
    @Test
    public void managerFactoriesServeToolkitKeyStoreThemselves() throws Exception {
        Provider toolkit = new Entrust();
        EntrustKeyStore store = new EntrustKeyStore(user, false);
        // The store is loaded with no stream and no password before the factories read it.
        store.load(null, null);
        X509Certificate[] chain = { user.getVerificationCertificate(), user.getCaCertificate() };

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", toolkit);
        kmf.init(store, null);
        X509KeyManager keys = (X509KeyManager) kmf.getKeyManagers()[0];
        // The issuer list holds the user's CA, so the alias of the user's own key is chosen.
        String alias = keys.chooseServerAlias("RSA", new Principal[] { chain[1].getSubjectX500Principal() }, null);
        assertEquals(chain[0], keys.getCertificateChain(alias)[0]);
        assertEquals(user.getSigningKey(), keys.getPrivateKey(alias));
        // The user's key is RSA, so an EC request finds no alias.
        assertNull(keys.getServerAliases("EC", null));
        // An issuer that did not sign the user's certificate gives no alias.
        assertNull(keys.chooseServerAlias("RSA", new Principal[] { new X500Principal("CN=Other CA") }, null));

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", toolkit);
        tmf.init(store);
        X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
        assertTrue(trust instanceof JSSEX509TrustManager);
        trust.checkServerTrusted(chain, "RSA");

        KeyStore other = KeyStore.getInstance("PKCS12");
        other.load(null, null);
        other.setCertificateEntry("ca", TestPki.root("CN=Other CA").cert);
        // Initialising the same factory again with a store not of the toolkit replaces its trust
        // managers.
        tmf.init(other);
        trust = (X509TrustManager) tmf.getTrustManagers()[0];
        assertFalse(trust instanceof JSSEX509TrustManager);
        try {
            trust.checkServerTrusted(chain, "RSA");
            fail("the JDK's trust manager trusted a CA its key store does not hold");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void serverFromUntrustedCaIsRefused() throws Exception {
        // A root the server's chain does not lead to.
        TestPki other = TestPki.root("CN=Other CA,O=Test");
        try {
            exchange(new JSSEX509TrustManager(new CertVerifier(other.cert, null, null)));
            fail("a server certificate from an untrusted CA was accepted");
        } catch (SSLException e) {
            Throwable cause = e;
            // The CertificateException may be wrapped at any depth under the SSLException, so the
            // whole chain of causes is walked.
            while (cause != null && !(cause instanceof CertificateException)) {
                cause = cause.getCause();
            }
            assertTrue("refused by the trust manager: " + e, cause != null);
        }
    }
}
