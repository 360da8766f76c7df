package com.solrator.toolkit.util;

import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;

import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

/**
 * Utility for working with various public key operations.
 */
public final class PublicKeyUtil {

    /**
     * Checks if the <tt>PublicKey</tt>s parameter match.
     *
     * @param key1
     *            The first <tt>PublicKey</tt> parameter. May not be <tt>null</tt>.
     * @param key2
     *            The second <tt>PublicKey</tt> parameter. May not be <tt>null</tt>.
     * @return <code>true</code> if the <tt>PublicKey</tt>s match; otherwise <code>false</code>
     */
    public static boolean checkPublicKeyMatch(PublicKey key1, PublicKey key2) {
        // Identical encodings are the fast path. The encodings can differ for equal keys, so the
        // type-specific checks below follow.
        if (Arrays.equals(key1.getEncoded(), key2.getEncoded())) {
            return true;
        }

        // For IAIK RSA keys, rebuild both keys from modulus and exponent
        // and compare the re-encoded forms.
        if (key1 instanceof RSAPublicKey && key2 instanceof RSAPublicKey) {
            RSAPublicKey rsa1 = (RSAPublicKey) key1;
            RSAPublicKey rsa2 = (RSAPublicKey) key2;
            // Rebuilding from modulus and exponent alone gives one encoding for both keys, so keys
            // that are equal but were encoded differently still compare equal.
            RSAPublicKey normalizedKey1 = new RSAPublicKey(rsa1.getModulus(),
                    rsa1.getPublicExponent());
            RSAPublicKey normalizedKey2 = new RSAPublicKey(rsa2.getModulus(),
                    rsa2.getPublicExponent());

            if (Arrays.equals(normalizedKey1.getEncoded(),
                    normalizedKey2.getEncoded())) {
                return true;
            }
        }

        // Check ECPublicKey for a match - if both keys are ECC keys and
        // their key values match and the underlying domain parameters
        // match also return true.
        if (key1 instanceof ECPublicKey && key2 instanceof ECPublicKey) {
            ECPublicKey p1 = (ECPublicKey) key1;
            // The public point alone is not enough; the same point on different curves is a
            // different key, so the domain parameters must match too.
            if (p1.getW().equals(((ECPublicKey) key2).getW())
                    && EcParameterFactory.isSameDomain(p1.getParams(),
                            ((ECPublicKey) key2).getParams())) {
                return true;
            }
        }

        // Keys of mixed or other types match only through identical encodings.
        return false;
    }
}
