package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.ExceptionWithInnerException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * RSAKeyPairGenerator is used to generate RSA key pairs for the provider.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {
    /**
     * Odd primes only; 2 is left out because candidates are forced odd and the sieve steps by even
     * offsets. The largest entry, 499, bounds the trial division done by sieve and
     * generatePrivatePrimeFactor.
     */
    private static final int[] SMALL_PRIMES = { 3, 5, 7, 11, 13, 17, 19, 23,
            29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
            101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163,
            167, 173, 179, 181, 191, 193, 197, 199, 211, 223, 227, 229, 233,
            239, 241, 251, 257, 263, 269, 271, 277, 281, 283, 293, 307, 311,
            313, 317, 331, 337, 347, 349, 353, 359, 367, 373, 379, 383, 389,
            397, 401, 409, 419, 421, 431, 433, 439, 443, 449, 457, 461, 463,
            467, 479, 487, 491, 499 };
    /**
     * Used when no initialize method has been called and by the initialize overloads that take
     * only params.
     */
    private static final int DEFAULT_KEY_SIZE = 1024;
    /**
     * 65537 is odd, so it passes the odd-exponent rule that configure applies to caller-supplied
     * exponents.
     */
    private static final BigInteger PUBLIC_EXPONENT = BigInteger
            .valueOf(0x10001);
    /**
     * Smaller requested sizes are raised to this value at generation time rather than rejected.
     */
    private static final int MIN_KEY_SIZE = 512;
    /**
     * Limits retries after failed pairwise tests; reaching it makes generation throw instead of
     * looping forever.
     */
    private static final int MAX_BAD_KEY_PAIRS = 5;
    /**
     * Encrypted with the public key and decrypted with the private key in isPairwiseTestFailed;
     * any non-identical round trip rejects the pair.
     */
    private static final byte[] PAIRWISE_TEST_BYTES = { 35, -119, 66, -104, 52,
            -107, -108, 53, -83, -35 };
    /**
     * Used for both the FIPS encrypt/decrypt test and the SHA1withRSA sign/verify test.
     */
    private static final byte[] CONSISTENCY_PLAINTEXT = { 0, 1, 2, 3, 4, 5, 6,
            7 };

    /**
     * Stays false until configure completes, so generation without initialize falls back to
     * initialize(DEFAULT_KEY_SIZE).
     */
    private boolean initialized = false;
    private int keySize;
    private BigInteger publicExponent;
    /**
     * Holds "RSA/1/PKCS1Padding" from the Entrust provider and is reused by every pairwise test of
     * this generator.
     */
    private Cipher cipher;
    /**
     * Null means getRandom falls back to the lazily created defaultRandom.
     */
    private SecureRandom userRandom;
    private SecureRandom defaultRandom;

    /**
     * Sole constructor.
     */
    public RSAKeyPairGenerator() {
        super("RSA");
    }

    /**
     * Initializes this key pair generator for the key size 1024 with the given
     * source of randomness (and a standard public exponent).
     * 
     * If this initialize method (or one of the other initialize methods) is not
     * called, the keysize 1024 and a default <code>SecureRandom</code> instance
     * are used by the generateKeyPair() method.
     * 
     * @param params
     *            The parameters for the keypair generation. This parameter is
     *            ignored (must be null) by this implementation of the
     *            KeyPairGenerator.
     * @param random
     *            - the source of randomness.
     * @exception InvalidAlgorithmParameterException
     *                If the <code>params</code> parameter is different from
     *                <code>null</code>.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Ensure that crypto operations are allowed
        try {
            com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();
            // Fail if non-null 'params' value is supplied
            if (params != null) {
                // Thrown inside the try only to be rethrown unchanged by the catch below.
                throw new InvalidAlgorithmParameterException(
                        "Algorithm parameters are not supported (must be null)");
            }
        }
        catch (InvalidAlgorithmParameterException e) {
            throw e;
        }

        // Initialize with default key-size
        configure(DEFAULT_KEY_SIZE, PUBLIC_EXPONENT, random);
    }

    /**
     * Initializes this key pair generator with algorithm parameters to use when
     * generating new key pairs, using a default <code>SecureRandom</code>
     * instance to generate the desired randomness used by any randomly
     * selected operation.
     * 
     * @param params
     *            The parameters for the keypair generation. This parameter is
     *            ignored (must be null) by this implementation of the
     *            KeyPairGenerator.
     * @exception InvalidAlgorithmParameterException
     *                If the <code>params</code> parameter is different from
     *                <code>null</code>.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        // Ensure that crypto operations are allowed
        try {
            com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();
            // Fail if non-null 'params' value is supplied
            if (params != null) {
                throw new InvalidAlgorithmParameterException(
                        "Algorithm parameters are not supported (must be null)");
            }
        }
        catch (InvalidAlgorithmParameterException e) {
            throw e;
        }

        // Initialize with default key-size and initial random value
        configure(DEFAULT_KEY_SIZE, PUBLIC_EXPONENT, null);
    }

    /**
     * Initializes this key pair generator for a certain KeySize with a default
     * source of randomness (and the public exponent 65537).
     * 
     * If this initialize method (or one of the other initialize methods) is not
     * called, the keysize 1024 and a default <code>SecureRandom</code> instance
     * are used by the generateKeyPair() method.
     * 
     * @param keySize
     *            The keysize. Part of the resulting private/public key.
     */
    @Override
    public void initialize(int keySize) {
        // Ensure that crypto operations are allowed
        SecurityEngine.assertCryptoOperationsAllowed();

        // Initialize without an initial random value
        configure(keySize, null, null);
    }

    /**
     * Initializes this key pair generator for a certain KeySize with the given
     * source of randomness (and a standard public exponent).
     * 
     * If this initialize method (or one of the other initialize methods) is not
     * called, the keysize 1024 and a default <code>SecureRandom</code> instance
     * are used by the generateKeyPair() method.
     * 
     * @param keySize
     *            The keysize. Part of the resulting private/public key.
     * @param random
     *            the source of randomness for all generated keys.
     */
    @Override
    public void initialize(int keySize, SecureRandom random) {
        // Ensure that crypto operations are allowed
        SecurityEngine.assertCryptoOperationsAllowed();

        // Initialize with specified initial random value
        configure(keySize, null, random);
    }

    /**
     * Initializes this key pair generator for a certain KeySize with the given
     * source of randomness and an exponent.
     * 
     * If this initialize method (or one of the other initialize methods) is not
     * called, the keysize 1024 and a default <code>SecureRandom</code> instance
     * are used by the generateKeyPair() method.
     * 
     * @param keySize
     *            The keysize. Part of the resulting private/public key.
     * @param exponent
     *            The public exponent, or null to use 65537.
     * @param random
     *            the source of randomness for all generated keys.
     * @throws InvalidParameterException
     *             if an even public exponent is provided
     */
    public void initialize(int keySize, BigInteger exponent,
            SecureRandom random) throws InvalidParameterException {
        // Ensure that crypto operations are allowed
        SecurityEngine.assertCryptoOperationsAllowed();

        // Initialize with specified initial random value
        configure(keySize, exponent, random);
    }

    /**
     * Generates a new key pair with the actual initialization for this key pair
     * generator.
     * 
     * @return the newly generated KeyPair.
     */
    @Override
    public KeyPair generateKeyPair() {
        // Write audit log
        Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair");

        // Ensure that crypto operations are allowed
        SecurityEngine.assertCryptoOperationsAllowed();

        // Generate public/private key pair
        return generateKeyPairInternal();
    }

    /**
     * Configure this KeyPairGenerator.
     * 
     * @param keySize
     *            the size of the key to generate in bits.
     * @param exponent
     *            the public exponent to use specified in a BigInteger or null
     *            to use a default value.
     * @param random
     *            the source of randomness for the generator or null to use a
     *            default.
     * @throws InvalidParameterException
     *             if the publicExponent is an invalid number
     */
    void configure(int keySize, BigInteger exponent, SecureRandom random) {

        // Fail if even public exponent specified
        if (exponent == null) {
            // Null selects 65537. Any other value must be odd, because an even e shares the factor
            // 2 with (p-1)(q-1) and has no inverse.
            exponent = PUBLIC_EXPONENT;
        } else if (!exponent.testBit(0)) {
            throw new InvalidParameterException(
                    "Sorry, even public exponents are not supported.");
        }

        // Store key-size, public exponent, and user-supplied random value (if
        // any)
        this.userRandom = random;
        // Stored as given; rounding up to at least 512 and to an even number happens later, in
        // generateKeyPairWithSeeds.
        this.keySize = keySize;
        this.publicExponent = exponent;

        // Create our RSA cipher (used for pairwise consistency tests)
        try {
            // Created here so a missing Entrust provider fails at configuration time rather than
            // in the middle of key generation.
            cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
        } catch (GeneralSecurityException e) {
            // Wraps the checked provider failure in an unchecked exception, because the int-based
            // initialize overrides declare no checked exceptions.
            throw new SecurityException(
                    "Please ensure that the Entrust cryptographic service provider is intalled; the Entrust provider is required by this key generation algorithm",
                    e);
        }

        // Mark algorithm as configured
        initialized = true;
    }

    /**
     * Generates a public/private key pair
     * 
     * @return public and private key pair
     */
    private KeyPair generateKeyPairInternal() {
        // Null seeds make generateKeyPairWithSeeds produce both p and q in background threads.
        return generateKeyPairWithSeeds(null, null);
    }

    /**
     * Generates a public/private key pair using pre-generated seeds.
     * 
     * @param xp
     *            starting seed for the p factor
     * @param xq
     *            starting seed for the q factor
     * @return public and private key pair
     */
    KeyPair generateKeyPairWithSeeds(BigInteger xp, BigInteger xq) {

        // Ensure existence of a provider, initializing it with default key-size
        // and initial random value if necessary
        if (!this.initialized) {
            // This runs the crypto-allowed assertion and configure, picking up 1024 bits, 65537
            // and the default randomness.
            initialize(DEFAULT_KEY_SIZE);
        }

        // Ensure that the specified key-size is long enough
        if (this.keySize < MIN_KEY_SIZE) {
            // This silently rewrites the configured size, so later calls also see the adjusted
            // value.
            this.keySize = MIN_KEY_SIZE;
        }

        // Ensure that specified key-size is an even number
        if (this.keySize % 2 == 1) {
            // An even size lets each prime take exactly half the modulus bits. For example, 1025
            // becomes 1026, giving two 513-bit primes.
            this.keySize++;
        }

        // Save a reference to the public and private key fields so that they
        // can be accessed outside of the do-while loop below
        RSAPublicKey retPublicKey = null;
        RSAPrivateKey retPrivateKey = null;

        // Repeat until RSA key-pair satisfies pair-wise consistency checks
        boolean numberConfigWrong;
        // Counts pairs that failed isPairwiseTestFailed during this call; once it reaches
        // MAX_BAD_KEY_PAIRS, generation throws.
        int numberOfBadKeys = 0;
        do {
            // Initially assume that there is nothing wrong with the way our RSA
            // number pair is configured
            numberConfigWrong = false;

            // Generate p and q unless both values were specified
            BigInteger p;
            BigInteger q;

            // Only when both seeds are null are new primes generated. Supplying exactly one seed
            // leaves the other as null, which fails at the p/q comparison below.
            if (xp == null && xq == null) {
                // Start two threads to generate p and q
                KeyPairTask kpt1 = new KeyPairTask(this);
                Thread thread1 = new Thread(kpt1);
                // Daemon threads keep an abandoned generation from blocking JVM exit.
                thread1.setDaemon(true);
                thread1.start();
                KeyPairTask kpt2 = new KeyPairTask(this);
                Thread thread2 = new Thread(kpt2);
                thread2.setDaemon(true);
                thread2.start();

                // Generate p and q using a two-threads
                try {
                    thread1.join();
                    thread2.join();
                } catch (InterruptedException e) {
                    // If waiting is interrupted, run both tasks in this
                    // thread instead
                    kpt1.run();
                    kpt2.run();
                }

                // Minimum distance required between the p and q values
                final int auxPrimeLen = (this.keySize / 2) - 100;
                final BigInteger UPPER_BOUND = BigInteger.valueOf(2).shiftLeft(
                        auxPrimeLen - 1);

                // If the prime points are too close together, then retry with
                // another q
                int retryCount = 0;
                BigInteger pPrimeCandidate = kpt1.getResult().getXp();
                p = kpt1.getResult().getPrime();
                PrimePair result = kpt2.getResult();
                q = result.getPrime();
                // Only q is regenerated here. After 10 failed retries the loop exits and the last,
                // possibly still close, q is used.
                while (retryCount < 10) {
                    // If p and q values are far enough apart, then continue
                    // on to generate the remaining key values
                    BigInteger qPrimeCandidate = result.getXp();
                    if (pPrimeCandidate.subtract(qPrimeCandidate).abs()
                            .compareTo(UPPER_BOUND) > 0
                            && p.subtract(q).abs().compareTo(UPPER_BOUND) > 0) {
                        break;
                    }

                    // P and Q are too close to each other.  Generate a new
                    // seed and prime and try again.
                    result = generatePrimeCandidate();
                    q = result.getPrime();
                    retryCount++;
                }
            } else {
                // Use specified p and q values
                p = xp;
                q = xq;
            }

            // Ensure that p > q
            if (p.compareTo(q) < 0) {
                BigInteger swap = p;
                p = q;
                q = swap;
            }

            // Compute (p - 1) * (q - 1)
            BigInteger pMinus1 = p.subtract(BigInteger.ONE);
            BigInteger qMinus1 = q.subtract(BigInteger.ONE);
            BigInteger pMinus1TimesQMinus1 = pMinus1.multiply(qMinus1);

            // If the public exponent is not coprime to (p - 1) * (q - 1), then
            // discard p and q and generate new ones
            if (this.publicExponent.gcd(pMinus1TimesQMinus1).compareTo(
                    BigInteger.ONE) != 0) {
                // Clearing the seeds forces fresh generation on the retry. Caller-supplied seeds
                // that fail this check are dropped rather than reported.
                xp = null;
                xq = null;
                numberConfigWrong = true;
                // In a do-while, continue jumps to the condition check; numberConfigWrong is true,
                // so the loop repeats.
                continue;
            }

            // Compute the modulus and lambda of the private and public
            // exponents
            BigInteger n = p.multiply(q);
            // Uses lambda = lcm(p-1, q-1) rather than phi, which can give a smaller d. For
            // example, with p=11 and q=7, phi is 60 and lambda is 30.
            BigInteger lambda = pMinus1TimesQMinus1.divide(pMinus1.gcd(qMinus1));

            // Compute d to be the modular inverse of e (mods lambda)
            BigInteger d = this.publicExponent.modInverse(lambda);

            // Compute d mod (p - 1)
            BigInteger dP = d.mod(pMinus1);

            // Compute d mod (q - 1)
            BigInteger dQ = d.mod(qMinus1);

            // Compute the inverse of q modulo p
            BigInteger qInv = q.modInverse(p);

            // Build the RSA public key
            RSAPublicKey publicKey = new RSAPublicKey(n, this.publicExponent);

            // Build the RSA private key
            RSAPrivateKey privateKey = new RSAPrivateKey(n, this.publicExponent, d, p, q,
                    dP, dQ, qInv);

            // If the key pair fails the pair-wise consistency test, then try
            // to generate another pair so long as we have not exceeded our
            // limit of bad pairs generated
            if (isPairwiseTestFailed(publicKey, privateKey, numberOfBadKeys)) {
                xp = null;
                xq = null;
                numberConfigWrong = true;
                // Up to MAX_BAD_KEY_PAIRS retries are allowed before generation throws.
                if (numberOfBadKeys < MAX_BAD_KEY_PAIRS) {
                    numberOfBadKeys++;
                    continue;
                } else {
                    throw new SecurityException(
                            "Problem generating RSA Keys:  Too many bad key pairs");
                }
            }

            // If FIPS mode is enabled or the engine is in state 1, then
            // perform self-test
            if (SecurityEngine.isInFIPSMode()
                    || SecurityEngine.getState() == 1) {
                // FIPS 140-2 pair-wise consistency test;
                // Exponent-based encryption/decryption
                try {
                    // Get an untyped RSA cipher from the provider
                    Cipher genericRsaCipher;
                    try {
                        genericRsaCipher = Cipher.getInstance("RSA", "Entrust");
                    } catch (NoSuchAlgorithmException e) {
                        // Reports a missing RSA algorithm in the Entrust provider as tampering; a
                        // missing provider is reported separately.
                        throw new EntrustProviderTamperedException("Cipher", e);
                    } catch (NoSuchPaddingException e) {
                        throw new EntrustProviderTamperedException("Cipher", e);
                    } catch (NoSuchProviderException e) {
                        throw new EntrustProviderMissingException();
                    }

                    // Use public RSA key to encrypt the canonical plaintext
                    // value
                    genericRsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] calculatedCiphertext;
                    calculatedCiphertext = genericRsaCipher.doFinal(CONSISTENCY_PLAINTEXT);

                    // Verify that public-key-encrypted text is not the
                    // same as the plain text
                    if (CryptoUtils.isEqual(CONSISTENCY_PLAINTEXT,
                            calculatedCiphertext))
                    {
                        throw new SecurityException(
                                "Calculated ciphertext is identical to original plaintext");
                    }

                    // Use private RSA key to decrypt the calculated ciphertext
                    genericRsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] calculatedPlaintext;
                    calculatedPlaintext = genericRsaCipher
                            .doFinal(calculatedCiphertext);

                    // Verify that private-key-decrypted text is the same
                    // as plaintext
                    if (!CryptoUtils.isEqual(CONSISTENCY_PLAINTEXT,
                            calculatedPlaintext)) {
                        throw new SecurityException(
                                "Calculated plaintext is different from original plaintext");
                    }
                } catch (Exception e) {
                    // Write audit log
                    Fips140AuditLogger
                            .writeFipsAuditLog(
                                    "Key Generation: RSA key transport encrypt/decrypt pairwise consistency test failed",
                                    Level.SEVERE);

                    // Set error status to prevent further cryptographic
                    // operations
                    SecurityEngine
                            .setErrorState("RSA key transport encrypt/decrypt pairwise consistency test failed: "
                                    + ExceptionWithInnerException
                                            .getMessageChain(e));

                }

                // FIPS 140-2 pair-wise consistency test;
                // Digital signature operations
                try {
                    // Sign a canonical message with the private key
                    Signature sa;
                    try {
                        sa = Signature.getInstance("SHA1withRSA", "Entrust");
                    } catch (NoSuchAlgorithmException e) {
                        throw new EntrustProviderTamperedException("Signature",
                                e);
                    } catch (NoSuchProviderException e) {
                        throw new EntrustProviderMissingException();
                    }
                    sa.initSign(privateKey);
                    sa.update(CONSISTENCY_PLAINTEXT);
                    byte[] calculatedSignature = sa.sign();

                    // Verify that the generated signature can be validated
                    // by our public key
                    sa.initVerify(publicKey);
                    sa.update(CONSISTENCY_PLAINTEXT);
                    boolean isVerifyValid = sa.verify(calculatedSignature);

                    // If the verification is invalid, transition to error
                    // state
                    if (!isVerifyValid) {
                        Fips140AuditLogger
                                .writeFipsAuditLog(
                                        "Key Generation:  RSA Digital signature verification failed",
                                        Level.SEVERE);
                        throw new SecurityException(
                                "Digital signature verification failed");
                    }
                } catch (Exception e) {

                    // Set error status to prevent further cryptographic
                    // operations
                    SecurityEngine
                            .setErrorState("RSA-SHA1 digital signature sign/verify pairwise consistency test failed: "
                                    + ExceptionWithInnerException
                                            .getMessageChain(e));

                    // Write audit log
                    Fips140AuditLogger
                            .writeFipsAuditLog(
                                    "Key Generation:  RSA-SHA1 digital signature sign/verify pairwise consistency test failed",
                                    Level.WARNING);
                }
            }

            // Store the key pair for return to the caller
            retPrivateKey = privateKey;
            // This runs only on a pass that did not hit continue, so the returned pair is always
            // from the last full iteration.
            retPublicKey = publicKey;
        } while (numberConfigWrong);

        // Return the key pair to the caller
        return new KeyPair(retPublicKey, retPrivateKey);
    }

    /**
     * Performs a pair-wise consistency check on an RSA private key and its
     * corresponding public key by encrypting and decrypting a set of test
     * bytes.
     * 
     * @param publicKey
     *            an RSA public key
     * @param privateKey
     *            the private key that is suspected of being corrupted
     * @param numberOfBadKeys
     *            the number of bad keys that have been generated thus far for
     *            this particular call to generateKeyPair
     * 
     * @return true if the keys failed the consistency check, or false
     *         otherwise
     */
    private boolean isPairwiseTestFailed(RSAPublicKey publicKey,
            RSAPrivateKey privateKey, int numberOfBadKeys) {
        // Perform consistency check
        try {
            // Initialize RSA cipher in encryption mode
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Encrypt test bytes
            byte[] eTestBytes;
            // Doubles as a check that the key works with the "RSA/1/PKCS1Padding" cipher; any
            // cipher exception is handled as a failed pair.
            eTestBytes = cipher.doFinal(PAIRWISE_TEST_BYTES);

            // Initialize RSA cipher in decryption mode
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] dTestBytes;

            // Decrypt test bytes
            dTestBytes = cipher.doFinal(eTestBytes);

            // If decrypted bytes are not identical to the original
            // plaintext, then the key pair has failed the pairwise consistency
            // check
            if (!Arrays.equals(PAIRWISE_TEST_BYTES, dTestBytes)) {
                return true;
            } else {
                return false;
            }
        } catch (GeneralSecurityException e) {
            // If the test has failed then try to generate a new keypair
            // but ensure this isn't resulting in an infinite loop
            try {
                // Cipher failures throw immediately once the bad-key limit is reached, unless very
                // strong crypto is allowed.
                Initializer.assertVeryStrongCryptoAllowed();
            } catch (Exception e2) {
                if (numberOfBadKeys >= MAX_BAD_KEY_PAIRS) {
                    throw new SecurityException("RSA key generation failed: "
                            + e.getMessage() + ": " + e2.getMessage());
                }
            }
            // Whether or not that assertion throws, the pair counts as failed, and the caller's
            // retry limit still applies.
            return true;
        }
    }

    // Obtains the user-supplied SecureRandom instance (if one has been given).
    // If no user-defined instance has been provided then return a default
    // SecureRandom instance.
    private SecureRandom getRandom() {
        // A caller-supplied source always takes precedence and is never replaced.
        if (userRandom != null) {
            return userRandom;
        }

        // Use default SecureRandom instance, creating it if necessary
        if (defaultRandom == null) {
            defaultRandom = Entrust.getDefaultSecureRandomInstance();
        }
        return defaultRandom;
    }

    /**
     * Sieves the offsets following candidate with the small primes.
     * 
     * @param candidate
     *            The starting point of the sieve.
     * @return An array in which a non-zero entry marks an offset from
     *         candidate that was found to be a multiple of a small prime.
     */
    byte[] sieve(BigInteger candidate) {
        // The window covers 5 × (keySize / 2) offsets; for example, a 1024-bit key gives 2560
        // entries.
        byte[] potentials = new byte[(int) Math.floor(5 * (keySize / 2))];
        for (int i = 0; i < SMALL_PRIMES.length; i++) {
            int j;
            int remainder = candidate.mod(BigInteger.valueOf(SMALL_PRIMES[i]))
                    .intValue();

            // Starts at the first offset where candidate + j is divisible by the prime. When the
            // remainder is 0 it starts at j = prime, so offset 0 itself is never marked.
            for (j = SMALL_PRIMES[i] - remainder; j < potentials.length; j += SMALL_PRIMES[i]) {
                potentials[j] = 1;
            }
        }
        return potentials;
    }

    /**
     * Generates a prime factor candidate from two random auxiliary primes.
     * 
     * @return The prime and the Xp value it was generated from.
     * @throws SecurityException
     *             If generation fails.
     */
    PrimePair generatePrimeCandidate() throws SecurityException {

        // Both values come from randomSeed, so they are already primes of 104 to 191 bits.
        BigInteger p = randomSeed();
        BigInteger q = randomSeed();

        try {
            // Passes PUBLIC_EXPONENT as exp, but generatePrivatePrimeFactor checks against the
            // configured publicExponent field.
            return generatePrivatePrime(p, q, keySize, PUBLIC_EXPONENT);
        } catch (KeyGenerationException e) {
            throw new SecurityException(
                    "Problem occured when trying to generate RSA keypair: "
                            + e.getMessage(), e);
        }
    }

    /**
     * Generates a prime factor from random seeds of the given bit lengths.
     * 
     * @return The prime and the Xp value it was generated from.
     * @throws KeyGenerationException
     *             If generation fails.
     */
    PrimePair generatePrimePair(int pP, int qP, int keySize, BigInteger bi)
            throws KeyGenerationException {

        BigInteger p = randomTopBitsSet(pP);
        BigInteger q = randomTopBitsSet(qP);

        return generatePrimeCandidateFromSeeds(p, q, keySize, bi);
    }

    private PrimePair generatePrimeCandidateFromSeeds(BigInteger p,
            BigInteger q, int keySize, BigInteger bi)
            throws KeyGenerationException {
        BigInteger fromP = findAuxiliaryPrime(p, keySize);
        BigInteger fromQ = findAuxiliaryPrime(q, keySize);
        // Uses the field this.keySize, not the keySize parameter, which was used as the
        // Miller-Rabin round count when finding the auxiliary primes.
        return generatePrivatePrimeFactor(fromP, fromQ, this.keySize,
                PUBLIC_EXPONENT, bi);
    }

    /**
     * Generates a random number of the given bit length with its two top
     * bits set.
     * 
     * @param bits
     *            The number of bits in the returned number.
     * @return The number.
     */
    BigInteger randomTopBitsSet(int bits) {
        SecureRandom random = getRandom();

        // The result has (bits/8)*8 random bits shifted left by remainder zero bits. For example,
        // bits=107 gives 13 random bytes shifted left 3, a 107-bit value with its low 3 bits
        // clear.
        int remainder = bits % 8;
        byte[] randomKey = new byte[bits / 8];

        random.nextBytes(randomKey);
        // Setting the two top bits fixes the bit length.
        randomKey[0] |= (1 << 7) | (1 << 6);

        BigInteger value = new BigInteger(1, randomKey);

        return value.shiftLeft(remainder);
    }

    /**
     * Generates a random auxiliary prime for prime generation.
     * 
     * @return The prime.
     */
    BigInteger randomSeed() {
        BigInteger prime;
        SecureRandom random = getRandom();

        byte[] sizeArray = new byte[1];
        random.nextBytes(sizeArray);
        // Math.abs of a value in -15..15 gives 0..15, so sizes range over 104–119 bits before the
        // key-size adjustments.
        int size = Math.abs(sizeArray[0] % 16);
        size += 104;
        // Only exactly 2048 gets +40 (144–159 bits); sizes of 3072 and up get +72 (176–191 bits).
        if (keySize == 2048) {
            size += 40;
        }

        if (keySize >= 3072) {
            size += 72;
        }

        BigInteger maybe = randomTopBitsSet(size);
        prime = findPrime(maybe);
        return prime;
    }

    /**
     * Given a starting value, finds a prime after that value.
     * 
     * @param seed
     *            The starting value.
     * @param rounds
     *            The number of Miller-Rabin rounds to perform.
     * @return The prime.
     * @throws SecurityException
     *             If no prime can be found.
     */
    BigInteger findAuxiliaryPrime(BigInteger seed, int rounds) {
        // Forcing the seed odd keeps every even offset j odd as well; that is why the loop below
        // skips odd offsets.
        BigInteger candidate = seed.setBit(0);

        // Each of the 10 passes re-sieves from the last candidate tested. Exhausting all passes
        // throws.
        for (int i = 0; i < 10; i++) {
            // Each pass continues from the last candidate tested
            BigInteger base = candidate;
            byte[] potentials = sieve(candidate);

            try {
                for (int j = 0; j < potentials.length; j += 2) {
                    if (potentials[j] != 0)
                        continue;

                    candidate = base.add(BigInteger.valueOf(j));

                    // This helper is treated as returning ZERO for a probable prime.
                    BigInteger pass = CryptoUtils.enhancedMillerRabin(
                            candidate, rounds, getRandom());
                    if (pass.equals(BigInteger.ZERO)) {
                        return candidate;
                    }
                }
            } catch (InvalidParameterException ipe) {
                throw ipe;
            }
        }
        throw new SecurityException("No Auxiliary Prime Found ");
    }

    /**
     * Finds a prime after the given seed value.
     * 
     * @param seed
     *            Starting value.
     * @return A prime after the seed value.
     * @throws SecurityException
     *             If no prime can be found.
     */
    BigInteger findPrime(BigInteger seed) {

        int length = seed.bitLength();
        // Round counts grow with size: 28 rounds up to 140 bits, 38 up to 170, and 41 above that.
        int rounds = 28;
        if (length > 140)
            rounds = 38;
        if (length > 170)
            rounds = 41;

        return findAuxiliaryPrime(seed, rounds);
    }

    /**
     * Generates prime factor of the public modulus (N). That is, if N = pmod *
     * qmod, generates a value pmod such that pmod meets all the criteria for
     * being one of the private factors of the RSA public modulus.
     * 
     * @param p
     *            a BigInteger value that is an auxiliary prime.
     * @param q
     *            a BigInteger value that is an auxiliary prime.
     * @param bitlen
     *            the bit length of the modulus N.
     * @param exp
     *            the public exponent.
     * @return the prime factor and the Xp value it was generated from.
     * @throws KeyGenerationException
     *             if q and 2p are not coprime or no prime factor is found
     */
    PrimePair generatePrivatePrime(BigInteger p, BigInteger q, int bitlen,
            BigInteger exp) throws KeyGenerationException {
        return generatePrivatePrimeFactor(p, q, bitlen, exp, null);
    }

    /**
     * Generates prime factor of the public modulus (N). That is, if N = pmod *
     * qmod, generates a value pmod such that pmod meets all the criteria for
     * being one of the private factors of the RSA public modulus.
     * 
     * @param p
     *            a BigInteger value that is an auxiliary prime.
     * @param q
     *            a BigInteger value that is an auxiliary prime.
     * @param bitlen
     *            the bit length of the modulus N.
     * @param exp
     *            the public exponent; the configured public exponent is used
     *            for the checks.
     * @param Xp
     *            optional starting value, or null to generate a random one
     * @return the prime factor and the Xp value it was generated from.
     * @throws KeyGenerationException
     *             if q and 2p are not coprime, if Xp has the wrong bit length
     *             or if no prime factor is found
     */
    PrimePair generatePrivatePrimeFactor(BigInteger p, BigInteger q,
            int bitlen, BigInteger exp, BigInteger Xp)
            throws KeyGenerationException {

        BigInteger pmod = null;
        BigInteger _2p;
        BigInteger d;
        BigInteger inv1;
        BigInteger inv2;
        BigInteger modSum;
        BigInteger gcd;

        // set the value of 2p
        _2p = p.shiftLeft(1);

        // find the gcd between q and 2p
        gcd = q.gcd(_2p);

        // if this is not 1 then fail
        if (gcd.compareTo(BigInteger.ONE) != 0) {
            // q must be odd and coprime to p, otherwise the CRT combination below does not exist.
            throw new KeyGenerationException(
                    "Problem occured when attempting to generate an RSA prime candidate");
        }

        // each prime factor has half the bit length of the modulus
        int primeBitlen = bitlen / 2;

        // inv1 is 1 mod 2p and 0 mod q;
        // inv2 is 0 mod 2p and 1 mod q
        inv1 = q.modInverse(_2p).multiply(q);
        inv2 = _2p.modInverse(q).multiply(_2p);

        // the difference is 1 mod 2p and -1 mod q, so every candidate pmod
        // has p dividing pmod - 1 and q dividing pmod + 1
        modSum = inv1.subtract(inv2);

        // Candidates step by 2pq, which keeps both congruences, and the odd residue, fixed.
        d = _2p.multiply(q);

        boolean notFound = true;
        // pmin is 2^primeBitlen; a candidate at or above it has more than primeBitlen bits.
        BigInteger pmin = BigInteger.valueOf(2).shiftLeft(primeBitlen - 1);

        // The limit is reset to 0 on every rollover, so an oversized Xp can repeat the search
        // indefinitely.
        int maxRetries = 5 * primeBitlen;

        for (int iteration = 0; iteration < maxRetries;) {
            if (notFound) {
                if (Xp == null) {
                    // A caller-supplied Xp is never length-checked here, because ensureXp is only
                    // reached when Xp is null.
                    Xp = ensureXp(Xp, primeBitlen);
                }

                // Gives the smallest value of at least Xp that is congruent to modSum modulo 2pq.
                pmod = Xp.add(modSum.subtract(Xp).mod(d));

            } else {
                pmod = pmod.add(d);

            }

            if (pmod.compareTo(pmin) >= 0) {
                // the candidate is too long, so roll everything over and
                // retry with a new Xp
                notFound = true;
                Xp = null;
                iteration = 0;
                continue;
            }

            // discard candidates divisible by a small prime
            notFound = true;
            for (int ii = 0; ii < SMALL_PRIMES.length; ii++) {

                if (pmod
                        .mod(BigInteger.valueOf(SMALL_PRIMES[ii]))
                        .compareTo(BigInteger.ZERO) == 0) {
                    notFound = false;
                    break;
                }
            }

            // discard candidates where pmod - 1 is not coprime to the
            // public exponent
            if (notFound) {

                // Requiring gcd(e, pmod-1) = 1 makes e invertible modulo pmod-1.
                if (this.publicExponent.gcd(
                        pmod.subtract(BigInteger.ONE)).compareTo(BigInteger.ONE) != 0)
                    notFound = false;

            }

            if (notFound) {
                // perform the miller rabin test.
                int rounds = 5;
                // Fewer rounds are used only at 1536 bits and above, which means moduli of 3072
                // bits or more.
                if (primeBitlen >= 1536) {
                    rounds = 4;
                }

                BigInteger result = CryptoUtils.enhancedMillerRabin(pmod, rounds,
                        getRandom());

                if (result.equals(BigInteger.ZERO)) {
                    // Xp is returned so callers can compare seed distances between p and q.
                    return new PrimePair(this, pmod, Xp);
                }
                notFound = false;
            }

            iteration++;
        }

        // Reached only after maxRetries candidates pass the length check without a probable prime.
        throw new KeyGenerationException("Could not find a private prime factor of Y");
    }

    private BigInteger ensureXp(BigInteger Xp, int bitlen)
            throws KeyGenerationException {
        if (Xp == null) {
            // If this is an initial condition then generate
            // the initial seed.

            // start with an odd random seed.
            Xp = randomTopBitsSet(bitlen).setBit(0);

        } else {
            if (Xp.bitLength() != bitlen) {
                throw new KeyGenerationException(
                        "The bit length of the specified Xp random number is incorrect.  Bitlen was "
                                + bitlen + " XP len was " + Xp.bitLength());
            }
        }
        return Xp;
    }

}
