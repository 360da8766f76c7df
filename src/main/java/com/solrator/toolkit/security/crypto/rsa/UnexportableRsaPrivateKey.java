package com.solrator.toolkit.security.crypto.rsa;

/**
 * An RSA private key that does not allow access to its obfuscated key material, but does allow the use of that
 * material.
 *
 * <p>These keys are obtained by using the {@link ExportableRsaPrivateKey#toUnexportableInstance()} method.</p>
 *
 * @see ExportableRsaPrivateKey
 * @see com.solrator.toolkit.security.provider.ConfinedPrivateKey
 */
final class UnexportableRsaPrivateKey extends RsaConfinedPrivateKey {

    private static final long serialVersionUID = 0;

    /**
     * Wraps the obfuscated key material and key usage of the given exportable key.
     */
    UnexportableRsaPrivateKey(ExportableRsaPrivateKey exportable) {
        // Takes the exportable key's parts array directly rather than copying it.
        super(exportable.keyParts, exportable.getKeyUsage());

        // Copy the modulus
        modulus = exportable.modulus;
    }

}
