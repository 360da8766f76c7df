package iaik.security.jsse;

/**
 * JSSE SSL context for the SSLv3 protocol type.
 */
public class IAIKSSLContextJSSESSLv3 extends IAIKSSLContextJSSE {

  /**
   * the SSL protocol type
   */
  protected int version_ = 2;


  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContextJSSE#getSSLVersion()
   */
  public int getSSLVersion() {
      // 2 is IAIKSSLContextProtocols.SSLv3.
      return version_;
    }
  
}
