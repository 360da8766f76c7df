/*
 * CapiDigest fixed to CAPI SHA-384, with the MessageDigest algorithm name SHA384CAPI.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

public final class Sha384Capi extends CapiDigest
{
    public Sha384Capi()
    {
        super("SHA384CAPI", HashAlgorithms.CALG_SHA_384);
    }
}
