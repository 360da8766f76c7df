package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultCanonicalizer implements Canonicalizer {

	DefaultCanonicalizer() {
	}
    
	/**
	 * Any transfer encoding not containing "binary", including null, is wrapped in a
	 * CrlfOutputStream; binary output passes through unchanged.
	 */
	public OutputStream canonicalizeOutputStream(OutputStream os, String contentType,
					      String cte) {
		// need full control over the line endings when computing the
		// message digest
		if (cte == null || cte.indexOf("binary") == -1)
		    os = new CrlfOutputStream(os);
		return os;
	}

	public InputStream canonicalizeInputStream(LineInputStream lis, String cte) {
		return new CanonicalizingInputStream(lis, cte);
	}
}
