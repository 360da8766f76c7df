package com.solrator.toolkit.x509;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;

/**
 * UnboundID's in-memory LDAP server on 127.0.0.1 with the suffix o=Example,c=US and no schema
 * checking, for entries that hold certificates and CRLs.
 */
public final class TestDirectory {

  public final InMemoryDirectoryServer server;

  public TestDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Example,c=US");
    // Without a schema, person entries may carry certificate and CRL attributes.
    config.setSchema(null);
    // Port 0 picks a free port; port() reports the one chosen.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(config);
    // The suffix entry has to exist before entries below it can be added.
    server.add(new Entry("o=Example,c=US", new Attribute("objectClass", "top", "organization"),
        new Attribute("o", "Example")));
    server.startListening();
  }

  public int port() {
    return server.getListenPort();
  }

  /** Adds an entry with one binary attribute, such as "userCertificate;binary". */
  public void add(String dn, String attribute, byte[] value) throws Exception {
    server.add(new Entry(dn, new Attribute("objectClass", "top", "person"), new Attribute(attribute, value)));
  }

  public void stop() {
    // true also closes connections still open.
    server.shutDown(true);
  }
}
