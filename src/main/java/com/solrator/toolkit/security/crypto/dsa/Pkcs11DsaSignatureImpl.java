package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the base class for DSA signatures using signing hardware from a PKCS#11 device.
 */
abstract class Pkcs11DsaSignatureImpl extends DigitalSignatureWithSoftDigestImpl
{
    //
    // instance variables
    //
    private TokenDSAPrivateKey tokenKey;
    /**
     * Set by initFromKey; it stays null only if initialisation failed.
     */
    DSAParams params;
    
    
    /** 
     * Constructs an instance of <code>Pkcs11DsaSignatureImpl</code> that will use the specified digest algorithm.
     * 
     * @param digestAlgInfo The digest algorithm to use, or <code>null</code> if this <code>Pkcs11DsaSignatureImpl</code> has no digest operation.
     */
    Pkcs11DsaSignatureImpl(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo)
    {
        super();
        // A null digestAlgInfo selects NONEwithDSA, where the caller supplies the digest.
        this.setDigestAlgInfo(digestAlgInfo);
    }

    
    /**
     * This method would be called to initialize this DSA signature algorithm for signature verification with the specified key; 
     * signature verification with PKCS#11 devices is not supported, so calling this method will result in a <code>RuntimeException</code> being thrown.
     * 
     * @param key The public key to be used when verifying the signature.
     * @param params The parameters (must be <code>null</code>). 
     * @throws RuntimeException Always, because signature verification with PKCS#11 devices is not supported.
     */
    @Override
    protected final void engineInit(PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        // Verification must go through the software implementation; only signing is done on the
        // token.
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    
    /**
     * Initializes this instance of <code>Pkcs11DsaSignatureImpl</code> for signature generation with the specified private key.
     * 
     * @param key The key to be used when generating the signature; it must be a DSA private key that exists on a PKCS#11 device.
     * @param params The parameters (must be <code>null</code>). 
     * @throws InvalidKeyException If the DSA private key is invalid for some reason. 
     */
    @Override
    protected void engineInit(PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        // Any previous key is cleared first, so a failed re-initialisation leaves no usable key.
        initFromKey(key, params);
    }

    
    /**
     * Signs the specified digest with this DSA signature algorithm and returns the signature value.
     * 
     * @param digest The data to sign.
     * @return The signed data.
     * @throws SignatureException If signing fails. 
     */
    @Override
    protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException
    {
        // Requires a prior successful engineInit with a token key; otherwise tokenKey is null.
        return this.signWithPkcs11(digest);
    }

    
    /**
     * Signs the specified digest with this DSA signature algorithm and copies the signature value into the specified buffer.
     * 
     * @param digest The data to sign.
     * @param buffer The buffer to store the signed data.
     * @param offset The offset into the buffer of the first signed byte.
     * @param length The number of bytes allocated to store the signed data.
     * @return The size of the signed data.
     * @throws SignatureException If signing fails or the buffer is too small. 
     */
    @Override
    protected final int engineSignUsingDigest(byte[] digest, byte[] buffer, int offset, int length) throws SignatureException
    {
        final byte[] signature = this.engineSignUsingDigest(digest);
        try {
            // Checked only after signing, so a short buffer still consumes a device signing
            // operation; the signature array is wiped either way.
            if (signature.length > length) throw new SignatureException("The output buffer is not large enough for the signature");
            System.arraycopy(signature, 0, buffer, offset, signature.length);
            return signature.length;
        }
        finally { SecureUtils.wipe(signature); }
    }

    
    /**
     * This method would be called to verify the specified signature with the public key specified in <code>engineInit</code>; 
     * signature verification with PKCS#11 devices is not supported, so calling this method always results in a <code>RuntimeException</code> being thrown.
     * 
     * @param digest The data to verify.
     * @param signature The signed data.
     * @return Never returns normally.
     * @throws SignatureException Never. 
     * @throws RuntimeException Always, because signature verification with PKCS#11 devices is not supported.
     */
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    
    /**
     * This method would be called to verify the specified signature with the public key specified in <code>engineInit</code>; 
     * signature verification with PKCS#11 devices is not supported, so calling this method always results in a <code>RuntimeException</code> being thrown.
     * 
     * @param digest The data to verify.
     * @param buffer The buffer containing the signed data.
     * @param offset The offset into the buffer of the first signed byte.
     * @param length The number of bytes of signed data.
     * @return Never returns normally.
     * @throws SignatureException Never. 
     * @throws RuntimeException Always, because signature verification with PKCS#11 devices is not supported.
     */
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] buffer, int offset, int length) throws SignatureException
    {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    
    /** 
     * Initializes this object for signature or verification with the specified key and parameters.
     * 
     * @throws InvalidKeyException If the key is invalid.
     */
    @SuppressWarnings("all")    // disable cast warning
    private void initFromKey(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        // Parameters are generally not allowed for DSA
        if (params != null) throw new InvalidKeyException("Invalid parameters for an DSA signature algorithm; parameters are not supported");

        // Cleared before validation so an exception cannot leave the previous key in place.
        this.tokenKey = null;

        // If the key is not a DSA private key existing on a PKCS#11 device then fail
        if (!(key instanceof TokenDSAPrivateKey)) throw new InvalidKeyException("This DSA signature algorithm implementation only operates with DSA keys that exist on a PKCS#11 device; unsupported key found." +
            key.getClass().getName() + ")");

        // Validate and save the DSA private key
        try {
            this.tokenKey = (TokenDSAPrivateKey) key;
            // getParams may throw at run time for token keys; that is reported as an invalid key.
            this.params = this.tokenKey.getParams();
        }
        catch (RuntimeException ex) { throw new InvalidKeyException("Unable to extract the DSA domain parameters from the DSA private key", ex); }
        final DSAParams keyParams = this.tokenKey.getParams();
        // Token keys without domain parameters are rejected even though the device itself would
        // not need them.
        if (keyParams == null) throw new InvalidKeyException("The DSA private key is invalid", new InvalidAlgorithmParameterException("DSA domain parameters are missing"));
        this.params = keyParams;
    }
   
    
    /** 
     * Signs the specified digest.
     * 
     * @param digest The digest to sign.
     * @throws SignatureException If signing fails.
     */
    private byte[] signWithPkcs11(byte[] digest) throws SignatureException
    {
        JNIPKCS11 jniPKCS11 = null;
        try { jniPKCS11 = this.tokenKey.getPKCS11LibraryConnection().getJNIPKCS11(); }
        catch (UserFatalException ex) { throw new SignatureException("Unable to access the PKCS#11 device", ex); }
        // Sign the digest
        long session = 0L; 
        // The device object handle identifies the key to the signing mechanism.
        long signerClientID = this.tokenKey.getObjectHandle();
        long slotID = this.tokenKey.getSlotID(); 
        byte[] signature;
        // The session is released in finally even when signInit or sign fails.
        try {
            // Get a temporary session
            session = jniPKCS11.getTemporarySession(slotID);
            // Init with mechanism CKM_DSA
            jniPKCS11.signInit(session, 17L, signerClientID);
            // Sign
            signature = jniPKCS11.sign(session, digest);
        }
        catch (UserFatalException ex) { throw new SignatureException("Signing on the PKCS#11 device failed", ex); }
        finally { jniPKCS11.releaseTemporarySession(slotID, session); }
        // Convert the raw PKCS#11 signature (R in the first half, S in the second half) to an ASN.1 encoded value
        byte[] temp = new byte[signature.length >>> 1];
        // Get R
        System.arraycopy(signature, 0, temp, 0, temp.length);
        // PKCS#11 returns R in the first half and S in the second; a 40-byte result gives 20-byte
        // R and S, read as unsigned.
        BigInteger r = new BigInteger(1, temp);
        // Get S
        System.arraycopy(signature, temp.length, temp, 0, temp.length);
        // temp is reused, so R must be converted before this copy.
        BigInteger s = new BigInteger(1, temp);
        // Create signature value with ASN.1 encoding
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(r));
        seq.addComponent(new INTEGER(s));
        // Re-encoded as a DER SEQUENCE of R and S so the output matches the software and CAPI
        // implementations.
        signature = DerCoder.encode(seq);
        return signature;
    }
}
