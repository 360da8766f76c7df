/*
 * Supplies a JNDI environment whose socket-factory entry sends LDAP connections through the proxy
 * socket factory, SSL or plain as chosen at construction, and removes that entry on request.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;
import java.util.Map;

class SMProxyAuthenticationType extends AuthenticationType {
    private String socketFactoryClass;

    public SMProxyAuthenticationType(boolean ssl) {
        if (ssl) {
            this.socketFactoryClass = "com.solrator.toolkit.smproxy.SMProxySSLSocketFactory";
        } else {
            this.socketFactoryClass = "com.solrator.toolkit.smproxy.SMProxySocketFactory";
        }

    }

    @Override
    String getDefaultName() {
        return null;
    }

    @Override
    Map getEnvironment() {
        Map environment = new Hashtable();
        environment.put("java.naming.ldap.factory.socket", this.socketFactoryClass);
        return environment;
    }

    @Override
    Map removeEnvironment(Map environment) {
        // Changes and returns the caller's own map, not a copy.
        environment.remove("java.naming.ldap.factory.socket");
        return environment;
    }

}
