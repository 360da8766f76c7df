/*
 * Provides RSA encryption, decryption and key wrapping on top of AsymmetricCipher, handing the RSA
 * work itself to a pluggable engine. It accepts only PKCS1Padding, and it keeps a mode string that
 * starts as "ECB". Each nested subclass overwrites that mode in its constructor, and engineSetMode
 * can replace it later. implInit checks the key against the operation, stores the modulus length
 * in bytes and picks an engine. It then starts the engine with the direction, key, spec, PRNG and
 * current mode. implInit must run before implProcessData or implGetOutputSize, which read the
 * engine and modulus length it sets.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.cipher.AsymmetricCipher;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher extends AsymmetricCipher {
    /**
     * Modulus length in bytes, set by implInit; it stays 0 until then.
     */
    private int modulusBytes;

    /**
     * Engine replaced on every implInit; it is null before the first one.
     */
    private RsaCipherEngine engine;

    /**
     * Passed unchanged to the engine at init; engineSetMode stores any string without checking it.
     */
    String mode = "ECB";

    @Override
    protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
        this.mode = mode;
    }

    @Override
    protected final AlgorithmParameters engineGetParameters() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // No parameters are exposed; the result is null once the allowed-operations check passes.
        return null;
    }

    @Override
    protected final int engineGetKeySize(Key key) throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return getModulusBitLength(key);
    }

    @Override
    protected final void engineSetPadding(String padding) throws NoSuchPaddingException {
        // The match ignores case, so "pkcs1padding" is accepted; any other name, including null,
        // throws.
        if (!"PKCS1Padding".equalsIgnoreCase(padding))
            throw new NoSuchPaddingException("The requested RSA padding scheme is not supported: " + padding);
    }

    /**
     * Gives the modulus bit length of an RSAKey, or throws InvalidKeyException for a null or
     * non-RSA key.
     */
    private int getModulusBitLength(Key key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("The key cannot be null");
        String keyTypeName = key.getClass().getName();
        if (key instanceof RSAKey) {
            return (((RSAKey) key).getModulus().bitLength());
        } else
            throw new InvalidKeyException("The RSA asymmetric cipher only operates with RSA keys; unsupported key found ("
                    + keyTypeName + ")");
    }

    @Override
    protected int implInit(int opmode, Key key, AlgorithmParameters params, AlgorithmParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Opaque parameters are refused, but a non-null spec is still passed through to the
        // engine.
        if (params != null)
            throw new InvalidAlgorithmParameterException("Algorithm parameters in opaque format are not supported");

        // Wrapping needs a public key and unwrapping a private key; encrypt and decrypt modes
        // accept either.
        if ((opmode == Cipher.WRAP_MODE) && !(key instanceof PublicKey))
            throw new InvalidKeyException(
                    "When initializing the RSA cipher for key wrapping, a public key is required (Found "
                            + key.getClass().getName() + ")");
        if ((opmode == Cipher.UNWRAP_MODE) && !(key instanceof PrivateKey))
            throw new InvalidKeyException(
                    "When initializing the RSA cipher for key unwrapping, a private key is required (Found "
                            + key.getClass().getName() + ")");

        // Bytes of the modulus, rounded up: a 2048-bit modulus gives 256, a 2047-bit one
        // also gives 256.
        modulusBytes = (getModulusBitLength(key) + 7) >>> 3;

        // Token and CAPI private keys use dedicated engine implementations, loaded by name
        String engineClassName = null;
        String keyClassName = key.getClass().getName();
        // Class names are compared exactly, so a subclass of either key type gets the default
        // RsaPaddedCipher engine.
        if ("com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(keyClassName))
            engineClassName = "com.solrator.toolkit.security.crypto.rsa.TokenRsaEngine";
        else if ("com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(keyClassName))
            engineClassName = "com.solrator.toolkit.security.crypto.rsa.CapiRsaEngine";

        if (engineClassName != null) {
            try {
                // Any failure here, including a missing class or one that is not an
                // RsaCipherEngine, becomes an InvalidKeyException with the cause attached.
                engine = (RsaCipherEngine) Class.forName(engineClassName).newInstance();
            } catch (Exception cause) {
                throw new InvalidKeyException(
                        "Unable to instantiate the RSA algorithm implementation ('" + engineClassName
                                + "') appropriate for usage with this type of key '" + keyClassName + "'", cause);
            }
        } else
            engine = new RsaPaddedCipher();

        // The flag is true for ENCRYPT_MODE and WRAP_MODE and false for DECRYPT_MODE and
        // UNWRAP_MODE.
        engine.initEngine((opmode == Cipher.WRAP_MODE || opmode == Cipher.ENCRYPT_MODE), key, spec, getPrng(), mode);
        return modulusBytes;
    }

    @Override
    protected final byte[] implProcessData(byte[] input, int offset, int inputLength) throws BadPaddingException,
            IllegalBlockSizeException {
        // No buffering is done here; each call goes straight to the engine as one block.
        return engine.processBlock(input, offset, inputLength);
    }

    @Override
    protected final int implGetOutputSize(int inputLength) {
        // Input longer than the modulus gives 0. With a 2048-bit key, 100 bytes gives 256 and 300
        // gives 0.
        if (inputLength > modulusBytes)
            return 0;
        else
            return (modulusBytes);
    }

    /**
     * Each nested subclass only presets the mode string that implInit passes to the engine.
     */
    public static final class EsPkcs1v15 extends RsaCipher {
        public EsPkcs1v15() {
            super.mode = "1";
        }
    }

    public static final class SsaPkcs1v15 extends RsaCipher {
        public SsaPkcs1v15() {
            super.mode = "2";
        }
    }

    public static final class EsOaep extends RsaCipher {
        public EsOaep() {
            super.mode = "OAEP";
        }
    }
}
