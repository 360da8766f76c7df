// Replacement for outside code that no registry serves, written from this project's callers.
// The com.sun.net.ssl interfaces were the first JSSE API; the JDK dropped them with Java 9.
package com.sun.net.ssl;

/**
 * Marker of the key managers of the old JSSE API.
 */
public interface KeyManager {
}
