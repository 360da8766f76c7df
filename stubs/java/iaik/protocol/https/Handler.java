// Replacement for outside code that no registry serves, written from this project's callers.
// The HTTPS protocol itself is the JDK's (java.net and JSSE).
package iaik.protocol.https;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The stream handler of https URLs: opens the JDK's HttpsURLConnection, whose sockets come from
 * HttpsURLConnection's default SSL socket factory. It stays usable after a stream handler
 * factory that returns it has been installed.
 */
public class Handler extends URLStreamHandler {

  /** An https URL with the JDK's handler, taken before any handler factory is installed. */
  private static final URL JDK_HTTPS;

  static {
    try {
      JDK_HTTPS = new URL("https://localhost/");
    } catch (MalformedURLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** The URL with the JDK's https handler (a URL in the context of another keeps its handler). */
  private static URL jdk(URL url) throws MalformedURLException {
    return new URL(JDK_HTTPS, url.toExternalForm());
  }

  protected URLConnection openConnection(URL url) throws IOException {
    return jdk(url).openConnection();
  }

  protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
    return jdk(url).openConnection(proxy);
  }
}
