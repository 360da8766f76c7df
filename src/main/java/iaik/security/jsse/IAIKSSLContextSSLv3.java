package iaik.security.jsse;

/**
 * SSL context for the SSLv3 protocol type.
 */
public class IAIKSSLContextSSLv3 extends IAIKSSLContext {

  /**
   * the SSL protocol type
   */
  protected int version_ = 2;


  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
      // 2 is IAIKSSLContextProtocols.SSLv3.
      return version_;
    }
  
}
