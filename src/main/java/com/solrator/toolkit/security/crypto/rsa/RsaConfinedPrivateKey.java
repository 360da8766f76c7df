package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;

/**
 * An RSA private key held in confined form.
 * 
 * The key material is recovered from the confined form only for the duration
 * of each private key operation, and the recovered copy is wiped afterwards.
 */
public abstract class RsaConfinedPrivateKey extends ConfinedPrivateKey implements RSAKey {
    private static final long serialVersionUID = 0L;

    /**
     * Factory method for constructing an Exportable view of a confined
     * RSA key.
     * 
     * @param confinedKey the byte[][] that contains the confined
     * form of the RSA key
     * @param keyUsage the key usage extension specifying what
     * cryptographic purposes this key can be used for
     * @return exportable form of the key
     * @throws InvalidKeyException if the confinedKey cannot be used
     */
    public static ConfinedPrivateKey.Exportable getExportableInstance(byte[][] confinedKey, KeyUsage keyUsage)
	    throws InvalidKeyException {
        return (new ExportableRsaPrivateKey(confinedKey, keyUsage));
    }

    /**
     * Returns the secret key material as an unconfined byte[], obtained by
     * XOR-ing the masked part with a mask derived from the seed part.
     * The array returned from this method should be wiped when it is no
     * longer needed.
     */
    static byte[] recoverKeyBytes(byte[][] keyParts) {
        // Output byte i is the mask byte i XOR keyParts[1][i], so the result has the length of
        // keyParts[1]; the mask and the hasher are wiped even when hashing fails.
        ExtendedHasher hasher = new ExtendedHasher();
        byte[] keyBytes = new byte[keyParts[1].length];
        
        byte[] tempKeyBytes = null;
        try {
            hasher.setInput(keyParts[0]);
            // The mask is stretched from the seed in keyParts[0] to exactly the masked key's
            // length.
            tempKeyBytes = hasher.getOutput(keyBytes.length, 1);
            
            for (int i = 0;i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)((tempKeyBytes[i]&0xff) ^ (keyParts[1][i]&0xff));
            }
        } finally {
            hasher.wipe();
            hasher = null;
            SecureUtils.wipe(tempKeyBytes);
            tempKeyBytes = null;
        }
        return keyBytes;
    }

    /**
     * Confined form of the key: the mask seed in [0] and the masked key
     * encoding in [1].
     */
    transient byte[][] keyParts;

    /**
     * The modulus of the RSA key.
     */
    BigInteger modulus;

    /**
     * Creates the key from its confined form and its KeyUsage extension.
     * @param confinedKey the byte[][] that contains the confined
     * form of the RSA key
     * @param keyUsage the key usage extension specifying what
     * cryptographic purposes this key can be used for
     */
    public RsaConfinedPrivateKey(byte[][] confinedKey, KeyUsage keyUsage) {
        super(keyUsage);

        keyParts = confinedKey;
    }

    /**
     * Returns the modulus from the key material.
     */
    @Override
    public final BigInteger getModulus() {
        return modulus;
    }

    @Override
    public final String getAlgorithm() {
        return "RSA";
    }
    
    /**
     * Implements ConfinedPrivateKey.destroyCriticalData()
     */
    @Override
    public final void destroyCriticalData() {
        // Wiping before nulling clears the arrays for any other holder of them; after this call
        // every private key operation fails, because keyParts is null.
        if (keyParts != null) {
            SecureUtils.wipe(keyParts[0]);
            keyParts[0] = null;
            SecureUtils.wipe(keyParts[1]);
            keyParts[1] = null;
            keyParts = null;
        }
    }

    /**
     * Recovers the key material into a temporary RSAPrivateKey for a
     * private key operation.
     */
    final RSAPrivateKey toRsaPrivateKey() throws InvalidKeyException {
        // The recovered encoding lives only inside this method and is wiped in the finally block,
        // whether or not parsing succeeds.
        byte[] keyBytes = recoverKeyBytes(keyParts);
        
        RSAPrivateKey privateKey = null;
        try {
            privateKey = new RSAPrivateKey(keyBytes);
        }
        catch (InvalidKeyException cause) {
            // A bad encoding is reported as an InvalidKeyException that keeps the parser's
            // exception as its cause.
            throw new InvalidKeyException("The Entrust private key does not represent a properly encoded RSA private key", cause);
        }
        finally {
            SecureUtils.wipe(keyBytes);
            keyBytes = null;
        }
        return privateKey;
    }

    /**
     * Decrypts the input with the recovered private key and returns the
     * result normalized to the length of the modulus.
     * 
     * @throws BadPaddingException if the private key cannot be recovered
     */
    synchronized byte[] decryptPadded(byte[] input, int inOffset, int inputLength, int outOffset, byte[] out, SecureRandom prng)
            throws BadPaddingException {
        RSAPrivateKey key = null;
        try {
            key = toRsaPrivateKey();
        }
        catch (InvalidKeyException cause) {
            BadPaddingException bpe = new BadPaddingException("Invalid private key");
            bpe.initCause(cause);
            throw bpe;
        }

        byte[] decryptedBytes = null;
        try {
            RsaDecryptor decryptor = new RsaDecryptor(this);
            decryptedBytes = decryptor.decryptPadded(input, inOffset, inputLength, outOffset, out, key, prng);
        }
        finally {
            key = null;
        }

        // Left-pad a short result to the modulus length; drop one leading
        // zero byte from a longer result
        int requiredLength = ((this.modulus.bitLength() + 7) >>> 3);
        int deficit = requiredLength - decryptedBytes.length;
        if (deficit > 0) {
            byte[] padded = new byte[decryptedBytes.length + deficit];
            System.arraycopy(decryptedBytes, 0, padded, deficit, decryptedBytes.length);
            decryptedBytes = null;
            return padded;
        } else if (deficit < 0 && decryptedBytes[0] == 0) {
            byte[] trimmed = new byte[decryptedBytes.length - 1];
            System.arraycopy(decryptedBytes, 1, trimmed, 0, decryptedBytes.length - 1);
            decryptedBytes = null;
            return trimmed;
        }
        return decryptedBytes;
    }

    /**
     * Decrypts the input with the recovered private key.
     * 
     * @throws BadPaddingException if the private key cannot be recovered or
     * the message could not be decrypted
     */
    byte[] decryptMessage(byte[] b, int off, int len, int toff, byte[] out, SecureRandom prng) throws BadPaddingException {
        RSAPrivateKey key = null;
        try {
            key = toRsaPrivateKey();
        }
        catch (InvalidKeyException cause) {
            BadPaddingException bpe = new BadPaddingException("Invalid private key");
            bpe.initCause(cause);
            throw bpe;
        }
        // Any failure in decryption, including a runtime exception, is turned into a
        // BadPaddingException that keeps the original as its cause.
        try {
            RsaDecryptor decryptor = new RsaDecryptor(this);
            return (decryptor.decryptMessage(b, off, len, toff, out, key, prng));
        } catch (Exception ex) {
            BadPaddingException bpe = new BadPaddingException("Message could not be decrypted");
            bpe.initCause(ex);
            throw bpe;
        } finally {
            key = null;
        }
    }

    /**
     * Signs the supplied data with the recovered private key, producing
     * output of the modulus length.
     * 
     * @param data the data to sign
     * @param prng random number generator used by the encoding
     * @throws SignatureException if the private key cannot be recovered
     * 
     * @return the signature
     */
    byte[] signRaw(byte[] data, SecureRandom prng) throws SignatureException {
    	RSAPrivateKey key = null;
        try {
            key = toRsaPrivateKey();
        } catch (InvalidKeyException cause) {
            throw new SignatureException("Invalid private key", cause);
        }

        byte[] encodedBytes = null;
        try {
        	// The output length is the modulus length rounded up to whole bytes, the same rule
        	// decryptPadded uses.
        	encodedBytes = PssEncoding.encode(key, ((modulus.bitLength() + 7) >>> 3), data, prng);
        } finally {
            key = null;
        }
        return encodedBytes;
    }
}
