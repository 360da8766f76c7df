package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.NULL;
import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates the abstract digital signature algorithm functionality core to the Entrust implementations of <code>Signature</code> algorithms / services
 * in the <code>com.solrator.toolkit.security.crypto.signature</code> package.
 * 
 * <p>
 * Encapsulated in this class:
 * <ul>
 * <li> the source of randomness used by the signature service
 * <li> the digest algorithm information used by the signature service
 * </ul>
 * 
 */
public abstract class DigitalSignatureImpl {
	
	/*
	 * prng given to this object by the service provider in the case that one is supplied, otherwise
	 * a local default one is maintained.
	 */
	private SecureRandom prng;
	private SecureRandom defaultPrng;

	/* The digest algorithm to be used with this instance of signature */
	private DigestAlgorithmInfo digestAlgInfo;
	
	/**
	 * This convenience class encapsulates comprehensive information with regard to the supported digest algorithms across digital signature algorithms in
	 * the Entrust digital signature algorithm architecture, including capabilities/limitations/status, and the native digesting services identifiers to be
	 * leveraged for achieving each supported digest algorithm.
	 */
	public final static class DigestAlgorithmInfo {
		
		// MD2 Information
		/**
		 * JCA/JCE identifier for MD2 algorithm service.
		 */
		public static final DigestAlgorithmInfo MD2;
		
		// MD5 Information
		/**
		 * JCA/JCE identifier for MD5 algorithm service.
		 */
		public static final DigestAlgorithmInfo MD5;
		
		// SHA-1 Information
		/**
		 * JCA/JCE identifier for SHA-1 algorithm service.
		 */
		public static final DigestAlgorithmInfo SHA1;
		
		// SHA-224 Information
		/**
		 * JCA/JCE identifier for SHA-224 algorithm service.
		 */
		public static final DigestAlgorithmInfo SHA224;
		
		// SHA-256 Information
		/**
		 * JCA/JCE identifier for SHA-256 algorithm service.
		 */
		public static final DigestAlgorithmInfo SHA256;
		
		// SHA-384 Information
		/**
		 * JCA/JCE identifier for SHA-384 algorithm service.
		 */
		public static final DigestAlgorithmInfo SHA384;
		
		// SHA-512 Information
		/**
		 * JCA/JCE identifier for SHA-512 algorithm service.
		 */
		public static final DigestAlgorithmInfo SHA512;

		// SSL3-SHAMD5 Information
		/**
		 * JCA/JCE identifier for SSL/TLS SHA-1 || MD5 concatenated digest <code>MessageDigest</code> algorithm service.
		 */
		public static final DigestAlgorithmInfo SSL3_SHAMD5;

		// caches digest algorithm information by ObjectID
		private static final Map<ObjectID, DigestAlgorithmInfo> byObjectId = new HashMap<ObjectID, DigestAlgorithmInfo>(10);



		/**
		 static class initialization
		 */
		static {
			
			// Each standard entry clones the shared AlgorithmID constant, sets ASN.1 NULL
			// parameters on the clone, and registers it under its OID so getInstance can find it.
			// The sizes are the fixed output lengths in bytes.
			AlgorithmID algId;
			
			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md2.clone();
			algId.setParameters(new NULL());
			// MD2 has no CAPI name (null). In the CAPI subclass, createCapiDigest rejects it with
			// EntrustLogicError.
			MD2 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 16);
			byObjectId.put(algId.getAlgorithm(), MD2);


			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.md5.clone();
			algId.setParameters(new NULL());
			MD5 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "MD5CAPI", 16);
			byObjectId.put(algId.getAlgorithm(), MD5);


			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha1.clone();
			algId.setParameters(new NULL());
			SHA1 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA1CAPI", 20);
			byObjectId.put(algId.getAlgorithm(), SHA1);


			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha224.clone();
			algId.setParameters(new NULL());
			// SHA-224 likewise has a null CAPI name, so it cannot be hashed through MS-CAPI. A
			// 28-byte pre-computed SHA-224 value still selects this entry in the CAPI subclass.
			SHA224 = new DigestAlgorithmInfo(algId.getJCAAlgName(), null, 28);
			byObjectId.put(algId.getAlgorithm(), SHA224);


			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha256.clone();
			algId.setParameters(new NULL());
			SHA256 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA256CAPI", 32);
			byObjectId.put(algId.getAlgorithm(), SHA256);
			
			
			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha384.clone();
			algId.setParameters(new NULL());
			SHA384 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA384CAPI", 48);
			byObjectId.put(algId.getAlgorithm(), SHA384);


			algId = (AlgorithmID) AlgorithmID.MessageDigestAlgs.id_sha512.clone();
			algId.setParameters(new NULL());
			SHA512 = new DigestAlgorithmInfo(algId.getJCAAlgName(), "SHA512CAPI", 64);
			// SSL3_SHAMD5, created next, is never put in byObjectId, so getInstance never returns
			// it; it is reached only through its constant. Its size is 20 (SHA-1) + 16 (MD5) = 36.
			byObjectId.put(algId.getAlgorithm(), SHA512);


			// SSL3 SHA1 || MD5
			SSL3_SHAMD5 = new DigestAlgorithmInfo("SSL3-SHAMD5", "SSL3-SHAMD5CAPI", 36);
		}
		
		
		/**
		 * Retrieves a <code>DigestAlgorithmInfo</code> instance based on the algorithm ID of the digest algorithm, as supported in the Entrust architecture.
		 * 
		 * @param algId the <code>AlgorithmID</code> of the digest algorithm to be used.
		 * 
		 * @return <code>DigestAlgorithmInfo</code> instance of the alg that is currently supported.
		 * 
		 * @throws NoSuchAlgorithmException thrown if the requested digest algorithm is not supported.
		 */
		public final static DigestAlgorithmInfo getInstance(AlgorithmID algId) throws NoSuchAlgorithmException {
			
			// The lookup uses only the OID from getAlgorithm(), so the parameters of the supplied
			// AlgorithmID play no part. A null algId and an unknown OID both end in
			// NoSuchAlgorithmException.
			DigestAlgorithmInfo alg = null;
			if (algId != null) {
				alg = byObjectId.get(algId.getAlgorithm());
			}
			if (alg == null) {
				// For a null algId the message shows the text null in place of the algorithm.
				throw new NoSuchAlgorithmException("The digest algorithm '" + (algId != null ? algId.toMessageString() : null) + "' is not supported in the Entrust digital signature algorithm architecture");
			}
			return alg;
		}
		
		/**
		 * Set only by the private constructor with no setters, so the static instances are fixed
		 * and shared by every signature object that uses them.
		 */
		private String digestAlgName;
		private String capiName;
		private int digestSize;


		/**
		 * Constructor for a <code>DigestAlgorithmInfo</code> object.
		 * 
		 * @param digestAlgName JCA algorithm name to be used in associating the <code>DigestAlgorithmInfo</code> instance to the algorithm ID of the associated
		 * digest algorithm.
		 * 
		 * @param capiName MS-CAPI algorithm name of the digest algorithm to be used.
		 * 
		 * @param digestSize size in bytes of the digest.
		 */
		private DigestAlgorithmInfo(String digestAlgName, String capiName, int digestSize) {
			this.digestAlgName = digestAlgName;
			this.capiName = capiName;
			this.digestSize = digestSize;
		}


		/**
		 * Returns the JCA algorithm name associated with the digest algorithm.
		 * 
		 * @return <code>String</code> representation of the JCA algorithm name associated with the digest algorithm.
		 */
		final String getJcaName() {
			// Returns the same field as getDigestAlgName, but is visible only within this package.
			return this.digestAlgName;
		}
		
		
		/**
		 * Returns the MS-CAPI algorithm name associated with this digest algorithm.
		 * @return <code>String</code> representation of the MS-CAPI algorithm name associated with the digest algorithm.
		 */
		final String getCapiName() {
			// null for MD2 and SHA224, which have no MS-CAPI equivalent.
			return this.capiName;
		}


		/**
		 * Returns the name of the digest algorithm.
		 * 
		 * @return <code>String</code> representation of the name of the digest algorithm.
		 */
		public String getDigestAlgName() {
			return this.digestAlgName;
		}
		
		
		/**
		 * Returns the size in bytes of the digest.
		 * 
		 * @return <code>int</code> representation of the length of the digest in bytes.
		 */
		public int getDigestSize() {
			// For example 32 for SHA256 and 36 for SSL3_SHAMD5.
			return this.digestSize;
		}
	}
	
	/**
     * Constructor to be invoked when creating a new instance of this class.
     */
	protected DigitalSignatureImpl() {
	}
	
	
	/**
	 * Sets the <code>SecureRandom</code> object to be used internally by the digital signature service by the service provider.
	 * <p>
	 * <i>This method is never called by the service client.</i>
	 * 
	 * @param prng <code>SecureRandom</code> number generator to be used internally by the digital signature service provider.
	 */
	final void setPrng(SecureRandom prng) {
		// null is allowed, and getPrng then falls back to the default generator.
		this.prng = prng;
	}
	
	
	/**
     * Returns the <code>SecureRandom</code> object associated with this <code>Signature</code> instance so that it may be leveraged to subclasses in achieving
     * the required <i>Signature</i> functionality. 
     * 
     * @return the <code>SecureRandom</code> object associated with this <code>Signature</code> instance to be used in cryptographic operations.
     */
    protected final SecureRandom getPrng() {
    	
		// A provider-supplied generator always wins, even when set after the default was already
		// created. The default is then kept but no longer returned.
		if (this.prng != null) {
    		return this.prng;
    	}
		// Created on first use only, then reused for the life of this object.
		if (this.defaultPrng == null) {
			this.defaultPrng = Entrust.getDefaultSecureRandomInstance();
		}
    	return this.defaultPrng;
	}
	
	
	/**
	 * Sets the digest algorithm info on which this instance should act.
	 * 
	 * This value will be retrieved by subclasses at appropriate times to configure
	 * the underlying crypto objects responsible for performing the signatures.
	 * 
	 * This must be set on initialization of the instance.
	 * 
	 * @param info The digest algorithm info to use (maintained).
	 */
	protected final void setDigestAlgInfo(DigestAlgorithmInfo info) {
		// No null check. Whatever is stored is what subclasses read, and the CAPI subclass calls
		// getCapiName() on it in configureDigestAlg(true).
		this.digestAlgInfo = info;
	}
	
	
	/**
	 * Returns the digest algorithm info on which this instance should act.
	 * 
	 * @return the digest algorithm info associated with this instance of <code>Signature</code>.
	 */
	protected final DigestAlgorithmInfo getDigestAlgInfo() {
		// null until setDigestAlgInfo has been called.
		return this.digestAlgInfo;
	}


	
	/**
	 * Abstract method, invoked when re-initiating the digital signature algorithm implementation for signature operations.
	 * 
	 * <p>
	 * When invoked, the implementing context should behave as if a new, this time unique, digital signature algorithm was being constructed.
	 * </p>
	 * 
	 * @param useCapiDigest definition of whether or not the digest itself is to be performed through Microsoft CAPI: <code>true</code>
	 * indicating digestion is taking place through CAPI and <code>false</code> indicating a non-CAPI digestion service is being leveraged.
	 */
	protected abstract void configureDigestAlg(boolean useCapiDigest);


	/* **********************************************************************
	 * Abstraction for the actual JCA abstract methods
	 * ********************************************************************** */


	/**
	 * Initializes the digital signature algorithm implementation for verification operations, using the specified public key and sets the default source of
	 * randomness.
	 * 
	 * <p>
	 * The only use for the public key is to verify a signature. Operations using the private part of a key are not available in this service provider.
	 * 
	 * <p>
	 * If this signature implementation requires any algorithm parameters, the parameters should have been included in the public key.
	 * 
	 * @param publicKey the entity's public key.
	 * 
	 * @param params the parameters to be used with this algorithm, which may be <code>null</code>.
	 * 
	 * @exception InvalidKeyException if the key is invalid.
	 * 
	 * @exception UnsupportedOperationException if this signature object does not support non-null parameters.
	 * 
	 * @exception NullPointerException if the public key is null
	 */
	protected abstract void engineInitVerify(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException;


	/**
	 * Initializes the digital signature algorithm implementation for signing operations using the specified private key and sets the default source of randomness.
	 * 
	 * <p>
	 * The entity's private key and any public key information that is associated with the key
	 * </p>
	 * 
	 * @param privateKey the private key of the entity whose cryptographic identity is to be used.
	 * 
	 * @param params the parameters to be used with this algorithm, which may be null.
	 * 
	 * @exception InvalidKeyException if the key is not valid.
	 *
	 * @exception UnsupportedOperationException if this signature object does not support non-null parameters.
	 * 
	 * @exception NullPointerException if the private key is null.
	 */
	protected abstract void engineInitSign(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException;


	/**
	 * Updates the data of the current digital signature algorithm implementation to be signed.
	 * 
	 * @param b the byte of data to be used in the digital signature.
	 * 
	 * @exception SignatureException if this signature object is not initialized for signing or if this signature object does not support non-null parameters.
	 */
	protected abstract void engineUpdate(byte b) throws SignatureException;


	/**
	 * Updates the data of the current digital signature algorithm implementation to be signed.
	 * 
	 * <p>
	 * Updates the instance of this digital signature algorithm implementation with the contents of the provided <code>byte[]</code> buffer, starting at <code>offset</code>
	 * and running for number of <code>bytes</code> contained in the buffer in increasing index order. 
	 * 
	 * @param buffer the providing bytes to be used in the digital signature.
	 * 
	 * @param offset index of where the data to be added exists in the <code>byte[]</code> passed-in to this method.
	 * 
	 * @param length number of bytes to be collected from the passed in <code>byte[]</code>
	 * 
	 * @exception SignatureException if this signature object is not initialized.
	 * 
	 * @exception ArrayIndexOutOfBoundsException if <code>offset</code> <code>+</code> <code>length</code> is greater than the length of <code>buffer</code>.
	 */
	protected abstract void engineUpdate(byte[] buffer, int offset, int length) throws SignatureException;


	/**
	 * Signs all the data passed in via <code>engineUpdate</code> with the private key of the calling entity.
	 * 
	 * <p>
	 * The format of the signature depends on the underlying signature scheme.
	 * 
	 * <p>
	 * When this method returns, the digital signature object is reset to its initial state and can be reused for signature operations.
	 * 
	 * @return <code>byte[]</code> on the signed data acting on all the data affected by preceding <code>engineUpdate</code>.
	 * 
	 * @exception SignatureException if this signature object is not initialized properly.
	 */
	protected abstract byte[] engineSign() throws SignatureException;


	/**
	 * Signs the data passed in, sending the signature to the given output byte array, starting at the specified offset.
	 * 
	 * <p>
	 * The format of the signature depends on the underlying signature scheme.
	 * 
	 * <p>
	 * When this method returns, the digital signature instance is reset to its initial state and can be reused for signature operations.
	 * 
	 * @param output the buffer for the resulting signature.
	 * 
	 * @param offset offset in <code>output</code> where the resulting signature data is to begin.
	 * 
	 * @param length length of the space available for the resulting signature data in <code>output</code> starting at offset <code>offset</code>.
	 * 
	 * @return the number of <code>byte</code>'s written to the designated output buffer.
	 * 
	 * @exception SignatureException if this signature object is not initialized properly or the output buffer is too small to hold the signature.
	 * 
	 * @exception ArrayIndexOutOfBoundsException if <code>offset</code> is out of bounds.
	 */
	protected abstract int engineSign(byte[] output, int offset, int length) throws SignatureException;


	/**
	 * Verifies the passed-in signature.
	 * 
	 * <p>
	 * When this method returns, the digital signature instance is reset to its initial state and can be reused for signature operations, using the key with which
	 * it was initialized.
	 * 
	 * @param signature the signature bytes to be verified.
	 * 
	 * @return <code>true</code> if the signature was verified successfully, <code>false</code> otherwise.
	 * 
	 * @exception SignatureException if this signature object is not initialized properly, the passed-in signature is improperly encoded or of
	 * the wrong type, or some other type of error.
	 */
	protected abstract boolean engineVerify(byte[] signature) throws SignatureException;


	/**
	 * Verifies the passed-in <code>signature</code>.
	 * 
	 * <p>
	 * When this method returns, the digital signature instance is reset to its initial state and can be reused for signature operations, using the key with which
	 * it was initialized.
	 * 
	 * @param buffer the byte array containing the signature.
	 * 
	 * @param offset the offset to start from in the array of bytes.
	 * 
	 * @param length the number of bytes to use, starting at offset.
	 * 
	 * @return <code>true</code> if the signature was verified successfully, <code>false</code> otherwise.
	 * 
	 * @exception SignatureException if this signature object is not initialized properly, the passed-in signature is improperly encoded or of
	 * the wrong type, or some other type of error.
	 * 
	 * @exception ArrayIndexOutOfBoundsException if an error occurs while reading the data in the passed-in signature array.
	 */
	protected abstract boolean engineVerify(byte[] buffer, int offset, int length) throws SignatureException;


	/**
	 * Returns the digest value for <code>engineSign()</code> or <code>engineVerify()</code>,
	 * or <code>null</code> if no digest value is currently available.
	 * 
	 * @return the digest.
	 */
	protected abstract byte[] getDigest();
}
