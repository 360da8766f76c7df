/*
 * CapiDigest fixed to CAPI SHA-256, with the MessageDigest algorithm name SHA256CAPI.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

public final class Sha256Capi extends CapiDigest
{
    public Sha256Capi()
    {
        super("SHA256CAPI", HashAlgorithms.CALG_SHA_256);
    }
}
