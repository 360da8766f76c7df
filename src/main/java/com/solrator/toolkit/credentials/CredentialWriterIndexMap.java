/*
 * Switch labels read by InternalCapiCmpCredentialReader: CAPI_WRITER maps to 1 and every other
 * writer type to 0, which its createOrRecoverCredential rejects; actions CREATE, RECOVER and
 * AUTO_DETECT map to 1, 2 and 3.
 */
package com.solrator.toolkit.credentials;

class CredentialWriterIndexMap {

    static final int[] writerKindIndexes;
    static final int[] actionIndexes;
    static {
        writerKindIndexes = new int[CredentialWriterType.values().length];
        writerKindIndexes[CredentialWriterType.CAPI_WRITER.ordinal()] = 1;
        actionIndexes = new int[CredentialAction.values().length];
        actionIndexes[CredentialAction.CREATE.ordinal()] = 1;
        actionIndexes[CredentialAction.RECOVER.ordinal()] = 2;
        actionIndexes[CredentialAction.AUTO_DETECT.ordinal()] = 3;
    }
}
