/*
 * Holds one recipient's part of a key-agreement exchange: a recipient identifier and the content
 * encryption key wrapped under a key derived by key agreement, encoded as a SEQUENCE of the
 * identifier and an OCTET STRING. On the sending side, encryptKey derives the key encryption key
 * from a private key and the stored originatorKey. It then wraps the content key once and records
 * the wrap algorithm inside the key agreement AlgorithmID. On the receiving side, decryptKey
 * derives the key from the keys and algorithms it is given and unwraps encryptedKey. Both paths
 * map the wrap algorithm to a cipher name and key size and leave derivation, wrapping and
 * unwrapping to the SecurityProvider.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.RC2WrapParameterSpec;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/***
 * This class implements an ASN1 Type holding a recipient identifier and an encrypted key
 */

class KeyAgreeRecipientInfo2 implements ASN1Type
{
    
    // Attributes
    
    CertificateIdentifier recipientIdentifier;
    
    /**
     * Null until encryptKey wraps a key or decode or a constructor sets it; encryptKey treats a
     * non-null value as work already done.
     */
    byte[] encryptedKey;
    
    /**
     * Used as the public half of the key agreement in encryptKey; decode does not touch it.
     */
    PublicKey originatorKey;
    
    
    // Constructors
    
    public KeyAgreeRecipientInfo2()
    {
    }
    
    
    public KeyAgreeRecipientInfo2(CertificateIdentifier ci, byte[] encryptedKey)
    {
        this.recipientIdentifier = ci;
        this.encryptedKey = encryptedKey;
    }
    
    
    public KeyAgreeRecipientInfo2(CertificateIdentifier ci, PublicKey originatorKey)
    {
        this.recipientIdentifier = ci;
        this.originatorKey = originatorKey;
    }
    
    
    public KeyAgreeRecipientInfo2(ASN1Object asn1)
    throws CodingException
    {
        decode(asn1);
    }
    
    
    // Methods
    
    public void decode(ASN1Object asn1)
    throws CodingException
    {
        // Component 0 goes to RecipientIdentifierCoder to rebuild the CertificateIdentifier;
        // component 1 must carry a byte[] value, otherwise the cast fails with ClassCastException
        // rather than CodingException.
        ASN1Object kari = asn1.getComponentAt(0); // the recipient identifier
        this.recipientIdentifier = (new RecipientIdentifierCoder(kari)).getCertificateIdentifier();
        byte[] os = (byte[]) asn1.getComponentAt(1).getValue();
        this.encryptedKey = os;
    }
    
    
    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();
        // The order must mirror decode: identifier first, wrapped key second.
        sequence.addComponent((new RecipientIdentifierCoder(recipientIdentifier)).toASN1Object());
        sequence.addComponent(new OCTET_STRING(encryptedKey));
        return sequence;
    }
    
    
    /***
     * Calculate (according to CMS-Standard) the shared key encryption key
     * and wrap the key to be encrypted in it.
     *
     * @param theKey the content encryption key to be wrapped
     * @param sharedKeyEncryptionAlgID the key agreement algorithm; receives the key wrap algorithm as parameter
     * @param recipientPrivateKey the private key used in the key agreement
     * @param wrapAlgID input - the used algorithm to wrap the shared key, output - containing parameters filled in by the provider
     * @param keyWrapKeySize size of the key to be used for the key wrap algorithm (used for RC2)
     * @param userKeyingMaterial the user keying material, if any
     * @param securityProvider the security provider to be used
     * @return the generated shared key encryption key, or null if the key has already been encrypted
     */
    public SecretKey encryptKey(SecretKey theKey, AlgorithmID sharedKeyEncryptionAlgID, PrivateKey recipientPrivateKey,
    AlgorithmID wrapAlgID, int keyWrapKeySize, byte[] userKeyingMaterial, SecurityProvider securityProvider)
    throws CMSException
    {
        // Makes the wrapping happen at most once per instance: a later call returns null and
        // leaves encryptedKey and both AlgorithmIDs unchanged, so callers must read null as
        // nothing new.
        if (encryptedKey != null)
        {
            // already done
            return null;
        }
        
        // get key encryption algorithm
        String keyWrapAlg = null;
        // Starts from the caller's size, but only the RC2 branch reads it; every other branch
        // overwrites it with a fixed size.
        int keySize = keyWrapKeySize;
        AlgorithmParameters wrapAlgParameters = null;
        SecretKey keyEncryptionKey;
        // check for legal key wrap algorithm
        try
        {
            if (wrapAlgID == null)
            {
                // the key wrap algorithm could be specifed in parameters:
                try {
                	// Without a given wrap algorithm it must be encoded as the parameter of the
                	// key agreement AlgorithmID; a missing or undecodable parameter ends as a
                	// CMSException, which the outer catch wraps again, so the caller sees "Error
                	// creating shared key encryption key" with the parameter messages as nested
                	// causes.
                	ASN1Object parameters = sharedKeyEncryptionAlgID.getParameter();
                	try {                		
	                    if (parameters == null )
	                    {
	                        throw new CodingException("Parameters are missing (null)");
	                    }
	                    wrapAlgID = new AlgorithmID(parameters);
                	} catch(CodingException ex) {
						throw new CMSException("Parameters must contain an algorithm identifier for a key wrap algorithm", ex);
					}
                } catch(CMSException ex) {
                    throw new CMSException("Invalid key encryption algorithm (key agreement algorithm) parameter for '" + sharedKeyEncryptionAlgID.getName() + "'", ex);
                }
            }
            // The chain maps the wrap algorithm to the cipher name and key size passed to key
            // derivation; for example, aes_192_wrap gives "AES" and 192, and cms_3DES_wrap gives
            // "DESede" and 192.
            if (wrapAlgID.equals(AlgorithmID.aes_128_wrap))
            {
                keyWrapAlg = "AES";
                keySize = 128;
            }
            else if (wrapAlgID.equals(AlgorithmID.aes_192_wrap))
            {
                keyWrapAlg = "AES";
                keySize = 192;
            }
            else if (wrapAlgID.equals(AlgorithmID.aes_256_wrap))
            {
                keyWrapAlg = "AES";
                keySize = 256;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_3DES_wrap))
            {
                keyWrapAlg = "DESede";
                keySize = 192;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_rc2_wrap))
            {
                keyWrapAlg = "RC2";
                // Smaller sizes are raised: a keyWrapKeySize of 40 derives a 128-bit key, while a
                // larger value such as 256 is kept.
                if (keySize < 128)
                {
                    keySize = 128;
                }
                
                // RC2 requires parameters for key wrap:
                RC2WrapParameterSpec spec = new RC2WrapParameterSpec(keyWrapKeySize);
                
                // The RC2 parameters are set on wrapAlgID so they are encoded into the key
                // agreement parameter below and are also passed to wrapKey; any failure here is
                // reported as a CMSException by the outer catch.
                wrapAlgParameters = AlgorithmParameters.getInstance("RC2WrapRC2", "IAIK");
                wrapAlgParameters.init(spec);
                
                // set parameters in wrapAlgId
                wrapAlgID.setAlgorithmParameters(wrapAlgParameters);
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_idea_wrap))
            {
                keyWrapAlg = "IDEA";
                keySize = 128;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_cast5_wrap))
            {
                keyWrapAlg = "CAST128";
                keySize = 128;
            }
            else
            {
                // An unknown algorithm raises NoSuchAlgorithmException, which the outer catch
                // turns into a CMSException.
                throw new NoSuchAlgorithmException("Unsupported key wrap algorithm '" + wrapAlgID.getName() + "'");
            }
            
            // calculate shared key encryption key
            keyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(sharedKeyEncryptionAlgID, recipientPrivateKey, originatorKey, wrapAlgID,
            keySize, userKeyingMaterial, keyWrapAlg);
        }
        catch(Exception ex)
        {
            throw new CMSException("Error creating shared key encryption key", ex);
        }
        
        // store the key wrap algorithm identifier as parameter of the key encryption algorithm
        if (wrapAlgID.getParameter() == null)
        {
            // The caller's sharedKeyEncryptionAlgID is changed in place to carry a clone of
            // wrapAlgID, so that a receiver calling decryptKey with a null wrapAlgID can recover
            // it; the toASN1Object(false) form is used only when the wrap AlgorithmID has no
            // parameter.
            sharedKeyEncryptionAlgID.setParameter(((AlgorithmID) wrapAlgID.clone()).toASN1Object(false));
        }
        else
        {
            sharedKeyEncryptionAlgID.setParameter(((AlgorithmID) wrapAlgID.clone()).toASN1Object());
        }
        
        // wrap the content encryption key with the shared key encryption key
        try
        {
            // wrapAlgParameters is non-null only for RC2; once encryptedKey is set, later calls
            // return null.
            encryptedKey = securityProvider.wrapKey(theKey, wrapAlgID, keyEncryptionKey, wrapAlgParameters);
        }
        catch(Exception ex)
        {
            throw new CMSException("Error wrapping content encryption key", ex);
        }
        // The derived key is returned to the caller, while the wrapped content key stays in
        // encryptedKey for encoding.
        return keyEncryptionKey;
    }
    
    
    public SecretKey decryptKey(AlgorithmID sharedKeyEncryptionAlgID, AlgorithmID wrapAlgID, PrivateKey senderPrivateKey, PublicKey recipientPublicKey,
    byte[] userKeyingMaterial, SecurityProvider securityProvider)
    throws CMSException
    {
        // Runs the sending path in reverse: the wrap algorithm comes from the argument or the key
        // agreement parameter, and the derived key unwraps the stored encryptedKey, which must
        // already be set, for example by decode.
        SecretKey keyEncryptionKey; // the shared key encryption key
        AlgorithmParameters wrapAlgParameters = null;
        String keyWrapAlg = null;
        int keySize = 0;
        // check given key wrap algorithm
        try
        {
            if (wrapAlgID == null)
            {
                // the key wrap algorithm could be specifed in parameters:
                try {
            	ASN1Object parameters = sharedKeyEncryptionAlgID.getParameter();
            	try{
            		if (parameters == null )
            		{
            			throw new CodingException("Parameters are missing (null)");
            		}
            		wrapAlgID = new AlgorithmID(parameters);
            	} catch(CodingException ex) {
            		throw new CMSException("Parameters must contain an algorithm identifier for a key wrap algorithm", ex);
            	}
                } catch(CMSException ex) {
                    throw new CMSException("Invalid key encryption algorithm (key agreement algorithm) parameter for '" + sharedKeyEncryptionAlgID.getName() + "'", ex);
                }
            }
            
            try
            {
                // Unlike encryptKey, parameters are read from the encoded wrapAlgID for every
                // algorithm, so RC2 parameters written by encryptKey are used again when
                // unwrapping.
                wrapAlgParameters = securityProvider.getAlgorithmParameters(wrapAlgID);
            }
            catch(Exception ex)
            {
                throw new CMSException("Invalid key wrap algorithm parameter for '" +
                wrapAlgID.getName() + "': Error occurred when attempting to parse parameters from encoded format", ex);
            }
            
            if (wrapAlgID.equals(AlgorithmID.aes_128_wrap))
            {
                keyWrapAlg = "AES";
                keySize = 128;
            }
            else if (wrapAlgID.equals(AlgorithmID.aes_192_wrap))
            {
                keyWrapAlg = "AES";
                keySize = 192;
            }
            else if (wrapAlgID.equals(AlgorithmID.aes_256_wrap))
            {
                keyWrapAlg = "AES";
                keySize = 256;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_3DES_wrap))
            {
                keyWrapAlg = "DESede";
                keySize = 192;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_rc2_wrap))
            {
                keyWrapAlg = "RC2";
                // RC2 always derives 128 bits on this side, whatever size the sender asked for.
                keySize = 128;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_idea_wrap))
            {
                keyWrapAlg = "IDEA";
                keySize = 128;
            }
            else if (wrapAlgID.equals(AlgorithmID.cms_cast5_wrap))
            {
                keyWrapAlg = "CAST128";
                keySize = 128;
                ASN1Object param = wrapAlgID.getParameter();
                // Only CAST128 reads a key size from the encoding: an INTEGER parameter of 80
                // derives an 80-bit key, and an absent or non-INTEGER parameter keeps 128.
                if (param != null && param.isA(ASN.INTEGER))
                {
                    // key size is specified for CAST128
                    keySize = ((BigInteger) param.getValue()).intValue();
                }
            }
            else
            {
                throw new NoSuchAlgorithmException("Unsupported key wrap algorithm '" + wrapAlgID.getName() + "'");
            }
            
            
            if (recipientPublicKey instanceof EcOriginatorPublicKey)
            {
                // An EcOriginatorPublicKey is first converted with help of senderPrivateKey, so
                // the provider receives a plain EC public key as the peer key.
                recipientPublicKey = ((EcOriginatorPublicKey) recipientPublicKey).convertToECPublicKey(senderPrivateKey);
            }
            
            // create shared key encryption key
            keyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(sharedKeyEncryptionAlgID,
            senderPrivateKey, recipientPublicKey, wrapAlgID, keySize, userKeyingMaterial, keyWrapAlg);
        }
        catch(Exception ex)
        {
            throw new CMSException("Error creating shared key encryption key", ex);
        }
        // unwrap the key
        try
        {
            // "RAW" is passed as the algorithm name of the unwrapped key; a wrongly derived key or
            // corrupted encryptedKey surfaces here as a CMSException.
            return securityProvider.unwrapKey(encryptedKey, wrapAlgID, keyEncryptionKey,
            wrapAlgParameters, "RAW");
        }
        catch(Exception ex)
        {
            throw new CMSException("Error unwrapping content encryption key", ex);
        }
    }
    
    
    public boolean isRecipientEncryptedKeyFor(CertificateIdentifier ci)
    {
        // recipientIdentifier must have been set by decode or a constructor; after the no-argument
        // constructor it is null and this call throws NullPointerException.
        return recipientIdentifier.equals(ci);
    }
    
    
    public byte[] getEncryptedKey()
    {
        return encryptedKey;
    }
    
    
    public CertificateIdentifier getKeyAgreeRecipientIdentifier()
    {
        return recipientIdentifier;
    }
    
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("rid: " + recipientIdentifier + "\n");
        // A null key is shown as "not set"; the output ends with "..." and no line break.
        buffer.append("encryptedKey: " + ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
        
        return buffer.toString();
    }
    
    
    KeyAgreeRecipientInfo2 copy()
    {
        KeyAgreeRecipientInfo2 copy = new KeyAgreeRecipientInfo2();
        if (encryptedKey != null)
        {
            copy.encryptedKey = new byte[encryptedKey.length];
            // The wrapped key bytes are copied so each instance can change its own array, while
            // recipientIdentifier and originatorKey are shared references.
            System.arraycopy(encryptedKey, 0, copy.encryptedKey, 0, encryptedKey.length);
        }
        copy.recipientIdentifier = recipientIdentifier;
        copy.originatorKey = originatorKey;
        return copy;
    }
}
