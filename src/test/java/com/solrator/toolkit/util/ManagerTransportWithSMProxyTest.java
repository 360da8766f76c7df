package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreatorOrRecoverer;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.security.provider.TestProviders;
import com.solrator.toolkit.smproxy.ProxyOrder;

import hosts.CertificateAuthority;
import hosts.SMProxy;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The CA reached through the SM proxy stand-in: with the CA's own address not answering, the
 * transport turns to the proxy, which forwards each PKIX-CMP message to the CA stand-in.
 */
public class ManagerTransportWithSMProxyTest {

  @Test
  public void createsAUserThroughTheProxyWhenTheCaIsNotReachedDirectly() throws Exception {
    TestProviders.entrust();
    CertificateAuthority ca = CertificateAuthority.withNewKey("CN=Test CA,O=Test");
    ca.addUser("31415926", "ABCD-2345", "CN=Carol,O=Test");
    SMProxy proxy = new SMProxy();
    proxy.route("cmp", "127.0.0.1", ca.start(0));
    proxy.start(0);
    try {
      int closed;
      try (ServerSocket s = new ServerSocket(0)) {
        closed = s.getLocalPort();
      }
      File dir = Files.createTempDirectory("smproxy").toFile();
      File ini = new File(dir, "entrust.ini");
      try (FileWriter w = new FileWriter(ini)) {
        w.write("[Entrust Settings]\nAuthority=127.0.0.1+" + closed + "\nSMProxyURL=" + proxy.getURL() + "\n");
      }
      ManagerTransportWithSMProxy transport = new ManagerTransportWithSMProxy(ini.getPath(), ProxyOrder.PROXYLAST);
      assertTrue(transport.isAvailable());
      assertTrue(transport.getActiveTransport() instanceof SMProxyManagerTransport);

      User carol = new User();
      carol.setConnections(null, transport);
      carol.setCredentialWriter(new FilenameProfileWriter(new File(dir, "carol.epf").getPath()));
      carol.login(new CredentialCreatorOrRecoverer(new SecureStringBuffer("31415926"),
          new AuthorizationCode(new SecureStringBuffer("abcd2345"))), new SecureStringBuffer("Carol-secret1"));
      assertEquals(ca.getVerificationCertificate("31415926"), carol.getVerificationCertificate());
      carol.logout();
    } finally {
      proxy.stop();
      ca.stop();
    }
  }
}
