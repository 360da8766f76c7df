package iaik.security.jsse;

/**
 * JSSE SSL context for the SSL protocol type.
 */
public class IAIKSSLContextJSSESSL extends IAIKSSLContextJSSE {

  /**
   * the SSL protocol type
   */
  protected int version_  = 0;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContextJSSE#getSSLVersion()
   */
    public int getSSLVersion() {
      // 0 is IAIKSSLContextProtocols.SSL.
      return version_;
    }
}
