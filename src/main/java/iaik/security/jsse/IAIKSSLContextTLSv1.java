package iaik.security.jsse;

/**
 * SSL context for the TLSv1 protocol type.
 */
public class IAIKSSLContextTLSv1 extends IAIKSSLContext {

  /**
   * the SSL protocol type
   */
  protected int version_  = 3;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // 3 is IAIKSSLContextProtocols.TLSv1.
    return version_;
  }
}
