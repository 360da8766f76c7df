/*
 * Supplies a JNDI environment that makes the LDAP provider open its sockets through a named
 * socket-factory class, and removes that entry again on request. The class name starts at a
 * built-in default, and the constructor argument replaces it only when it names a loadable
 * SSLSocketFactory subclass.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

class EntrustSSLAuthenticationType extends AuthenticationType {
    private String socketFactoryClass = "com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory";
    static final String SOCKET_FACTORY_PROPERTY = "java.naming.ldap.factory.socket";

    @Override
    Map getEnvironment() {
        Map environment = new Hashtable();
        // The key is the same string as SOCKET_FACTORY_PROPERTY, the standard JNDI LDAP setting
        // naming the socket factory class.
        environment.put("java.naming.ldap.factory.socket", this.socketFactoryClass);
        return environment;
    }

    @Override
    String getDefaultName() {
        return null;
    }

    EntrustSSLAuthenticationType(String socketFactoryClass) {
        // Only an SSLSocketFactory subclass replaces the default factory.
        try {
            // Class.forName also initialises the named class; a name that cannot be loaded is
            // caught and keeps the default factory.
            if (SSLSocketFactory.class.isAssignableFrom(Class.forName(socketFactoryClass))) {
                this.socketFactoryClass = socketFactoryClass;
            }
        } catch (ClassNotFoundException e) {
        }

    }

    @Override
    Map removeEnvironment(Map aEnvironment) {
        aEnvironment.remove("java.naming.ldap.factory.socket");
        return aEnvironment;
    }
}
