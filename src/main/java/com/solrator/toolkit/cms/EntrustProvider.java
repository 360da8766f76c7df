package com.solrator.toolkit.cms;

import iaik.cms.IaikProvider;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * CMS provider that prefers the "Entrust" JCA provider for Signature objects.
 */
public class EntrustProvider extends IaikProvider {

    private static final String PROVIDER_NAME = "Entrust";

    /**
     * The overridden getSignature method. Returns an initialized
     * Signature. This Signature will use the implementation
     * provided by this provider if possible. Otherwise fallback
     * to another provider which implements this algorithm.
     * 
     * @throws Exception - if something goes wrong.
     */
    @Override
    protected Signature getSignature(String digestOID,
                                     int integrityMode,
	                                 Key key)
        throws Exception
    {

        Signature s;

        // Attempt to use the one from this provider

        try {
            s = Signature.getInstance(digestOID, PROVIDER_NAME);
        }
        catch (Exception e) {
            // Falls back to any installed provider when the named provider is missing or lacks the
            // algorithm.
            s = Signature.getInstance(digestOID);
        }

        try {
            // Mode 1: signing
            if (integrityMode == 1)
                s.initSign((PrivateKey)key);
        }
        catch (Exception e) {
            throw e;
        }

        try {
	        // Mode 2: verification
	        if (integrityMode == 2)
	            s.initVerify((PublicKey)key);
        }
        catch (Exception e) {
            throw e;
        }

        return s;
  }
}
