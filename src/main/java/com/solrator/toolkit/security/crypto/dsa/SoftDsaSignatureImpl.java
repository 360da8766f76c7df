package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the base class for DSA signatures using software keys.
 */
abstract class SoftDsaSignatureImpl extends DigitalSignatureWithSoftDigestImpl
{
    //
    // instance variables
    //
    private BigInteger privateValue;
    /**
     * Only one of privateValue and publicValue is set at a time; initFromKey clears both first.
     */
    private BigInteger publicValue;
    DSAParams params;

    
    /** 
     * Constructs an instance of <code>SoftDsaSignatureImpl</code> that will use the specified digest algorithm.
     *
     * <p>The <code>digestAlgInfo</code> argument can be <code>null</code>, and will be if the signature algorithm is "none".</p>
     * 
     * @param digestAlgInfo The digest algorithm to use, or <code>null</code> if this <code>SoftDsaSignatureImpl</code> has no digest operation.
     */
    SoftDsaSignatureImpl(DigestAlgorithmInfo digestAlgInfo)    
    {
        super();
        this.setDigestAlgInfo(digestAlgInfo);
    }


    /**
     * Instantiates a DSA signature implementation.
     * 
     * @param implClassName The name of the implementation class; this class must extend <code>DigitalSignatureImpl</code>.
     * @return The <code>DigitalSignatureImpl</code> that was instantiated.
     * @throws RuntimeException If the implementation could not be instantiated.
     */
    static DigitalSignatureImpl loadImpl(String implClassName) throws RuntimeException
    {
        // Runs privileged so reflective loading works under a security manager; every checked or
        // run-time failure is wrapped as a RuntimeException.
        try { return AccessController.doPrivileged(new SignatureImplLoader(implClassName)); }
        catch (Exception ex) { throw new RuntimeException("Unable to instantate an instance of the DSA signature implementation '" + implClassName + "'", ex); }
    }

    
    /**
     * Initializes this instance of <code>SoftDsaSignatureImpl</code> for signature verification with the specified key.
     * 
     * @param key The key to be used when verifying the signature.
     * @param params The parameters (must be <code>null</code>). 
     * @throws InvalidKeyException If the key is invalid. 
     */
    @Override
    protected void engineInit(PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        // The same initFromKey handles both directions; the key type decides whether signing or
        // verifying state is set.
        this.initFromKey(key, params);
    }

    
    /**
     * Initializes this instance of <code>SoftDsaSignatureImpl</code> for signature generation with the specified private key.
     * 
     * @param key The key to be used when generating the signature.
     * @param params The parameters (must be <code>null</code>). 
     * @throws InvalidKeyException If the key is invalid. 
     */
    @Override
    protected void engineInit(PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        this.initFromKey(key, params);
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
        return this.signDigest(digest);
    }

    /**
     * Signs the specified digest with this DSA signature algorithm and copies the signature value into the specified buffer.
     * 
     * @param digest The data to sign.
     * @param buffer The buffer to store the signed data.
     * @param offset The offset into the buffer of the first signed byte.
     * @param length The number of bytes allocated to store the signed data.
     * @return The size of the signed data.
     * @throws SignatureException If signing fails. 
     */
    @Override
    protected final int engineSignUsingDigest(byte[] digest, byte[] buffer, int offset, int length) throws SignatureException
    {
        final byte[] signature = this.signDigest(digest);
        try { 
            // No length check: a buffer too small makes arraycopy throw IndexOutOfBoundsException,
            // not SignatureException.
            System.arraycopy(signature, 0, buffer, offset, signature.length);
            return signature.length;
        }
        finally { SecureUtils.wipe(signature); }
    }

    
    /**
     * Verifies the specified signature with this DSA signature algorithm.
     * 
     * @param digest The data to verify.
     * @param signature The signed data.
     * @return True if the signature is valid; otherwise false.
     * @throws SignatureException If verification fails.
     */
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException
    {
        return this.verifySignature(digest, signature);
    }

    
    /**
     * Verifies the specified signature with this DSA signature algorithm.
     * 
     * @param digest The data to verify.
     * @param buffer The buffer containing the signed data.
     * @param offset The offset into the buffer of the first signed byte.
     * @param length The number of bytes of signed data.
     * @return True if the signature is valid; otherwise false.
     * @throws SignatureException If verification fails.
     */
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] buffer, int offset, int length) throws SignatureException
    {
        // Copied out so DER decoding sees exactly length bytes; the copy is wiped afterwards.
        final byte[] signature = new byte[length];
        System.arraycopy(buffer, offset, signature, 0, length);
        try { return this.verifySignature(digest, signature); }
        finally { SecureUtils.wipe(signature); }
    }

    
    /** 
     * Initializes this object for signature or verification with the specified key and parameters.
     * 
     * @throws InvalidKeyException If the key is invalid (e.g. because the key usage does not include signing).
     */
    @SuppressWarnings("all")    // disable cast warning
    private void initFromKey(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        // Parameters are generally not allowed for DSA
        if (params != null) throw new InvalidKeyException("Invalid parameters for an DSA signature algorithm; parameters are not supported");

        // Reset before type checks so a rejected key leaves neither value nor params from an
        // earlier init.
        this.privateValue = this.publicValue = null;
        this.params = null;

        // Only support software DSA keys
        if (key instanceof DSAPrivateKey) this.setPrivateKey((DSAPrivateKey) key);
        else if (key instanceof DSAPublicKey) this.setPublicKey((DSAPublicKey) key);
        else if (key instanceof DsaConfinedPrivateKey) {
            // Confined key: ensure the key is allowed to be used for the requested purpose and get an iaik.security.dsa.DSAPrivateKey for that key so we can generate signatures
            final DsaConfinedPrivateKey confinedKey = (DsaConfinedPrivateKey) key;
            // Keys can be bound to usages, so check the usage
            if (!confinedKey.isSigningAllowed()) throw new InvalidKeyException("An attempt was made to sign, but signing is not permitted by the key usage bound to this confined DSA private key");
            // Extract the private key from the confined key so this key can be used to sign
            this.setPrivateKey(confinedKey.toIaikPrivateKey());
        }
        else throw new InvalidKeyException("This DSA signature algorithm implementation only operates with certain DSA keys that exist in software (memory); unsupported key found (" + key.getClass().getName() + ")");
    }
    
    
    /** 
     * Sets the public key to use when verifying signatures.
     */
    private void setPublicKey(DSAPublicKey key) throws InvalidKeyException
    {
        // Verification needs only y and the domain parameters.
        this.publicValue = key.getY();
        this.params = key.getParams();
        // Validate
        if (this.params == null) throw new InvalidKeyException("The DSA private key is invalid", new InvalidAlgorithmParameterException("DSA domain parameters are missing"));
    }
    
    
    /** 
     * Sets the private key to use when signing data.
     */
    private void setPrivateKey(DSAPrivateKey key) throws InvalidKeyException
    {
        // Confined keys arrive here as IAIK keys built from the combined parts; x stays in this
        // field until the next init.
        this.privateValue = key.getX();
        this.params = key.getParams();
    }
    
    
    /** 
     * Signs the specified digest.
     * 
     * @param digest The digest to sign.
     * @throws SignatureException If signing fails.
     */
    private byte[] signDigest(byte[] digest) throws SignatureException
    {
        final BigInteger p = this.params.getP();
        final BigInteger q = this.params.getQ();
        final BigInteger g = this.params.getG();
        // Discard some PRNG output, then build the random k value from two random blocks of the byte size of q
        final SecureRandom prng = this.getPrng();
        // The ten discarded bytes are drawn before k, so changing their count changes every k for
        // a given PRNG state.
        final byte[] discard = new byte[10];
        // Round up to whole bytes: a 160-bit q gives 20 bytes, so k is 40 bytes before reduction.
        final int byteSize = (q.bitLength() + 7) / 8;
        final byte[] k1 = new byte[byteSize];
        final byte[] k2 = new byte[byteSize];
        final byte[] k = new byte[k1.length * 2];
        prng.nextBytes(discard);
        prng.nextBytes(k1);
        prng.nextBytes(k2);
        System.arraycopy(k1, 0, k, 0, k1.length);
        System.arraycopy(k2, 0, k, k1.length, k2.length);
        // Compute the signature values r and s
        final BigInteger kr = new BigInteger(1, k).mod(q);
        final BigInteger r = g.modPow(kr, p).mod(q);
        // s = k^-1 (H + x*r) mod q; the digest is read as an unsigned big-endian integer,
        // truncated to the bit length of q.
        final BigInteger s = kr.modInverse(q).multiply(digestToInteger(digest, q).add(this.privateValue.multiply(r))).mod(q);
        SEQUENCE signature = new SEQUENCE();
        signature.addComponent(new INTEGER(r));
        signature.addComponent(new INTEGER(s));
        // The DER SEQUENCE of R then S is the format verifySignature expects.
        return DerCoder.encode(signature);
    }


    /** 
     * Verifies the specified signature.
     * 
     * @param digest The digest to verify.
     * @param signature The DER-encoded signature.
     * @throws SignatureException If verification fails.
     */
    private boolean verifySignature(byte[] digest, byte[] signature) throws SignatureException
    {
        final BigInteger r;
        final BigInteger s;
        // Parse the signature to obtain the R and S values
        try {
            // Any decoding or cast failure, including fewer than two components, yields false
            // rather than an exception.
            final SEQUENCE signatureValue = (SEQUENCE) DerCoder.decode(signature);
            r = (BigInteger) ((INTEGER) signatureValue.getComponentAt(0)).getValue();
            s = (BigInteger) ((INTEGER) signatureValue.getComponentAt(1)).getValue();
        }
        catch (Exception ex) { return false; }
        // Perform the DSA verification
        final BigInteger p = this.params.getP();
        final BigInteger q = this.params.getQ();
        final BigInteger g = this.params.getG();
        // Both values must lie in [1, q-1]; this also keeps modInverse from failing on s = 0.
        if (r.signum() != 1 || s.signum() != 1 || r.compareTo(q) >= 0 || s.compareTo(q) >= 0) return false;
        final BigInteger w = s.modInverse(q); 
        final BigInteger u1 = digestToInteger(digest, q).multiply(w).mod(q);
        final BigInteger u2 = r.multiply(w).mod(q);
        // Checks r == (g^u1 * y^u2 mod p) mod q with w = s^-1 mod q, u1 = H*w mod q and u2 = r*w
        // mod q.
        return r.equals(g.modPow(u1, p).multiply(this.publicValue.modPow(u2, p)).mod(p).mod(q));
    }


    /** 
     * Converts the digest to an integer using only its leftmost bits, up to the bit length of q.
     */
    private static BigInteger digestToInteger(byte[] digest, BigInteger q)
    {
        final BigInteger h = new BigInteger(1, digest);
        final int excess = digest.length * 8 - q.bitLength();
        return excess > 0 ? h.shiftRight(excess) : h;
    }
}
