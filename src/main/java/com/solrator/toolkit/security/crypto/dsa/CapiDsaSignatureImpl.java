package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.credentials.CapiDsaPrivateKey;
import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithCapiDigestImpl;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * This class implements the base class for DSA signatures using signing hardware from a Microsoft CAPI device.
 */
abstract class CapiDsaSignatureImpl extends DigitalSignatureWithCapiDigestImpl
{
    /** 
     * Constructs an instance of <code>CapiDsaSignatureImpl</code> that will use the specified digest algorithm.
     *
     * <p>The <code>digestAlgInfo</code> argument can be <code>null</code>, and will be if the signature algorithm is "none".</p>
     * 
     * @param digestAlgInfo The digest algorithm to use, or <code>null</code> if this <code>CapiDsaSignatureImpl</code> has no digest operation.
     */
    CapiDsaSignatureImpl(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo)    
    {
        // A null digestAlgInfo means the input is signed as given, with no hashing.
        super(digestAlgInfo);
    }
    
    
    /**
     * Checks if the specified key can be used with this signature algorithm.
     *
     * <p>The specified key is checked to be of the correct type for this signature algorithm.</p>
     * 
     * @param key The key to check.
     * @return The key if the key can be used with this signature algorithm.
     * @throws InvalidKeyException If the key is not an MS-CAPI DSA private key.
     */
    @Override
    @SuppressWarnings("all") // hide cast warning
    protected CapiPrivateKey engineCheckKeyType(PrivateKey key) throws InvalidKeyException
    {
        // Only support DSA keys that exist on a CAPI device
        try { return (CapiDsaPrivateKey) key; }
        catch (ClassCastException ex) { throw new InvalidKeyException("Only MS-CAPI DSA keys are supported; key must be an instance of '" + CapiDsaPrivateKey.class.getName() + "'", ex); }
    }

    
    /**
     * Signs the specified <code>CapiDigest</code> with a signature algorithm and returns the signature value.
     * 
     * @param digest The <code>CapiDigest</code> that is to be used to generate the signature value; the digest value is guaranteed to be available.
     * @return The signature value.
     * @throws CapiException If signing fails.
     */
    @Override
    protected byte[] engineSignUsingCapiDigest(CapiDigest digest) throws CapiException
    {
        // Get the signed message digest
        byte[] signature = digest.getHash().getSignedHash();   
        // Convert the raw CAPI signature (S in the first half, R in the second half) to an ASN.1 encoded value
        byte[] temp = new byte[signature.length >>> 1];
        // Get R
        System.arraycopy(signature, temp.length, temp, 0, temp.length);
        // CAPI places S first and R second, the reverse of the PKCS#11 layout; the halves are
        // taken as unsigned. A 40-byte signature gives 20 bytes each.
        BigInteger r = new BigInteger(1, temp);
        // Get S
        System.arraycopy(signature, 0, temp, 0, temp.length);
        // temp is reused, so R must be converted to a BigInteger before S overwrites the buffer.
        BigInteger s = new BigInteger(1, temp);
        // Create signature value with ASN.1 encoding
        SEQUENCE seq = new SEQUENCE();
        // The DER SEQUENCE is R then S, the same order the software verifier reads with
        // getComponentAt(0) and (1).
        seq.addComponent(new INTEGER(r));
        seq.addComponent(new INTEGER(s));
        signature = DerCoder.encode(seq);
        return signature;
    }

}
