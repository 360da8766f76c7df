/*
 * Maps URL protocol names to stream handlers. Keys are lowercased both when stored and when looked
 * up, so matching ignores case. https is registered at construction, addHandler adds or replaces
 * entries, and an unknown protocol yields null.
 */
package iaik.protocol.https;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory {
  
  private Hashtable handlers = new Hashtable();
  
  
  public HttpsURLStreamHandlerFactory() {
    this.handlers.put("https", new Handler());
  }
  
  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    return (URLStreamHandler)this.handlers.get(protocol.toLowerCase());
  }
  
  public void addHandler(String protocol, URLStreamHandler urlStreamHandler) {
    this.handlers.put(protocol.toLowerCase(), urlStreamHandler);
  }
  
}
