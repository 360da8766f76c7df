// Replacement for outside code that no registry serves, written from this project's callers.
// The com.sun.net.ssl interfaces were the first JSSE API; the JDK dropped them with Java 9.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A trust manager of the old JSSE API: decides whether a peer's certificate chain (end entity
 * first) is trusted.
 */
public interface X509TrustManager {

  /**
   * Unlike the JDK's old interface, this stub lacks getAcceptedIssuers and the TrustManager
   * supertype.
   */
  boolean isClientTrusted(X509Certificate[] chain);

  boolean isServerTrusted(X509Certificate[] chain);
}
