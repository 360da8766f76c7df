/*
 * Connection modes for a directory: no proxy, plain proxy or SSL proxy.
 */
package com.solrator.toolkit.x509.directory;

enum ProxyMode {
    NONE, PROXY, SSLPROXY;
}
