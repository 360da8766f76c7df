package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.EcdsaSignature;
import com.solrator.toolkit.security.crypto.ec.EcdsaWithSha1Signature;
import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;

import iaik.asn1.ObjectID;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECDSA Signature engine. This class works with ANSI X9.62 encoding. For
 * the raw ECDSA, for IEEE P1363 see <code>EntrustRawECDSA</code>.
 * <p>
 * This engine takes a message, hashes it with SHA-1 and signs the hash.
 * Verification performs analogously.
 * 
 * @see EntrustRawECDSA
 */

public class EntrustECDSA extends Signature implements ExtendedSignature
{

    /**
     * Every engine call is forwarded to this one instance. Its key and accumulated data are
     * therefore this engine's state. It is created once per engine object and never replaced.
     */
    private EcdsaSignature sha1EcdsaSignature = new EcdsaWithSha1Signature();

    /** ECDSAwithSHA1 ASN.1 object identifier */
    public static final ObjectID ecdsaWithSHA1 = new ObjectID("1.2.840.10045.4.1");

    /** ECDSA ASN.1 object identifier */
    public static final ObjectID ecdsa = new ObjectID("1.2.840.10045.4");

    /**
     * Create an <code>EntrustECDSA</code> engine
     */
    public EntrustECDSA()
    {
        // This is the name Signature.getAlgorithm() reports. The name used for provider lookup
        // comes from whatever registers this class, not from here.
        super("SHA1withECDSA");

    }


    /**
     * Sets this <code>Signature</code> object up for verification.
     * 
     * @param publicKey
     *            The public key to verify the signature against
     * @exception InvalidKeyException
     *                if the public key is invalid
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        // The key is passed through unchanged. The delegate decides which public keys it accepts
        // and throws InvalidKeyException for the rest.
        sha1EcdsaSignature.initVerify(publicKey);

    }


    /**
     * Sets this <code>Signature</code> object up for signing.
     * 
     * @param privateKey
     *            The private key of the identity whose signature is going to be
     *            generated
     * @exception InvalidKeyException
     *                if the private key is invalid
     */
    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException
    {
        // The key is passed through unchanged. Any rejection of the private key comes from the
        // delegate.
        sha1EcdsaSignature.initSign(privateKey);
    }


    /**
     * Updates this SHA1withECDSA Signature with the byte <code>b</code>. This
     * method is used to feed this <code>Signature</code> the data which is to be
     * signed or verified.
     * 
     * @param b
     *            The byte to update this <code>Signature</code> with.
     * @exception SignatureException
     *                if this <code>Signature</code> is not initialized properly
     */
    protected void engineUpdate(byte b) throws SignatureException
    {
        // The data goes to the delegate, which hashes it with SHA-1 before signing or verifying.
        // No bytes are kept in this class.
        sha1EcdsaSignature.update(b);
    }


    /**
     * Updates this SHA1withECDSA Signature with bytes from a byte array. This
     * method is used to feed this <code>Signature</code> the data which is to be
     * signed or verified.
     * 
     * @param b
     *            The byte array to update this <code>Signature</code> with.
     * @param off
     *            The offset where the update data starts in the array.
     * @param len
     *            The length of the update data in the array.
     * @exception SignatureException
     *                if this <code>Signature</code> is not initialized properly
     */
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        // No range check on off and len is made in this class. The array and bounds are handed to
        // the delegate as given.
        sha1EcdsaSignature.update(b, off, len);
    }


    /**
     * Generates the signature.
     * 
     * @return A byte array containing the signature of this SHA1withECDSA
     *         <code>Signature</code>.
     * @exception SignatureException
     *                if this <code>Signature</code> is not initialized properly
     */
    protected byte[] engineSign() throws SignatureException
    {
        // The signature bytes come directly from the delegate. This class adds no encoding of its
        // own.
        return sha1EcdsaSignature.sign();
    }


    /**
     * Verifies a signature on byte array. This method is used to verify the
     * authenticity of the data fed to a <code>Signature</code> object for a given
     * signature. The signature is provided as byte array
     * 
     * @param sig
     *            The signature to be verified.
     * @return Verification result.
     * @exception SignatureException
     *                if this <code>Signature</code> is not initialized properly
     */
    protected boolean engineVerify(byte sig[]) throws SignatureException
    {
        // The delegate's boolean is returned as is. Its SignatureException propagates unchanged.
        return sha1EcdsaSignature.verify(sig);
    }


    /**
     * Sets the value for a particular algorithm-specific parameter.
     * 
     * @param param
     *            The name of the parameter.
     * @param value
     *            The value for the parameter.
     * @exception InvalidParameterException
     *                if the parameter is invalid
     * @deprecated Replaced by {@link #setParameter(AlgorithmParameterSpec)}
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        // Parameter handling is entirely the delegate's. Unknown names are rejected there, not
        // here.
        sha1EcdsaSignature.setParameter(param, value);
    }


    /**
     * Initializes this signature engine with the given parameters.
     * 
     * @param params
     *            the parameters
     * @exception InvalidAlgorithmParameterException
     *                if the parameters are invalid
     */
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
        sha1EcdsaSignature.setParameter(params);

    }


    /**
     * Gets the value of a particular algorithm-specific parameter.
     * 
     * @param param
     *            The name of the parameter.
     * @return The value of the parameter.
     * @exception InvalidParameterException
     *                if the parameter is invalid
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        return sha1EcdsaSignature.getParameter(param);
    }


    /**
     * This returns the digest held by the delegate. What it holds before sign or verify runs is up
     * to the delegate.
     */
    public byte[] getDigest()
    {
        return sha1EcdsaSignature.getDigest();
    }
}
