package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Software credential reader fixed to the RECOVER action.
 */
public final class CredentialRecoverer extends CMPSoftwareCredentialReader {

    /**
     * Constructor.
     * 
     * @param password
     *            Password encrypting software identity
     * @param aInfo
     *            Credential Creation/Recovery information
     */
    public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode aInfo) {
        super(password, aInfo, CredentialAction.RECOVER);
    }

    /**
     * public constructor
     * 
     * @param password
     *            Password encrypting software
     * @param ai
     *            Credential Creation/Recovery information
     * @param valCurveRange
     *            ignored
     * @param DSEDH_seedlength1
     *            ignored
     * @param DSEDH_seedlength2
     *            ignored
     */
    public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode ai, int valCurveRange,
            int DSEDH_seedlength1, int DSEDH_seedlength2) {
        super(password, ai, CredentialAction.RECOVER);
    }

    /**
     * public constructor
     * 
     * @param password
     *            Password encrypting software
     * @param ai
     *            Credential Creation/Recovery information
     * @param keyParamSpec
     *            Optional parameters to use when creating new key pairs
     */
    public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode ai, AlgorithmParameterSpec keyParamSpec) {
        super(password, ai, CredentialAction.RECOVER);
        setClientKeyGenParams(keyParamSpec);
    }

    /**
     * public constructor
     * 
     * @param password
     *            Password encrypting software
     * @param ai
     *            Credential Creation/Recovery information
     * @param valCurveRange
     *            ignored
     * @param DSEDH_keyParamSpec
     *            Optional parameters to use when creating new key pairs
     * @param ECDSA_seedLength
     *            ignored
     */
    public CredentialRecoverer(SecureStringBuffer password, AuthorizationCode ai, int valCurveRange,
            AlgorithmParameterSpec DSEDH_keyParamSpec, int ECDSA_seedLength) {
        super(password, ai, CredentialAction.RECOVER);
        setClientKeyGenParams(DSEDH_keyParamSpec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return "CredentialRecoverer";
    }

    /**
     * Sets whether the user's current key pair version should be preserved
     * when recovering.
     * 
     * @param preserveKeyVersion
     *            boolean
     */
    public void setPreserveUserKeyPairVersion(boolean preserveKeyVersion) {
        // Takes effect only if set before the recovery runs.
        super.applyPreserveUserKeyPairVersion(preserveKeyVersion);
    }

}
