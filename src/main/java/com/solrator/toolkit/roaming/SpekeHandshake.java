package com.solrator.toolkit.roaming;

import com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator;
import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.roaming.speke.SPEKEPrivateKey;
import com.solrator.toolkit.roaming.speke.SPEKEPublicKey;
import com.solrator.toolkit.security.crypto.key.X9_63KeyDeriver;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyAgreement;

/**
 * The SpekeHandshake class encapsulates the handshake between an exporter of a key and an importer of a key.
 */
class SpekeHandshake {

    // SPEKE definitions
    private SPEKEPublicKey publicKey = null;
    /**
     * Set together with keyAgreement by generatePublicValue and filled by agreeKey; null until
     * then or after reset.
     */
    private byte[] derivedKey = null;
    private byte[] sharedSecret = null;
    private KeyAgreement keyAgreement = null;

    /**
     * constructor - does nothing
     */
    SpekeHandshake() {
    }

    /**
     * return an instance to handshake to its original state
     */
    void reset() {
        // Only drops references; the arrays are not wiped here.
        publicKey = null;
        derivedKey = null;
        sharedSecret = null;
        keyAgreement = null;
    }

    /**
     * @return ByteArray containing the SPEKE derived secret
     */
    ByteArray getSharedSecret() {
        // Null until agreeKey has run on this instance.
        return new ByteArray(sharedSecret);
    }

    /**
     * @return SecretKey instance containing the SPEKE derived key
     */
    SecretKey deriveSecretKey(String algo) {
        // Wraps the bytes from the last agreeKey call; algo only labels the key.
        return new SecretKey(derivedKey, algo);
    }

    /**
     * Generate a public value for the handshake
     *
     * @param parameters to be used to generate the key pair
     * @return ByteArray containing the generated public key
     * @throws RoamingException
     */
    ByteArray generatePublicValue(ByteArray parameters)
            throws RoamingException {
        // reset status of this instance
        publicKey = null;
        derivedKey = null;
        sharedSecret = null;
        keyAgreement = null;

        // The bytes are read as an unsigned integer and passed as the single constructor argument,
        // which is stored as the generator S. The modulus is the default prime.
        final BigInteger p = new BigInteger(1, parameters.getArray());
        final SPEKEParameterSpec params = new SPEKEParameterSpec(p);

        final KeyPairGenerator generator;
        try {
            generator = KeyPairGenerator.getInstance("SPEKE", "Entrust");
        } catch (NoSuchAlgorithmException e) {
            throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
        } catch (NoSuchProviderException e) {
            throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
        }
        // The cast only succeeds when the provider hands back this generator class.
        final SPEKEKeyPairGenerator speke = (SPEKEKeyPairGenerator) generator;
        speke.initialize(params);
        KeyPair keyPair;
        ByteArray returnValue;
        // Each pass makes a new pair and key agreement. The loop ends only when Q's signed
        // encoding is 128 or 129 bytes long.
        do {
            keyPair = speke.generateKeyPair();
            // save the public key for later
            publicKey = (SPEKEPublicKey) keyPair.getPublic();

            final SPEKEPrivateKey privateKey = (SPEKEPrivateKey) keyPair.getPrivate();
            // SPEKE - create the KeyAgreement object for the exporter and
            // initialize it with our private key
            try {
                // A fresh agreement bound to this pass's private key, so the one kept always
                // matches publicKey.
                keyAgreement = KeyAgreement.getInstance("SPEKE", "Entrust");
                keyAgreement.init(privateKey);
            } catch (NoSuchAlgorithmException e) {
                throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
            } catch (NoSuchProviderException e) {
                throw new RoamingException("Could not initialize SPEKE process, Entrust Provider is not installed");
            } catch (InvalidKeyException e) {
                throw new RoamingException("Could not initialize SPEKE process, internal error generating keys", e);
            }
            final ByteArray rawbytes = new ByteArray(publicKey.getQ().toByteArray());
            // always return 129 bytes: a 0x03 prefix followed by the 128-byte value;
            // other sizes are discarded and a new key pair is generated
            if (rawbytes.getLength() == 128) {
                final byte[] tempBytes = {0x03};
                returnValue = new ByteArray(tempBytes);
                returnValue.append(rawbytes);
                break;
            } else if (rawbytes.getLength() == 129) {
                final byte[] tempBytes = rawbytes.getArray();
                tempBytes[0] = 0x03;
                returnValue = new ByteArray(tempBytes);
                break;
            }
        } while (true);
        return returnValue;
    }

    /**
     * Create an access token
     *
     * The scheme specifies:
     *
     * 1. The user ID is treated as UTF-8 and the password is treated as UTF-8.
     * 2. The case of the user ID is ignored.
     * 3. The byte length of the user id is prepended to the user id bytes as a 32-bit, big-endian number
     * 4. The byte length of the password is prepended to the password bytes as a 32-bit, big-endian
     * number.
     * 5. The byte string is hashed with ExtendedHasher.getOutput(25, 1000).
     *
     * @param userID String containing the userID
     * @param password SecureStringBuffer containing the password used in the handshake
     * @return ByteArray containing the generated token
     * @throws RoamingException
     */
    static ByteArray createToken(String userID, SecureStringBuffer password)
            throws RoamingException {

        // get the bytes for the lower-cased userID in UTF8
        final byte[] userName;
        try {
            // The user ID is lowercased so that IDs differing only in case give the same token.
            userName = userID.toLowerCase().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RoamingException("Could not create SPEKE token", e);
        }
        final int userNameLength = userName.length;

        // now do the same with the password
        final byte[] pass;
        try {
            pass = password.toByteArray("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RoamingException("Could not create SPEKE token", e);
        }
        final int passLength = pass.length;

        // build the byte array, first with userID
        byte[] token = null;
        try {
            int pos = 0;
            // Two 4-byte length fields plus both values. For example, "Bob" with password "pw"
            // gives 00 00 00 03 'b' 'o' 'b' 00 00 00 02 'p' 'w', which is 13 bytes.
            token = new byte[userNameLength + passLength + (2 * 4)];
            // The top byte needs no mask because the cast to byte keeps only the low 8 bits.
            token[pos++] = (byte) (userNameLength >> 24);
            token[pos++] = (byte) ((userNameLength >> 16) & 0xff);
            token[pos++] = (byte) ((userNameLength >> 8) & 0xff);
            token[pos++] = (byte) (userNameLength & 0xff);
            System.arraycopy(userName, 0, token, pos, userNameLength);

            pos += userNameLength;

            // now add the password
            token[pos++] = (byte) (passLength >> 24);
            token[pos++] = (byte) ((passLength >> 16) & 0xff);
            token[pos++] = (byte) ((passLength >> 8) & 0xff);
            token[pos++] = (byte) (passLength & 0xff);
            System.arraycopy(pass, 0, token, pos, passLength);

            // now hash the token
            final ExtendedHasher hasher = new ExtendedHasher();
            hasher.setInput(token);
            // The hash result is computed before the finally block wipes the token and password
            // bytes.
            return new ByteArray(hasher.getOutput(25, 1000));
        } finally {
            // Runs on success and on exception, so the plain password bytes never outlive this
            // call.
            SecureUtils.wipe(token);
            token = null;
            SecureUtils.wipe(pass);
        }
    }


    /**
     * used to agree upon the common shared secret between the importer and the exporter
     *
     * @return derivedKey byte array
     * @throws InvalidKeyException
     */
    ByteArray agreeKey(final byte[] publicValue, final int keyLengthInBits)
            throws InvalidKeyException {

        // we need to convert the publickey into a SPEKEPublicKey to perform
        // the exchange
        final BigInteger Q = new BigInteger(1, publicValue);

        // Needs generatePublicValue to have run first. Otherwise publicKey and keyAgreement are
        // null and this throws NullPointerException.
        final SPEKEPublicKey key = new SPEKEPublicKey(Q, publicKey.getParams());
        // A single, final phase, so the agreement object holds the complete secret afterwards.
        keyAgreement.doPhase(key, true);
        sharedSecret = keyAgreement.generateSecret();

        // further derive the shared secret to a key-size
        derivedKey =
                X9_63KeyDeriver.deriveUsingSHA1(sharedSecret, null, (keyLengthInBits >>> 3));

        return new ByteArray(derivedKey);
    }
}
