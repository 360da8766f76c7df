package iaik.security.rsa;

import iaik.asn1.ASN1;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This is the abstract superclass for a RSA signature algorithm for JCA default
 * implementation.
 */
public abstract class RSASignature extends Signature {

    /**
     * Return the name of the JCA signature algorithm, given the digest algorithm identifier.
     */
    static String getSignatureAlgorithmName(AlgorithmID signatureAlgorithmId)
    {
        return signatureAlgorithmId.getName() + "withRSA";
    }

    /**
     * Return a JCA message digest object given the signature algorithm
     * identifier and the message digest algorithm identifier.
     * If the algorithm can't be obtained, throw a SecurityException.
     */
    static MessageDigest getMessageDigest(AlgorithmID signatureAlgorithmId,
                                          com.solrator.toolkit.asn1.structures.AlgorithmID digestAlgorithmId)
    {
        try {
            // Any NoSuchAlgorithmException is turned into an unchecked SecurityException naming
            // both the signature and digest algorithms.
            return digestAlgorithmId.getMessageDigestInstance();
        } catch(NoSuchAlgorithmException e) {
            throw new SecurityException("The '" + getSignatureAlgorithmName(signatureAlgorithmId)
            + "' digital signature algorithm requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"
            + digestAlgorithmId.getJCAAlgName()
            + "' message digest algorithm: " + e.toString());
        }
    }

    /**
     * The RSA cipher used for signing and verification.
     */
    private Cipher cipher;

    /**
     * The message digest
     */
    protected MessageDigest hash = null;

    /**
     * The algorithm identifier.
     */
    private AlgorithmID algorithmId = null;

    /**
     * The template (header) of the encrypted signature.
     */
    private byte[] headerTemplate;

    /**
     * Constructor with initialisation of the algorithm identifier and the
     * message digest; builds the encoded template used for verification.
     */
    protected RSASignature(AlgorithmID algorithmId, MessageDigest hash) {
        // The JCA name is the digest algorithm name plus "withRSA", e.g. "SHAwithRSA" for the SHA
        // identifier.
        super(getSignatureAlgorithmName(algorithmId));

        this.algorithmId = algorithmId;
        this.hash = hash;

        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(this.algorithmId.toASN1Object());
        sequence.addComponent(new OCTET_STRING(new byte[hash.getDigestLength()]));
        // The template has the exact DER layout of the signed block, with a zero-filled digest of
        // the right length at its end; verification only overwrites those trailing bytes, so the
        // header never has to be rebuilt per call.
        this.headerTemplate = DerCoder.encode(sequence);
   }

    /**
     * Initializes this signature object with the specified public key for
     * verification operations.
     * 
     * @param publicKey
     *            the public key of the identity whose signature is going to be
     *            verified.
     * @exception java.security.InvalidKeyException
     *                if the key is not valid.
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            // The same padded RSA cipher serves both directions: decrypting with the public key
            // here recovers the encoded digest block the signer produced.
            this.cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
            this.cipher.init(Cipher.DECRYPT_MODE, publicKey);
        } catch(InvalidKeyException e) {
            // An InvalidKeyException passes through unchanged; every other failure, such as a
            // missing provider, is wrapped so callers see only InvalidKeyException.
            throw e;
        } catch(Exception e) {
            throw new InvalidKeyException("InitVerify error: " + e.toString());
        }
    }

    /**
     * Initializes this signature object with the specified private key for
     * signing operations.
     * 
     * @param privateKey
     *            the private key of the identity whose signature is going to be
     *            generated.
     * @exception java.security.InvalidKeyException
     *                if the key is not valid.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        try {
            this.cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
            // Encrypting with the private key is the signing operation; the result is the raw
            // signature.
            this.cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        } catch(InvalidKeyException e) {
            throw e;
        } catch(Exception e) {
            throw new InvalidKeyException("InitSign error: " + e.toString());
        }
    }

    /**
     * Returns the signature bytes of all the data fed to it.
     * 
     * @return the signature bytes of all the data fed to it.
     * @exception java.security.SignatureException
     *                if this signature object is not initialized properly.
     */
    protected byte[] engineSign() throws SignatureException {
        // Calling digest() resets the hash, so the next signature starts from empty data.
        byte[] digest = hash.digest();

        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(this.algorithmId.toASN1Object());
        sequence.addComponent(new OCTET_STRING(digest));
        byte[] message = null;
        try {
            // The signed block is the DER of SEQUENCE { algorithm identifier, OCTET STRING digest
            // }, the same layout as headerTemplate.
            message = new ASN1(sequence).toByteArray();
            return this.cipher.doFinal(message);
        } catch(Exception e) {
            throw new SignatureException("Signing error: " + e.toString());
        }
    }

    /**
     * Verifies the passed-in signature.
     * 
     * @param signature
     *            the signature bytes to be verified.
     * @return <code>true</code> if the signature was verified, <code>false</code>
     *         if not.
     * @exception java.security.SignatureException
     *                if this signature object is not initialized properly or the
     *                passed-in signature is improperly encoded or of the wrong
     *                type, etc.
     */
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // The hash is consumed and reset here even when decryption then fails.
        byte[] digest = hash.digest();
        byte[] decrypted = null;
        try {
            decrypted = this.cipher.doFinal(signature);
        } catch(Exception e) {
            throw new SignatureException("Signature decryption error: " + e.toString());
        }

        // This writes the fresh digest into the template in place. The template is shared across
        // calls, which is only correct because every call overwrites the same trailing
        // digest-length bytes.
        System.arraycopy(digest, 0, this.headerTemplate,
                         this.headerTemplate.length - digest.length, digest.length);

        // Verification is a byte-for-byte match of the whole decoded block, so any difference in
        // header encoding, parameters or length makes it return false rather than throw.
        return Arrays.equals(this.headerTemplate, decrypted);
    }
    
    /**
     * Updates the data to be signed or verified
     * using the specified byte.
     *
     * @param b the byte to use for the update.
     */
    protected void engineUpdate(byte b) {
        this.hash.update(b);
    }

    /**
     * Updates the data to be signed or verified, using
     * the specified array of bytes, starting at the
     * specified offset.
     *
     * @param b the array of bytes
     * @param off the offset to start from in the array of bytes
     * @param len the number of bytes to use, starting at offset
     */
    protected void engineUpdate(byte[] b, int off, int len) {
        this.hash.update(b, off, len);
    }

    /**
     * Sets the specified algorithm parameter to the specified
     * value. 
     */
    protected void engineSetParameter(java.lang.String param, java.lang.Object value) 
        throws java.security.InvalidParameterException {

        // No algorithm parameters are supported; both parameter calls always throw.
        throw new InvalidParameterException("Method not supported!");
    }
    
    /**
     * Gets the value of the specified algorithm parameter. 
     */
    protected Object engineGetParameter(String param) 
        throws java.security.InvalidParameterException {

        throw new InvalidParameterException("Method not supported!");
    }
}
