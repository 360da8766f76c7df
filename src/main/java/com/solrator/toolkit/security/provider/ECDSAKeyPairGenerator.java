/*
 * JCA KeyPairGenerator for ECDSA that delegates parameter setup and generation to
 * EcKeyPairGenerator. It then re-expresses the result as this package's ECDSAPublicKey and
 * ECDSAPrivateKey. Each initialize overload forwards to the delegate, passing null as the random
 * source when none is given.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.security.crypto.ec.EcKeyPairGenerator;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.ec.EcPublicKey;

import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

public class ECDSAKeyPairGenerator extends KeyPairGenerator {

    private EcKeyPairGenerator keyPairGenerator;

    public ECDSAKeyPairGenerator() {
        super("ECDSA");
        this.keyPairGenerator = new EcKeyPairGenerator();
    }

    /**
     * The generated keys must implement the standard EC interfaces, or the casts fail. The domain
     * parameters go through an ASN.1 round trip into ECParameters, which rechecks the base point
     * order when the parameters are explicit. The public point W is encoded and decoded onto that
     * curve, and any CodingException from these conversions surfaces as an unchecked
     * RuntimeException.
     */
    public KeyPair generateKeyPair() {
        KeyPair keyPair = this.keyPairGenerator.generateKeyPair();
        try {
            ECPublicKey ecPublicKey = (ECPublicKey) keyPair.getPublic();
            ECPrivateKey ecPrivateKey = (ECPrivateKey) keyPair.getPrivate();
            ECParameters ecParameters = new ECParameters(EcParameterFactory.toASN1Object(ecPublicKey.getParams()));
            ECDSAPublicKey ecdsaPublicKey = new ECDSAPublicKey(ecParameters, ECPointFactory.getInstance(new OCTET_STRING(EcPublicKey.encodePoint(ecPublicKey.getW(), ecPublicKey.getParams().getCurve())), ecParameters.getCurve()));
            // The private key keeps the scalar S unchanged and shares the public key's parameters.
            ECDSAPrivateKey ecdsaPrivateKey = new ECDSAPrivateKey(ecParameters, ecPrivateKey.getS());
            return new KeyPair(ecdsaPublicKey, ecdsaPrivateKey);
        } catch (CodingException e) {
            throw new RuntimeException("Unsupported EC domain parameters", e);
        }
    }

    public void initialize(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
        this.keyPairGenerator.initialize(algorithmParameterSpec, random);
    }
    
    public void initialize(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        this.keyPairGenerator.initialize(algorithmParameterSpec, null);
    }
    
    public void initialize(int keysize, SecureRandom random) throws InvalidParameterException {
        this.keyPairGenerator.initialize(keysize, random);
    }
    
    public void initialize(int keysize) throws InvalidParameterException {
        this.keyPairGenerator.initialize(keysize, null);
    }

}
