// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

/**
 * The alert of the SSL alert protocol that an SSLException was raised with.
 */
public class ErrorDetail {
}
