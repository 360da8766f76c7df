package com.solrator.toolkit.security.crypto.dsa;

/**
 * Represents a confined DSA private key from which the key components are not obtainable.
 */
final class UnexportableConfinedDsaPrivateKey extends DsaConfinedPrivateKey
{
    //
    // class constants
    //
    private static final long serialVersionUID = 0L;


    /**
     * Constructs a confined DSA private key from the specified exportable key.
     *
     * @param exportableKey The exportable key.
     */
    UnexportableConfinedDsaPrivateKey(ExportableConfinedDsaPrivateKey exportableKey)
    {
        // Shares the same keyParts array, so destroyCriticalData on either key wipes both.
        super(exportableKey.keyParts, exportableKey.getKeyUsage());
        // Parameters are copied rather than re-derived, so no combining step is needed here.
        this.params = exportableKey.params;
    }
}
