package iaik.security.jsse;

/**
 * JSSE SSL context for the SSLv2 protocol type.
 */
public class IAIKSSLContextJSSESSLv2 extends IAIKSSLContextJSSE {

  /**
   * the SSL protocol type
   */
  protected int version_  = 1;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContextJSSE#getSSLVersion()
   */
    public int getSSLVersion() {
      // 1 is IAIKSSLContextProtocols.SSLv2.
      return version_;
    }
}
