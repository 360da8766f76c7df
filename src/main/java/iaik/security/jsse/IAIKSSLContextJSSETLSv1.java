package iaik.security.jsse;

/**
 * JSSE SSL context for the TLSv1 protocol type.
 */
public class IAIKSSLContextJSSETLSv1 extends IAIKSSLContextJSSE {

  /**
   * the SSL protocol type
   */
  protected int version_  = 3;

  /* (non-Javadoc)
   * @see iaik.security.jsse.IAIKSSLContextJSSE#getSSLVersion()
   */
    public int getSSLVersion() {
      // 3 is IAIKSSLContextProtocols.TLSv1.
      return version_;
    }
}
