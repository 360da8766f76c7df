/*
 * Gives each of eleven CredentialReaderType constants its own switch label, 1 to 11, in the order
 * assigned below; a constant not listed keeps 0 and falls to a switch's default.
 */
package com.solrator.toolkit.credentials;

class CredentialKindIndexMap {

    static final int[] kindIndexes;
    static {
        // Sized from values().length, so a constant added to the enum gets a 0 slot rather than an
        // ArrayIndexOutOfBoundsException.
        kindIndexes = new int[CredentialReaderType.values().length];
        kindIndexes[CredentialReaderType.CAPI_CREDENTIAL_CREATOR.ordinal()] = 1;
        kindIndexes[CredentialReaderType.CAPI_CREDENTIAL_RECOVERER.ordinal()] = 2;
        kindIndexes[CredentialReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 3;
        kindIndexes[CredentialReaderType.CREDENTIAL_CREATOR.ordinal()] = 4;
        kindIndexes[CredentialReaderType.CREDENTIAL_RECOVERER.ordinal()] = 5;
        kindIndexes[CredentialReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 6;
        kindIndexes[CredentialReaderType.CAPI_READER.ordinal()] = 7;
        kindIndexes[CredentialReaderType.FILENAME_PROFILE_READER.ordinal()] = 8;
        kindIndexes[CredentialReaderType.STREAM_PROFILE_READER.ordinal()] = 9;
        kindIndexes[CredentialReaderType.PKCS12_READER.ordinal()] = 10;
        kindIndexes[CredentialReaderType.ROAMING_READER.ordinal()] = 11;
    }

}
