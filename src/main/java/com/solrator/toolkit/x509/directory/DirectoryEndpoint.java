/*
 * Holds one directory server's host, port and URL scheme, tied to the JNDIDirectory that owns it,
 * and renders them as a URL.
 */
package com.solrator.toolkit.x509.directory;

class DirectoryEndpoint {
    final JNDIDirectory owner;
    private String host;
    private int port;
    private String scheme;

    DirectoryEndpoint(JNDIDirectory owner) {
        this.owner = owner;
    }

    DirectoryEndpoint(JNDIDirectory owner, String host, int port, String scheme) {
        this.owner = owner;
        this.host = host;
        this.port = port;
        this.scheme = scheme;
    }

    String toUrl() {
        return this.scheme + "://" + this.host + ":" + this.port;
    }

    String getHost() {
        return this.host;
    }

    int getPort() {
        return this.port;
    }

    String getScheme() {
        return this.scheme;
    }
}
