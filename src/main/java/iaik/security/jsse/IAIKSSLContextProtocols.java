package iaik.security.jsse;

/**
 * Protocol type codes returned by getSSLVersion; the context subclasses hardcode these numbers, so
 * a change here must be matched there.
 */
public interface IAIKSSLContextProtocols {
	/** Constant that is the SSL type. */
	  public static final int SSL   = 0;
	/** Constant that is the SSLv2  type. */
	  public static final int SSLv2 = 1;
	/** Constant that is the SSLv3  type. */
	  public static final int SSLv3 = 2;
	/** Constant that is the TLSv1  type. */
	  public static final int TLSv1 = 3;
	/** Constant that is the TLS  type. */
	  public static final int TLS   = 4;

	  
}
