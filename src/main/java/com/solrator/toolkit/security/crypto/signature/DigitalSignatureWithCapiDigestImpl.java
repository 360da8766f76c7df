package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.credentials.CapiDummyPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Digital signature algorithm implementation for all Entrust Security Provider/Toolkit algorithms requiring a CAPI-stored private key.
 * 
 */
@SuppressWarnings("nls")
public abstract class DigitalSignatureWithCapiDigestImpl extends DigitalSignatureImpl {
	
	/* MS-CAPI signing key and its key/provider handles */
	private CapiPrivateKey signingKey;
	/**
	 * key and provider are set only when signing with a CapiDummyPrivateKey, and releaseResources
	 * closes and nulls them.
	 */
	private CryptKey key;
	private CryptKeyProvInfo keyProvInfo;
	private CryptProvider provider;
	
	/* hashing variables */
	private CapiDigest digest;
	/**
	 * true from initCapiHash until releaseResources, so the CAPI hash is created at most once per
	 * signature.
	 */
	private boolean hashReady;
	/**
	 * A non-null buffer selects pre-computed digest mode, in which update calls collect the digest
	 * bytes to be signed. A null buffer means data is hashed through MS-CAPI.
	 */
	private byte[] buffer;
	private int bufferLength;
	/**
	 * The digest of the last signature. Any init or update clears it.
	 */
	private byte[] digestValue;


	
	/**
	 * Constructor for a <code>DigitalSignatureWithCapiDigestImpl</code> object.
	 * 
	 * @param digestAlgorithm <code>DigestAlgorithmInfo</code> object encapsulating the associated information for the digest algorithm to be associated with this <code>Signature</code>.
	 */
	protected DigitalSignatureWithCapiDigestImpl(DigestAlgorithmInfo digestAlgorithm) {
		
		setDigestAlgInfo(digestAlgorithm);
	}


	/**
	 * Reconfigures the internal signature object to hash the data through the MS-CAPI (<code>true</code>) <code>MessageDigest</code> service,
	 * or to buffer pre-computed digest values passed in through <code>engineUpdate</code> (<code>false</code>).
	 * 
	 * <p>
	 * If CAPI digestion is requested, the digest algorithm must have an MS-CAPI equivalent.
	 */
	@Override
	protected final void configureDigestAlg(boolean useCapiDigest) {

		// initializes the internal MessageDigest or buffer as required
		if (useCapiDigest) {
			createCapiDigest(getDigestAlgInfo());
			// a null buffer selects hashing through MS-CAPI
			this.buffer = null;
			this.bufferLength = 0;


		} else {


			// ensure that the buffer is non-null so that updates are collected as a pre-computed digest value
			if (this.buffer == null) {
				// 20 bytes, the SHA-1 size. engineUpdate grows it as needed.
				this.buffer = new byte[20];
			}
		}
	}
	

	/**
	 * Creates the MS-CAPI message digest for the given digest algorithm.
	 */
	private void createCapiDigest(DigestAlgorithmInfo digestAlgInfo) {
		
		/* The resulting digest is either set or an error is thrown */
		String digestAlgName = digestAlgInfo.getCapiName();
		
		/*
	     * The digest algorithm has no MS-CAPI equivalent
	     */
	    if (digestAlgName == null) {
	    	// EntrustLogicError is unchecked, so it escapes configureDigestAlg and engineSign
	    	// without being declared.
	    	throw new EntrustLogicError("The message digest algorithm '" + getDigestAlgInfo().getJcaName() + "' is not supported in MS-CAPI");
	    }
	    try {
	    	// An unknown name and a non-CapiDigest result are both reported as a tampered
	    	// provider.
	    	this.digest = (CapiDigest) SecureUtils.getEntrustMessageDigest(digestAlgName);
	    } catch (NoSuchAlgorithmException e) {
	    	throw new EntrustProviderTamperedException("MessageDigest", e);
	    } catch (ClassCastException e) {
	    	throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: " + "Expecting a MS-CAPI message digest instance", e);
	    }
	}


	@Override
	protected final byte[] getDigest() {
		if (this.digestValue == null) {
			return null;
		}
		// A clone, so callers cannot alter the stored value.
		return this.digestValue.clone();
	}
	
	
	@Override
	protected final void engineInitSign(PrivateKey prk, final AlgorithmParameterSpec params) throws InvalidKeyException {

		// reset the digest value and buffered data
		this.digestValue = null;
		// drop any hash, key and provider left from an earlier init
		releaseResources();
		this.keyProvInfo = null;
		// Buffered bytes are dropped by resetting the length. The array and its capacity are
		// reused.
		this.bufferLength = 0;

		// account for fact that a CAPI key may be supplied that is not yet open
		if (prk instanceof CapiDummyPrivateKey) {
			// A CapiDummyPrivateKey carries only container and provider details. The provider and
			// key are opened here so that engineCheckKeyType sees a real CAPI key. keyProvInfo is
			// kept so the key can be reopened later.
			this.keyProvInfo = ((CapiDummyPrivateKey) prk).getCryptKeyProvInfo();
			try {
				this.provider = CryptProvider.getInstance(this.keyProvInfo.getContainerName(), this.keyProvInfo.getProviderName(), this.keyProvInfo.getProviderType(), this.keyProvInfo.getFlags());
				this.key = CryptKey.getInstance(this.provider, KeySpec.AT_SIGNATURE);
				prk = CapiPrivateKey.getInstance(this.key);

			} catch (CapiException e) {
				// Closes whatever handles were opened before the failure.
				releaseResources();
				throw new InvalidKeyException("Could not retrieve key information from CAPI", e);
			}
		}
		
		// check that the supplied private key is of an appropriate type
		try {
			// Any key that engineCheckKeyType rejects also has its handles released before the
			// exception is rethrown.
			this.signingKey = engineCheckKeyType(prk);

		} catch (InvalidKeyException e) {
			releaseResources();
			throw e;
		}
	}
	
	
	/**
	 * Must return the CAPI key to sign with, or throw InvalidKeyException for an unsuitable key.
	 */
	protected abstract CapiPrivateKey engineCheckKeyType(PrivateKey prk) throws InvalidKeyException;


	/**
	 * Verification always fails, so this class supports signing only.
	 */
	@Override
	protected final void engineInitVerify(PublicKey puk, final AlgorithmParameterSpec params) throws InvalidKeyException {
		
		// cannot do verification through CAPI
		throw new InvalidKeyException("Signature verification through MS-CAPI is not supported");
	}


	@Override
	protected final void engineUpdate(final byte b) throws SignatureException {
		
		// any previously computed digest value is no longer valid
		this.digestValue = null;

		// hash through MS-CAPI unless pre-computed digest values are being buffered
		if (this.buffer == null) {
			try {
				// The hash is created on the first update after init or sign. Later calls return
				// at once while hashReady holds.
				initCapiHash();
			} catch (CapiException e) {
				throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
			}

			this.digest.update(b);

		} else {

			// don't bother checking for anything, just grow the buffer as needed
			if (this.bufferLength + 1 > this.buffer.length) {
				// Doubling, for example 20 to 40 to 80. The old array is wiped after copying so no
				// stray copy of the data remains.
				final byte[] newBuf = new byte[this.buffer.length << 1];
				System.arraycopy(this.buffer, 0, newBuf, 0, this.bufferLength);
				SecureUtils.wipe(this.buffer);
				this.buffer = newBuf;
			}
			this.buffer[this.bufferLength++] = b;
		}
	}


	@Override
	protected final void engineUpdate(final byte[] inputBuf, final int inputOffset, final int inputLen) throws SignatureException {
			
			// any previously computed digest value is no longer valid
			this.digestValue = null;

			// hash through MS-CAPI unless pre-computed digest values are being buffered
			if (this.buffer == null) {
				try {
					initCapiHash();
				} catch (CapiException e) {
					throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
				}

				this.digest.update(inputBuf, inputOffset, inputLen);

			} else {

				// ensure that the buffer can hold the new data
				if (this.bufferLength + inputLen > this.buffer.length) {

					final byte[] newBuf;
					// If more than 8 bytes of room are already spare, the buffer grows to exactly
					// the needed size; otherwise it doubles, or grows to the needed size if that
					// is larger. Example: capacity 20, 0 used, 36 in gives exactly 36, so
					// engineSign takes the exact-fill path. Capacity 20, 16 used, 20 in gives
					// max(32, 36) = 36.
					if (this.buffer.length > this.bufferLength + 8) {

						// buffer length becomes total of all data so far
						newBuf = new byte[this.bufferLength + inputLen];

					} else {
						newBuf = new byte[Math.max(this.bufferLength << 1, this.bufferLength + inputLen)];
					}

					// bring old bytes from previous bufferLength over
					System.arraycopy(this.buffer, 0, newBuf, 0, this.bufferLength);
					// The superseded array is wiped after its bytes are copied.
					SecureUtils.wipe(this.buffer);
					this.buffer = newBuf;
				}


				// copy the input into the buffer
				try {
					System.arraycopy(inputBuf, inputOffset, this.buffer, this.bufferLength, inputLen);

				} catch (ArrayIndexOutOfBoundsException e) {

					/*
					 * can't happen (internal logic error)
					 * checked by length check above
					 */
					throw new EntrustLogicError(e);
				}

				this.bufferLength += inputLen;
			}
		}

	
	@Override
	protected final byte[] engineSign() throws SignatureException {
		
		try {

			// ensure that the hash object is initialized
			if (this.buffer == null) {
				try {
					initCapiHash();
				} catch (CapiException e) {
					throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
				}

				// final digest value
				this.digestValue = this.digest.digest();

			} else {

				// select the digest algorithm from the length of the buffered digest value
				final DigestAlgorithmInfo digestAlgInfo;
				// In buffered mode the algorithm is chosen only from the number of digest bytes
				// supplied, not from the digest info given to the constructor. An exactly full
				// buffer is used as it is. Otherwise it is first trimmed so that buffer.length
				// equals the data length. The accepted lengths are 20 (SHA-1), 28 (SHA-224), 32
				// (SHA-256), 36 (SHA-1 || MD5), 48 (SHA-384) and 64 (SHA-512). A 16-byte MD5 value
				// falls to the default case.
				if (this.bufferLength == this.buffer.length) {
					switch (this.buffer.length) {
						case (20): {
							digestAlgInfo = DigestAlgorithmInfo.SHA1;
							break;
						}
						case (36): {
							digestAlgInfo = DigestAlgorithmInfo.SSL3_SHAMD5;
							break;
						}
						case (28): {
							digestAlgInfo = DigestAlgorithmInfo.SHA224;
							break;
						}
						case (32): {
							digestAlgInfo = DigestAlgorithmInfo.SHA256;
							break;
						}
						case (48): {
							digestAlgInfo = DigestAlgorithmInfo.SHA384;
							break;
						}
						case (64): {
							digestAlgInfo = DigestAlgorithmInfo.SHA512;
							break;
						}
						default: {
							throw new SignatureException("The digest value passed in for processing is not of the appropriate length for this" +
									" digital signature algorithm; Supported digest lengths: [20], Provided digest length: " +
									this.buffer.length);
						}
					}
				} else {

					// trim the buffer to the buffered data
					final byte[] trim = new byte[this.bufferLength];
					System.arraycopy(this.buffer, 0, trim, 0, this.bufferLength);
					// The oversized array is wiped once the data is copied into the trimmed one.
					SecureUtils.wipe(this.buffer);
					this.buffer = trim;

					switch (this.buffer.length) {
						case (20): {
							digestAlgInfo = DigestAlgorithmInfo.SHA1;
							break;
						}
						case (36): {
							digestAlgInfo = DigestAlgorithmInfo.SSL3_SHAMD5;
							break;
						}
						case (28): {
							digestAlgInfo = DigestAlgorithmInfo.SHA224;
							break;
						}
						case (32): {
							digestAlgInfo = DigestAlgorithmInfo.SHA256;
							break;
						}
						case (48): {
							digestAlgInfo = DigestAlgorithmInfo.SHA384;
							break;
						}
						case (64): {
							digestAlgInfo = DigestAlgorithmInfo.SHA512;
							break;
						}
						default: {
							throw new SignatureException("The digest value passed in for processing is not of the appropriate length for this" +
									" digital signature algorithm; Supported digest lengths: [20], Provided digest length: " +
									this.buffer.length);
						}
					}
				}

				// initialize the digest to the appropriate type in this instance
				createCapiDigest(digestAlgInfo);
				try {
					// createCapiDigest has just replaced this.digest, so initCapiHash must create
					// its hash here. hashReady is false in buffered mode, because update never
					// calls initCapiHash and every sign ends in releaseResources.
					initCapiHash();
				} catch (CapiException e) {
					throw new SignatureException("Initialization of hashing object in MS-CAPI failed", e);
				}


				// set the supplied digest value directly as the hash value
				this.digest.getHash().setHashValue(this.buffer);
				// digestValue shares the buffer array, but getDigest hands out only clones. A zero
				// length makes the next updates start a new digest value in the same array.
				this.digestValue = this.buffer;
				this.bufferLength = 0;
			}
				
			// sign through MS-CAPI using the hash object
			return engineSignUsingCapiDigest(this.digest);
			
		} catch (CapiException e) {
			throw new SignatureException("An error occurred in MS-CAPI while attempting to sign", e);
		
		} finally {
			
			// release current hash object/key/provider handles so they are re-initialized when the next call to engineSign() occurs
			releaseResources();
		}
	}


	@Override
	protected final int engineSign(final byte[] outputBuffer, final int outputOffset, final int outputLen) throws SignatureException {
		
		// engineSign has already released resources and reset state. The whole signature is copied
		// starting at outputOffset, and System.arraycopy throws if it does not fit there.
		final byte[] derSig = engineSign();
		System.arraycopy(derSig, 0, outputBuffer, outputOffset, derSig.length);
		return derSig.length;
	}
	
	
	/**
	 * Called only after the hash exists and, in buffered mode, after its value has been set. The
	 * returned bytes become the result of engineSign.
	 */
	protected abstract byte[] engineSignUsingCapiDigest(CapiDigest capiDigest) throws CapiException;
	
	
	@Override
	protected final boolean engineVerify(final byte[] signature) throws SignatureException {
		
		// cannot do verification through CAPI
		throw new SignatureException("Signature verification is not supported through MS-CAPI");
	}
	
	
	@Override
	protected final boolean engineVerify(final byte[] signature, final int inputOffset, final int length) throws SignatureException {
		
		// cannot do verification through CAPI
		throw new SignatureException("Signature verification is not supported through MS-CAPI");
	}
	
	
	/**
	 * Initializes the hashing object, opening the signing key first if only its key provider info is known.
	 * 
	 * @throws CapiException 
	 */
	private void initCapiHash() throws CapiException {

		if (this.hashReady) {
			return;
		}

		// retrieve the key as necessary in the case that a key provider info was supplied
		if (this.keyProvInfo != null) {
			// releaseResources nulls key after every sign, so a key given as a CapiDummyPrivateKey
			// has its provider and key reopened from keyProvInfo for each signature. A key with no
			// keyProvInfo keeps the signingKey chosen in engineInitSign.
			if (this.key == null) {
				this.provider = CryptProvider.getInstance(this.keyProvInfo.getContainerName(), this.keyProvInfo.getProviderName(), this.keyProvInfo.getProviderType(), this.keyProvInfo.getFlags());
				this.key = CryptKey.getInstance(this.provider, KeySpec.AT_SIGNATURE);
				this.signingKey = (CapiRsaPrivateKey) CapiPrivateKey.getInstance(this.key);
			}
		}
		
		// create the hash in the signing key's provider
		this.digest.createCapiHash(this.signingKey.getCryptProvider());
		this.hashReady = true;
	}


	/**
	 * Closes the (optionally set) currently used key handle and provider handle/container context, as well as the hash handle if it is set.
	 * This method may be called to forcibly close all needed native resources in the MS-CAPI allocated data structures.
	 */
	private void releaseResources() {

		// release digest in store
		if (this.digest != null) {
			// The hash and key are closed before the provider in whose context they were created.
			this.digest.closeHash();
		}
		
		if (this.key != null) {
			this.key.close();
			this.key = null;
		}
		if (this.provider != null) {
			this.provider.close();
			this.provider = null;
		}
		// The digest object itself is kept. Only its hash handle must be recreated on the next
		// use.
		this.hashReady = false;
	}
}
