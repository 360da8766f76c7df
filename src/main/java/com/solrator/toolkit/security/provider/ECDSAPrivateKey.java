package com.solrator.toolkit.security.provider;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.KeySpec;

/**
 * An ECDSA private key in PKCS#8 PrivateKeyInfo format. The private key value is
 * encoded as a wrapped INTEGER.
 *
 */

public class ECDSAPrivateKey extends PrivateKeyInfo implements Key, KeySpec, java.security.PrivateKey, Serializable, Cloneable {

  // 	The private key.
    private java.math.BigInteger privateExponent;

/**
 * Constructs the private key with the given domain parameters and private key value.
 *
 * @param domainParameters The EC domain parameters.
 * @param privateExponent The secret value defining the private key.
 */
    public ECDSAPrivateKey(ECParameters domainParameters, BigInteger privateExponent) {
    // The algorithm identifier, which carries the domain parameters, must be set before the
    // PrivateKeyInfo structure is built.
    private_key_algorithm = new AlgorithmID(ECDSAPublicKey.EC_PUBLIC_KEY, domainParameters.toASN1Object());
    this.privateExponent = privateExponent;
    // Builds the encoding from the fields set above, so it must stay the last step.
    this.createPrivateKeyInfo();
    }

/**
 * Constructs the private key from the given PrivateKeyInfo.
 *
 * @param privateKeyInfo ASN.1 object containing the private key info structure
 *
 * @exception InvalidKeyException If the given key is not a suitable private key.
 */
    public ECDSAPrivateKey(ASN1Object privateKeyInfo) throws InvalidKeyException {
	    super(privateKeyInfo);
    }

/**
 * Constructs the private key from the given encoded private key.
 *
 * @param encodedKey The DER encoded private key in PrivateKeyInfo format.
 *
 * @exception InvalidKeyException If the given key is not a suitable private key.
 */
    public ECDSAPrivateKey(byte[] encodedKey) throws InvalidKeyException {
	    super(encodedKey);
    }

/**
 * Constructs the private key from the given input stream containing the encoded private key.
 *
 * @param in An input stream providing the DER encoded private key in PrivateKeyInfo format.
 *
 * @exception InvalidKeyException If the data read from the given input stream is not a suitable private key.
 */
    public ECDSAPrivateKey(InputStream in) throws InvalidKeyException, IOException {
	    super(in);
    }

    /**
     * Expects the inner private key content to be a bare DER INTEGER; any other ASN.1 type is
     * rejected.
     */
    public void decode(byte[] encodedKey) throws InvalidKeyException {
	ASN1 key = null;
	byte[] xAsByteArray;

	try {
	    key = new ASN1(encodedKey);

	} catch (CodingException e) {
	    throw new InvalidKeyException(e.getMessage());
	}

	ASN1Object pk = key.toASN1Object();
	if (pk.isA(ASN.INTEGER)) {
	    xAsByteArray = ((BigInteger)((INTEGER)pk).getValue()).toByteArray();
	    // Re-reading the bytes with signum 1 makes the value non-negative; for example a
	    // two's-complement byte 0xFF gives 255, not -1.
	    this.privateExponent = new BigInteger(1,xAsByteArray);
	} else {
	    throw new InvalidKeyException("Given object is malformed. Private Expoenent is not encoded as a wrapped INTEGER.");
	}
    }

    public byte[] encode() {
        // Writes the value as a DER INTEGER, which decode reads back.
        INTEGER privateEx = new INTEGER(this.privateExponent);
        ASN1 toReturn = null;
        try {
            toReturn = new ASN1(privateEx);
        } catch (CodingException e) {
            // Encoding a single INTEGER is not expected to fail, so a failure is reported as an
            // unchecked exception.
            throw new IllegalArgumentException("Fatal internal error.");
        }
        return toReturn.toByteArray();
    }

/**
 * Returns the algorithm of this key.
 *
 * @return The string "ECDSA".
 */
    public String getAlgorithm() {
	    return "ECDSA";
    }

/**
 * Returns the name of the encoding format of this private key.
 *
 * @return The string "PKCS#8".
 */
    	public String getFormat() {
	    return "PKCS#8";
    }

    public ECParameters getECParameters() throws CodingException {
    // The parameters are parsed again from the algorithm identifier on every call, so a
    // CodingException can come from any call.
    return (new ECParameters(private_key_algorithm.getParameter()));
    }

/**
 * Gets the private key value associated with this private key.
 *
 * @return The <code>BigInteger</code> representing the key value.
 */
    	public BigInteger getPrivateExponent() {
	    return this.privateExponent;
    	}
}
