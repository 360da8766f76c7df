/*
 * Maps CapiIdentity.Format ordinals to switch labels: ENTRUST_V1 to 1, ENTRUST_V2 to 2, any other
 * format to 0.
 */
package com.solrator.toolkit.credentials;

class CapiIdentityFormatIndexMap {

    static final int[] formatIndexes;
    static {
        formatIndexes = new int[CapiIdentity.Format.values().length];
        formatIndexes[CapiIdentity.Format.ENTRUST_V1.ordinal()] = 1;
        formatIndexes[CapiIdentity.Format.ENTRUST_V2.ordinal()] = 2;
    }

}
