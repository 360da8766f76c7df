package com.solrator.toolkit.x509.policies;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/**
 * An asymmetric key type: the key algorithm with its size in bits (for EC keys, the size of the
 * named curve). Its name, for example "RSA-2048" or "EC-P256", is what toString returns.
 */
public final class EntrustAsymKeyType {

    /**
     * getInstance returns these very instances for a matching algorithm and size, so == works for
     * them. It does not work for types made for other sizes.
     */
    public static final EntrustAsymKeyType RSA_1024 = new EntrustAsymKeyType("RSA-1024", "RSA", 1024, null);
    public static final EntrustAsymKeyType RSA_2048 = new EntrustAsymKeyType("RSA-2048", "RSA", 2048, null);
    public static final EntrustAsymKeyType RSA_3072 = new EntrustAsymKeyType("RSA-3072", "RSA", 3072, null);
    public static final EntrustAsymKeyType RSA_4096 = new EntrustAsymKeyType("RSA-4096", "RSA", 4096, null);
    public static final EntrustAsymKeyType DSA_1024 = new EntrustAsymKeyType("DSA-1024", "DSA", 1024, null);
    public static final EntrustAsymKeyType DSA_2048 = new EntrustAsymKeyType("DSA-2048", "DSA", 2048, null);
    public static final EntrustAsymKeyType EC_P256 =
        new EntrustAsymKeyType("EC-P256", "EC", 256, new ECGenParameterSpec("secp256r1"));
    public static final EntrustAsymKeyType EC_P384 =
        new EntrustAsymKeyType("EC-P384", "EC", 384, new ECGenParameterSpec("secp384r1"));
    public static final EntrustAsymKeyType EC_P521 =
        new EntrustAsymKeyType("EC-P521", "EC", 521, new ECGenParameterSpec("secp521r1"));

    /**
     * getInstance searches only this array; a constant left out of it is never returned.
     */
    private static final EntrustAsymKeyType[] ALL =
        { RSA_1024, RSA_2048, RSA_3072, RSA_4096, DSA_1024, DSA_2048, EC_P256, EC_P384, EC_P521 };

    private final String name;
    private final String keyAlgorithm;
    private final int keySizeBits;
    private final AlgorithmParameterSpec keyParams;

    private EntrustAsymKeyType(String name, String keyAlgorithm, int keySizeBits, AlgorithmParameterSpec keyParams) {
        this.name = name;
        this.keyAlgorithm = keyAlgorithm;
        this.keySizeBits = keySizeBits;
        this.keyParams = keyParams;
    }

    /**
     * Returns the key type of an RSA, DSA or EC key: one of the constants if its size matches
     * one, else a type named after the algorithm and size.
     *
     * @exception IllegalArgumentException if the key is of another algorithm
     */
    public static EntrustAsymKeyType getInstance(Key key) {
        String algorithm;
        int bits;
        if (key instanceof RSAKey) {
            algorithm = "RSA";
            // RSA size is the modulus bit length: a 2048-bit modulus gives RSA_2048.
            bits = ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey) {
            algorithm = "DSA";
            // DSA size is the bit length of the prime p.
            bits = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            algorithm = "EC";
            // EC size is the curve's field size. secp521r1 gives 521 and maps to EC_P521. Only the
            // size is compared, so any 256-bit curve maps to EC_P256.
            bits = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        } else {
            // A null key fails every instanceof test and ends up here with the message "null".
            throw new IllegalArgumentException("Unsupported key type: "
                                               + (key == null ? "null" : key.getAlgorithm()));
        }
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].keyAlgorithm.equals(algorithm) && ALL[i].keySizeBits == bits) {
                return ALL[i];
            }
        }
        // Other sizes get a new, parameterless instance on each call, for example "RSA-1536".
        // equals is not overridden, so compare these by name.
        return new EntrustAsymKeyType(algorithm + "-" + bits, algorithm, bits, null);
    }

    /** Returns the JCA name of the key algorithm: "RSA", "DSA" or "EC". */
    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public int getKeySizeBits() {
        return keySizeBits;
    }

    /** Returns the key generation parameters (the curve of an EC type), or null. */
    public AlgorithmParameterSpec getKeyParams() {
        return keyParams;
    }

    /**
     * The name of the key type, such as "RSA-2048".
     */
    public String getName() {
        return name;
    }

    public boolean isRsaKeyType() {
        return "RSA".equals(keyAlgorithm);
    }

    @Override
    public String toString() {
        return name;
    }
}
