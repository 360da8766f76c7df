package com.solrator.toolkit.credentials;

/**
 * Writer kinds, labelled for messages; TokenInitializer2 reports TOKEN_INITIALIZER.
 */
enum CredentialWriterType {
    STREAM_PROFILE_WRITER("StreamProfileWriter"),
    FILENAME_PROFILE_WRITER("FilenameProfileWriter"),
    TOKEN_WRITER("TokenWriter"),
    TOKEN_INITIALIZER("TokenInitializer"),
    PKCS12_WRITER("PKCS12Writer"),
    SINGLE_LOGIN_WRITER("SingleLoginWriter"),
    CAPI_WRITER("CapiCredentialWriter"),
    ROAMING_WRITER("RoamingCredentialWriter"),
    // a file writer kind that CredentialWriterBase counts as file based; no writer here reports it
    FILE_WRITER("FileWriter");

    private String displayName;

    private CredentialWriterType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
