package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

/**
 * An RSA private key that allows access to its key material by wrapping the obfuscated representation.
 *
 * @see UnexportableRsaPrivateKey
 * @see ConfinedPrivateKey
 * @see ConfinedPrivateKey.Exportable
 */
final class ExportableRsaPrivateKey extends RsaConfinedPrivateKey implements ConfinedPrivateKey.Exportable {

    private static final long serialVersionUID = 0;

    /**
     * Creates an instance that controls access to an obfuscated representation of the given RSA private key.
     */
    ExportableRsaPrivateKey(byte[][] obfuscatedKey, KeyUsage keyUsage) throws InvalidKeyException {
        // The superclass keeps the key parts; the modulus is recovered once here so it can be read
        // later without decoding the key again.
        super(obfuscatedKey, keyUsage);

        // Recover the modulus from the key material
        byte[] keyMaterial = recoverKeyBytes(obfuscatedKey);
        try {
            modulus = new RSAPrivateKey(keyMaterial).getModulus();
        } finally {
            // The decoded key bytes are wiped even when parsing fails.
            SecureUtils.wipe(keyMaterial);
            keyMaterial = null;
        }
    }

    /**
     * Get access to the key's obfuscated representation.
     */
    @Override
    public byte[][] getObfuscated() {
        return keyParts;
    }

    /**
     * Get a new instance of an unexportable representation of this private key.
     *
     * @return An unexportable representation of the underlying private key
     */
    @Override
    public ConfinedPrivateKey toUnexportableInstance() {
        // The new instance shares this key's parts and modulus.
        return new UnexportableRsaPrivateKey(this);
    }

}
