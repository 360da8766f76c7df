/*
 * Built once at class load, these tables turn enum ordinals into switch labels: actions CREATE,
 * RECOVER and AUTO_DETECT become 1, 2 and 3, and TOKEN_WRITER is the only writer type given 1.
 */
package com.solrator.toolkit.credentials;

// constants to facilitate switches on action
class CredentialActionIndexMap {

    static final int[] actionIndexes;
    static final int[] writerIndexes;
    static {
        actionIndexes = new int[CredentialAction.values().length];
        actionIndexes[CredentialAction.CREATE.ordinal()] = 1;
        actionIndexes[CredentialAction.RECOVER.ordinal()] = 2;
        actionIndexes[CredentialAction.AUTO_DETECT.ordinal()] = 3;
        // Every other writer type keeps the array default 0.
        writerIndexes = new int[CredentialWriterType.values().length];
        writerIndexes[CredentialWriterType.TOKEN_WRITER.ordinal()] = 1;
    }
}
