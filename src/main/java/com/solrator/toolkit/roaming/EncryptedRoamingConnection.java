/*
 * Adds optional symmetric encryption to the message framing inherited from RoamingConnection,
 * which calls encrypt before each send and decrypt after each receive. While key is null, both
 * hooks return their input unchanged. That holds before setCipher supplies a key and again after
 * close clears it, so one connection can move from plaintext to encrypted traffic mid-session.
 * Both directions share one Cipher, which is re-initialized in the needed mode on every call with
 * the same key and parameters.
 */
package com.solrator.toolkit.roaming;

import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

class EncryptedRoamingConnection extends RoamingConnection {
    private Cipher cipher;
    private SecretKey key;
    private AlgorithmParameters algorithmParameters;

    EncryptedRoamingConnection(Socket socket) {
        super(socket);
    }

    /**
     * Encryption starts with the next encrypt or decrypt call, because both methods test only key.
     * Whenever key is non-null, cipher and algorithmParameters are used exactly as given here.
     */
    void setCipher(Cipher cipher, SecretKey key, AlgorithmParameters algorithmParameters) {
        this.key = key;
        this.cipher = cipher;
        this.algorithmParameters = algorithmParameters;
    }

    @Override
    void close() {
        super.close();
        // The socket is closed first, then an iaik key has its critical data destroyed. Clearing
        // key afterward makes any later encrypt or decrypt fall back to passthrough.
        if(key != null) {
            if(key instanceof iaik.security.cipher.SecretKey) {
                ((iaik.security.cipher.SecretKey)key).destroyCriticalData();
            }
        }
        key = null;
    }

    @Override
    byte[] encrypt(byte[] message) throws RoamingException {
    	
        if(key == null) {
            return message;
        }
        
        try {
            // Re-initializing for each message resets the shared cipher, so a mode left by an
            // earlier decrypt call cannot carry over, and each doFinal processes one whole
            // message.
            cipher.init(Cipher.ENCRYPT_MODE, key, algorithmParameters);
        }
        catch(InvalidKeyException ike) {
            throw new RoamingException("Could not encrypt data", ike);
        } 
        catch(InvalidAlgorithmParameterException iape) {
            throw new RoamingException("Could not encrypt data", iape);
        }

        try {
            return cipher.doFinal(message);
        }
        catch(IllegalBlockSizeException ibse) {
            throw new RoamingException("Could not encrypt data", ibse);
        }
        catch(BadPaddingException bpe) {
            throw new RoamingException("Could not encrypt data", bpe);
        }
    }

    @Override
    byte[] decrypt(byte[] message) throws RoamingException {
    	
        if(key == null) {
            return message;
        }

        // reinitialize cipher for decryption so we
        // can be sure of the cipher mode
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameters);
        }
        catch(InvalidKeyException ike) {
            throw new RoamingException("Could not decrypt data", ike);
        } 
        catch(InvalidAlgorithmParameterException iape) {
            throw new RoamingException("Could not decrypt data", iape);
        }

        try {
            return cipher.doFinal(message);
        }
        catch(IllegalBlockSizeException ibse) {
            throw new RoamingException("Could not decrypt data", ibse);
        }
        catch(BadPaddingException bpe) {
            throw new RoamingException("Could not decrypt data", bpe);
        }
    }
}
