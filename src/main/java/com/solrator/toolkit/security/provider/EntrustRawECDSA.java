package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.EcdsaSignature;
import com.solrator.toolkit.security.crypto.ec.EcdsaWithNoneSignature;
import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Raw ECDSA Signature engine. This class performs the raw ECDSA as defined in
 * IEEE P1363. For ANSI X9.62 encoding, see <code>EntrustECDSA</code>.
 * <p>
 * This class is expected to be used via the <code>Signature</code> engine,
 * typically as follows:
 * 
 * <pre>
 * 
 *  KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance (&quot;EC&quot;);
 *  keyGenerator.initialize(192);
 *  KeyPair signingKey = keyGenerator.generateKeyPair();
 *  Signature signatureEngine = Signature.getInstance(&quot;SHAwithECDSA&quot;);
 *  signatureEngine.initSign(signingKey.getPrivate());
 *  signatureEngine.update(message);
 *  byte[] signature = signatureEngine.sign();
 * 
 * </pre>
 * 
 * </p>
 */
public final class EntrustRawECDSA extends Signature implements ExtendedSignature
{

	/**
	 * This delegate applies no digest, so the caller must feed data that is already hashed. All
	 * engine state lives in this single instance.
	 */
	private EcdsaSignature rawEcdsaSignature = new EcdsaWithNoneSignature();

	/**
	 * Create an <code>EntrustRawECDSA</code> engine
	 */
	public EntrustRawECDSA()
	{
		// This is only the name getAlgorithm() returns. The lookup name under which the class is
		// registered is set elsewhere.
		super("SHAwithECDSA");
	}


	/**
	 * Sets this <code>Signature</code> object up for verification.
	 * 
	 * @param publicKey
	 *                The public key to verify the signature against
	 * @exception InvalidKeyException
	 *                    if the public key is invalid
	 */
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		// The key goes to the delegate unchanged. Which EC public keys are accepted is decided
		// there.
		rawEcdsaSignature.initVerify(publicKey);
	}


	/**
	 * Sets this <code>Signature</code> object up for signing.
	 * 
	 * @param privateKey
	 *                The private key of the identity whose signature is going to be
	 *                generated
	 * @exception InvalidKeyException
	 *                    if the private key is invalid
	 */
	protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException
	{
		// The key goes to the delegate unchanged. Rejections come from the delegate as
		// InvalidKeyException.
		rawEcdsaSignature.initSign(privateKey);
	}


	/**
	 * Updates this raw ECDSA Signature with the byte <code>b</code>. This method is
	 * used to feed this <code>Signature</code> the data which is to be signed or
	 * verified.
	 * 
	 * @param b
	 *                The byte to update this <code>Signature</code> with.
	 * @exception SignatureException
	 *                    if this <code>Signature</code> is not initialized properly
	 */
	protected void engineUpdate(byte b) throws SignatureException
	{
		// The byte is passed through with no hashing in this class. The input is treated as the
		// value to sign.
		rawEcdsaSignature.update(b);
	}


	/**
	 * Updates this raw ECDSA Signature with bytes from a byte array. This method is
	 * used to feed this <code>Signature</code> the data which is to be signed or
	 * verified.
	 * 
	 * @param b
	 *                The byte array to update this <code>Signature</code> with.
	 * @param off
	 *                The offset where the update data starts in the array.
	 * @param len
	 *                The length of the update data in the array.
	 * @exception SignatureException
	 *                    if this <code>Signature</code> is not initialized properly
	 */
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		// The array and bounds are forwarded unchecked. Whatever bytes arrive are signed as given,
		// not digested.
		rawEcdsaSignature.update(b, off, len);
	}


	/**
	 * Generates the signature.
	 * 
	 * @return A byte array containing the signature of this raw ECDSA
	 *               <code>Signature</code>.
	 * @exception SignatureException
	 *                    if this <code>Signature</code> is not initialized properly
	 */
	protected byte[] engineSign() throws SignatureException
	{
		// The signature bytes come from the delegate unchanged. This class adds no encoding.
		return rawEcdsaSignature.sign();
	}


	/**
	 * Verifies a signature on byte array. This method is used to verify the
	 * authenticity of the data fed to a <code>Signature</code> object for a given
	 * signature. The signature is provided as byte array
	 * 
	 * @param sig
	 *                The signature to be verified.
	 * @return Verification result.
	 * @exception SignatureException
	 *                    if this <code>Signature</code> is not initialized properly
	 */
	protected boolean engineVerify(byte sig[]) throws SignatureException
	{
		// The delegate's result and exceptions are returned unchanged.
		return rawEcdsaSignature.verify(sig);
	}


	/**
	 * Sets the value for a particular algorithm-specific parameter.
	 * 
	 * @param param
	 *                The name of the parameter.
	 * @param value
	 *                The value for the parameter.
	 * @exception InvalidParameterException
	 *                    if the parameter is invalid
	 * @deprecated Replaced by {@link #setParameter(AlgorithmParameterSpec)}
	 */
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		rawEcdsaSignature.setParameter(param, value);
	}


	/**
	 * Initializes this signature engine with the given parameters.
	 * 
	 * @param params
	 *                the parameters
	 * @exception InvalidAlgorithmParameterException
	 *                    if the parameters are invalid
	 */
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		// Validation of the parameter spec is done by the delegate.
		rawEcdsaSignature.setParameter(params);
	}


	/**
	 * Gets the value of a particular algorithm-specific parameter.
	 * 
	 * @param param
	 *                The name of the parameter.
	 * @return The value of the parameter.
	 * @exception InvalidParameterException
	 *                    if the parameter is invalid
	 */
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		return rawEcdsaSignature.getParameter(param);
	}

    /**
     * This returns whatever the delegate reports as its digest. No digest is computed in this
     * class.
     */
    public byte[] getDigest() {
        return rawEcdsaSignature.getDigest();
    }

}
