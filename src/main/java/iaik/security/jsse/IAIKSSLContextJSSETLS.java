package iaik.security.jsse;

/**
 * JSSE SSL context for the TLS protocol type.
 */
public class IAIKSSLContextJSSETLS extends IAIKSSLContextJSSE {

  /**
   * the SSL protocol type
   */
  protected int version_  = 4;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContextJSSE#getSSLVersion()
   */
    public int getSSLVersion() {
      // 4 is IAIKSSLContextProtocols.TLS.
      return version_;
    }
}
