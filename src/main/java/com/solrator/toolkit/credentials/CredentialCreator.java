package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Software credential reader fixed to the CREATE action.
 */
public final class CredentialCreator extends CMPSoftwareCredentialReader {

    /**
     * @param password
     *            Password encrypting software credential
     * @param ai
     *            Credential Creation/Recovery information
     */
    public CredentialCreator(SecureStringBuffer password, AuthorizationCode ai) {
        super(password, ai, CredentialAction.CREATE);
    }

    /**
     * @param password
     *            Password encrypting software
     * @param ai
     *            Credential Creation/Recovery information
     * @param valCurveRange
     *            ignored
     * @param seedLength1
     *            ignored
     * @param seedLength2
     *            ignored
     */
    public CredentialCreator(SecureStringBuffer password, AuthorizationCode ai, int valCurveRange, int seedLength1,
            int seedLength2) {
        super(password, ai, CredentialAction.CREATE);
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
    public CredentialCreator(SecureStringBuffer password, AuthorizationCode ai, AlgorithmParameterSpec keyParamSpec) {
        super(password, ai, CredentialAction.CREATE);
        // The parameters are applied after the superclass is set up, so they override any
        // defaults.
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
     * @param keyParamSpec
     *            Optional parameters to use when creating new key pairs
     * @param seedLength
     *            ignored
     */
    public CredentialCreator(SecureStringBuffer password, AuthorizationCode ai, int valCurveRange,
            AlgorithmParameterSpec keyParamSpec, int seedLength) {
        super(password, ai, CredentialAction.CREATE);
        setClientKeyGenParams(keyParamSpec);
    }

    /**
     * the type of this instance
     */
    @Override
    public String getType() {
        return "CredentialCreator";
    }

}
