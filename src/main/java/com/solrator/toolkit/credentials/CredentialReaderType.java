/*
 * Names the kinds of credential reader, each carrying a display name that toString returns in
 * place of the constant name. A reader's getKind returns one of these, and TokenInitializer2
 * accepts only the stream profile, filename profile and PKCS12 kinds.
 */
package com.solrator.toolkit.credentials;

enum CredentialReaderType {
    STREAM_PROFILE_READER("StreamProfileReader"),
    FILENAME_PROFILE_READER("FilenameProfileReader"),
    CREDENTIAL_CREATOR("CredentialCreator"),
    CREDENTIAL_RECOVERER("CredentialRecoverer"),
    CREDENTIAL_CREATOR_OR_RECOVERER("CredentialCreatorOrRecoverer"),
    TOKEN_READER("TokenReader"),
    TOKEN_CREDENTIAL_CREATOR("TokenCredentialCreator"),
    TOKEN_CREDENTIAL_RECOVERER("TokenCredentialRecoverer"),
    TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER("TokenCredentialCreatorOrRecoverer"),
    PKCS12_READER("PKCS12Reader"),
    /**
     * This constant and SINGLE_LOGIN_READER_TOKEN share the display name SingleLoginReader, so
     * toString alone cannot tell them apart; compare the constants themselves.
     */
    SINGLE_LOGIN_READER_EPF("SingleLoginReader"),
    SINGLE_LOGIN_READER_TOKEN("SingleLoginReader"),
    UAL_READER("UALCredentialReader"),
    ROAMING_READER("RoamingCredentialReader"),
    CAPI_READER("CapiCredentialReader"),
    CAPI_CREDENTIAL_CREATOR("CapiCredentialCreator"),
    CAPI_CREDENTIAL_RECOVERER("CapiCredentialRecoverer"),
    CAPI_CREDENTIAL_CREATOR_OR_RECOVERER("CapiCredentialCreatorOrRecoverer"),
    // desktop credential kinds the profile writer names that no reader here reports
    FILE_READER("FileReader"),
    KEY_SAVE_READER("KeySaveReader");

    private String displayName;

    private CredentialReaderType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
