/*
 * CapiDigest fixed to CAPI SHA-512, with the MessageDigest algorithm name SHA512CAPI.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

public final class Sha512Capi extends CapiDigest
{
    public Sha512Capi()
    {
        super("SHA512CAPI", HashAlgorithms.CALG_SHA_512);
    }
}
