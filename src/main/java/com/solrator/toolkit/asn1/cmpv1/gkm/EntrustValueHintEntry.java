package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Type;

/**
 * Class used to store the value for an HintEntry.
 */
public abstract class EntrustValueHintEntry implements ASN1Type {
    /**
     * The package-private constructor means only classes in this package can extend it.
     */
    EntrustValueHintEntry() {}
}
