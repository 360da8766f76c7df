/*
 * CapiDigest fixed to CAPI SHA-1, with the MessageDigest algorithm name SHA1CAPI.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

public final class Sha1Capi extends CapiDigest
{
    public Sha1Capi()
    {
        super("SHA1CAPI", HashAlgorithms.CALG_SHA1);
    }
}
