package com.solrator.toolkit.credentials;

/**
 * Maps the writer types a software credential may be written with to switch case numbers: the
 * filename profile, PKCS #12, roaming and stream profile writers to 1 to 4. Other types stay 0
 * and reach the switch default.
 */
class KeyStoreOrdinalMaps {

    static final int[] writerOrdinals;
    static {
        // Sized by the enum so every ordinal is a valid index; types with no assignment below keep
        // 0.
        writerOrdinals = new int[CredentialWriterType.values().length];
        writerOrdinals[CredentialWriterType.FILENAME_PROFILE_WRITER.ordinal()] = 1;
        writerOrdinals[CredentialWriterType.PKCS12_WRITER.ordinal()] = 2;
        writerOrdinals[CredentialWriterType.ROAMING_WRITER.ordinal()] = 3;
        writerOrdinals[CredentialWriterType.STREAM_PROFILE_WRITER.ordinal()] = 4;
    }
}
