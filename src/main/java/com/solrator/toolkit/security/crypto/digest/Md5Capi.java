/*
 * CapiDigest fixed to CAPI MD5, with the MessageDigest algorithm name MD5CAPI.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.capi.HashAlgorithms;

public final class Md5Capi extends CapiDigest
{
    public Md5Capi()
    {
        super("MD5CAPI", HashAlgorithms.CALG_MD5);
    }
}
