package iaik.security.jsse;

/**
 * SSL context for the SSLv2 protocol type.
 */
public class IAIKSSLContextSSLv2 extends IAIKSSLContext {

  /**
   * the SSL protocol type
   */
  protected int version_  = 1;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // 1 is IAIKSSLContextProtocols.SSLv2.
    return version_;
  }
}
