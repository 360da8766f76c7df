package iaik.security.jsse;

/**
 * SSL context for the TLS protocol type.
 */
public class IAIKSSLContextTLS extends IAIKSSLContext {

  /**
   * the SSL protocol type
   */
  protected int version_  = 4;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // 4 is IAIKSSLContextProtocols.TLS.
    return version_;
  }
}
