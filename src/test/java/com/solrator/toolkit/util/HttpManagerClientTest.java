package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreatorOrRecoverer;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.security.provider.TestProviders;

import hosts.CertificateAuthority;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/**
 * Creating a digital identity through the HTTP tunnel: HttpManagerClient posts to the
 * HttpManagerServletEngine in Jetty, which relays to the CA stand-in.
 */
public class HttpManagerClientTest {

    @Test
    public void createsThroughTheTunnel() throws Exception {
        TestProviders.entrust();
        CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
        ca.addUser("27182818", "WXYZ-2345", "CN=Bob,O=Test");
        int port = ca.start(0);
        try {
            assertTrue("the CA answers the empty general message", new ManagerTransport("127.0.0.1", port).isAvailable());
            ManagerTransport tunnel = ManagerTransport.getInstance(ca.startTunnel(0), 0, null);
            assertTrue(tunnel instanceof HttpManagerClient);
            String epf = new File(Files.createTempDirectory("tunnel").toFile(), "bob.epf").getPath();
            User bob = new User();
            bob.setConnections(null, tunnel);
            bob.setCredentialWriter(new FilenameProfileWriter(epf));
            bob.login(new CredentialCreatorOrRecoverer(new SecureStringBuffer("27182818"),
                    new AuthorizationCode(new SecureStringBuffer("wxyz2345"))), new SecureStringBuffer("Bob-secret1"));
            assertEquals(bob.getVerificationCertificate(), ca.getVerificationCertificate("27182818"));
            bob.logout();
            User again = new User();
            again.login(new FilenameProfileReader(epf), new SecureStringBuffer("Bob-secret1"));
            assertEquals("CN=Bob,O=Test", again.getUserDN().getName());
            again.logout();
        } finally {
            ca.stop();
        }
        assertFalse(new ManagerTransport("127.0.0.1", port).isAvailable());
    }

    /** The servlet's session and client id cookies both go back in the one Cookie header. */
    @Test
    public void theJsseClientReachesTheCaThroughTheTunnel() throws Exception {
        TestProviders.entrust();
        CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
        ca.start(0);
        try {
            assertTrue(new HttpsManagerClientJSSE(ca.startTunnel(0)).isAvailable());
        } finally {
            ca.stop();
        }
    }

    /** A client's own socket factory and verifier leave the JVM-wide HTTPS defaults as they were. */
    @Test
    public void theJsseClientKeepsItsTlsSettingsOffTheJvmDefaults() throws Exception {
        TestProviders.entrust();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hostnames = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
        ca.start(0);
        try {
            assertTrue(new HttpsManagerClientJSSE(ca.startTunnel(0), tls.getSocketFactory(), (host, session) -> false,
                    null).isAvailable());
            assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(hostnames, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnames);
            ca.stop();
        }
    }
}
