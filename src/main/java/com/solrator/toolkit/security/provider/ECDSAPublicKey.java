package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * An ECDSA public key in SubjectPublicKeyInfo format, holding the public point
 * and the EC domain parameters.
 *
 * @see ECDSAKeyPairGenerator
 *
 */

public class ECDSAPublicKey extends PublicKeyInfo implements Serializable, KeySpec {

        /**
         * Algorithm identifier placed in both public and private key encodings.
         */
        public static final ObjectID EC_PUBLIC_KEY = new ObjectID("1.2.840.10045.2.1");

	private ECPoint publicPoint;

/**
 * Creates a new ECDSAPublicKey object for the given domain parameters and public point.
 *
 * @param ec_parameters The EC domain parameters.
 * @param publicPoint The public point.
 */
    public ECDSAPublicKey(ECParameters ec_parameters, ECPoint publicPoint) {
        // As in the private key, the algorithm identifier must be set before the
        // SubjectPublicKeyInfo is built.
        public_key_algorithm = new AlgorithmID(EC_PUBLIC_KEY, ec_parameters.toASN1Object());
        this.publicPoint = publicPoint;
        this.createPublicKeyInfo();


    }

/**
 * Creates a public key from the given data, assuming this is SubjectPublicKeyInfo.
 *
 * @param encodedPublicKey An ASN.1 object containing the SubjectPublicKeyInfo.
 *
 * @exception InvalidKeyException If the given data object cannot be used as an instance of the
 *         given inheriting key class.
 */
    public ECDSAPublicKey(ASN1Object encodedPublicKey) throws InvalidKeyException {
	    super(encodedPublicKey);
    }

/**
 * Creates a public key from the given encoded (BER or DER) key data, assuming this is SubjectPublicKeyInfo.
 *
 * @param encodedPublicKey The encoded (BER or DER) public key data.
 *
 * @exception InvalidKeyException If the given data could not be decoded
 *         or cannot be used as an instance of the given inheriting key class.
 */
    public ECDSAPublicKey(byte[] encodedPublicKey) throws InvalidKeyException {
	    super(encodedPublicKey);

    }

/**
 * Creates a public key from the BER or DER encoded stream, assuming this is SubjectPublicKeyInfo.
 *
 * @param in The input stream containing the BER or DER encoded key info.
 *
 * @exception InvalidKeyException If the data read from the given input stream cannot be
 *         used as an instance of the inheriting key class.
 */
    public ECDSAPublicKey(InputStream in) throws InvalidKeyException, IOException {
	    super(in);

    }

    public void decode(byte[] encodedKey) throws InvalidKeyException {
        try {
            // Decoding the point needs the curve, so it relies on the algorithm identifier having
            // been read before the key bits.
            publicPoint = ECPointFactory.getInstance(new OCTET_STRING(encodedKey), this.getECParameters().getCurve());
        } catch (CodingException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public byte[] encode() {
        // Returns the raw octet-string content of the point, which decode accepts back.
        return (byte[])((OCTET_STRING)publicPoint.toASN1Object()).getValue();
    }

/**
 * Returns the name of this algorithm in JCE style, i.e., "ECDSA".
 *
 * @return "ECDSA".
 */
        public String getAlgorithm() {
	    return "ECDSA";
    	}

    public ECParameters getECParameters() throws CodingException {
    return (new ECParameters(public_key_algorithm.getParameter()));
    }

    public ECPoint getECPublicPoint() {
    return publicPoint;
    }
}
