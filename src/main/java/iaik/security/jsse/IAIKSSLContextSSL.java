package iaik.security.jsse;

/**
 * SSL context for the SSL protocol type.
 */
public class IAIKSSLContextSSL extends IAIKSSLContext {

  /**
   * the SSL protocol type
   */
  protected int version_  = 0;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // 0 is IAIKSSLContextProtocols.SSL.
    return version_;
  }
}
