/*
 * Generates elliptic-curve key pairs through the JCA provider interface. Either initialize
 * overload turns the requested curve into domainParams, builds the curve arithmetic helper for it
 * and records the caller's random source. generateKeyPair falls back to the factory's default
 * curve and to a lazily created default SecureRandom when these are unset. It then draws a private
 * scalar below the base-point order and multiplies the generator by it to get the public point. In
 * FIPS mode, or when the engine state is 1, the new pair is checked by recomputing the point and
 * by an ECDSA sign/verify round trip. calculatePublicKey works from an existing private key alone
 * and uses no instance state.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.ExceptionWithInnerException;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.CodingException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.logging.Level;

/**
 * The EC KeyPair generator.
 */
public final class EcKeyPairGenerator extends KeyPairGeneratorSpi {
    /**
     * Fixed message that the pairwise consistency test signs and then verifies; the test only
     * needs the same bytes in both calls.
     */
    private static final byte[] signatureInput = new byte[]{'a', 'b', 'c'};

    /**
     * The arithmetic helper set up to work on the initialized curve.
     */
    private CurveBase arithmetic;

    /**
     * The caller-supplied secure-random number generator; may be null.
     */
    private SecureRandom random;

    /**
     * A secure random used when no random source was supplied by the caller.
     */
    private SecureRandom defaultRandom;

    /**
     * The domain parameters over which keys are generated.
     */
    private ECParameterSpec domainParams;

    /**
     * Recomputes the public point W = s·G from the private scalar and the key's own domain
     * parameters, building a fresh arithmetic helper on each call. If the domain fails validation,
     * the failure is audit-logged at SEVERE and reported as an unsupported domain carrying the
     * field size in bits.
     */
    public static ECPublicKey calculatePublicKey(ECPrivateKey privateKey) throws UnsupportedECDomainException {
        Fips140AuditLogger.writeFipsAuditLog("Key Generation: Calculating ECPublic Key");
        // The audit entry is written before the permission check, so a refused call is still
        // logged.
        SecurityEngine.assertCryptoOperationsAllowed();

        ECParameterSpec params = privateKey.getParams();
        try {
            CurveBase arithmetic = CurveBase.forDomain(params, null);
            ECPoint W = arithmetic.multiply(privateKey.getS(), params.getGenerator());
            return new EcPublicKey(W, params);
        } catch (InvalidAlgorithmParameterException e) {
            Fips140AuditLogger.writeFipsAuditLog("Key Generation: Error when calculating ECPublic Key: " + e.getMessage(), Level.SEVERE);
            throw new UnsupportedECDomainException(params.getCurve().getField().getFieldSize());
        }
    }

    /**
     * Accepts a full ECParameterSpec, a curve name in an ECGenParameterSpec, or provider
     * ECParameters, which are re-read through their ASN.1 encoding; any other spec type is
     * rejected. The fields are assigned only after the size check and the arithmetic setup
     * succeed, so a failed call leaves the previous configuration in place.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (params == null) {
            // A null spec selects the default domain parameters.
            params = EcParameterFactory.getInstance();
        }
        ECParameterSpec typedParams;
        if (params instanceof ECParameterSpec) {
            typedParams = (ECParameterSpec) params;
        } else if (params instanceof ECGenParameterSpec) {
            try {
                typedParams = EcParameterFactory.getInstance(((ECGenParameterSpec) params).getName());
            } catch (UnsupportedECDomainException e) {
                throw new InvalidAlgorithmParameterException("Unsupported EC domain name '" + ((ECGenParameterSpec) params).getName() + "'", e);
            }
        } else if (params instanceof ECParameters) {
            try {
                typedParams = EcParameterFactory.getInstance(((ECParameters) params).toASN1Object());
            } catch (CodingException e) {
                throw new InvalidAlgorithmParameterException("The EC domain parameters do not have a valid encoding", e);
            }
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters; found: '" + params.getClass() + "', supported: ['" + ECParameterSpec.class
                    + "', '" + ECGenParameterSpec.class + "']");
        }

        /* The key width is the bit length of the base point's order. */
        int keyWidth = typedParams.getOrder().bitLength();
        // This overload checks the bit length of the order, while the int overload checks the
        // field size. A 256-bit order passes; a 112-bit order makes checkKeySize throw
        // InvalidParameterException, which is unchecked, rather than
        // InvalidAlgorithmParameterException.
        checkKeySize(keyWidth);
        arithmetic = CurveBase.forDomain(typedParams, arithmetic);
        domainParams = typedParams;
        // A null random is stored as null, and generateKeyPair substitutes the default source when
        // a key is generated.
        this.random = random;
    }

    /**
     * Maps a key size to a supported curve from the factory. An unsupported size becomes an
     * InvalidParameterException with the factory's exception attached as its cause.
     */
    @Override
    public void initialize(int keysize, SecureRandom random) throws InvalidParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();
        ECParameterSpec params;

        try {
            params = EcParameterFactory.getInstance(keysize);
        } catch (UnsupportedECDomainException uede) {
            throw (InvalidParameterException) new InvalidParameterException("Unsupported key size '" + keysize + "'").initCause(uede);
        }

        // Checks the field size of the curve that was chosen, not the number requested, against
        // the 160-bit minimum.
        checkKeySize(params.getCurve().getField().getFieldSize());
        try {
            // A validation failure here is raised as an internal logic error rather than as a
            // parameter error, because the curve came from the factory itself.
            arithmetic = CurveBase.forDomain(params, arithmetic);
        } catch (InvalidAlgorithmParameterException e) {
            // Supported named curves are expected to always validate.
            throw new EntrustLogicError("EC domain parameter validation failed on a supported named curve (this should be impossible)", e);
        }
        this.domainParams = params;
        this.random = random;

    }

    /**
     * Generates one key pair. If no initialize call has set a curve, the factory default is used
     * and stored, so later calls reuse it.
     */
    @Override
    public KeyPair generateKeyPair() {
        Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating EC KeyPair");
        SecurityEngine.assertCryptoOperationsAllowed();

        final int KEYGEN_HASH_COUNT = 64;

        if (domainParams == null) {
            EcParameterSpecWithName params = EcParameterFactory.getInstance();

            try {
                arithmetic = CurveBase.forDomain(params, arithmetic);
            } catch (InvalidAlgorithmParameterException e) {
                Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair: EC domain parameter validation failed on a supported named curve (this should be impossible) ");
                // Supported named curves are expected to always validate.
                throw new EntrustLogicError("EC domain parameter validation failed on a supported named curve (this should be impossible)", e);
            }
            domainParams = params;
        }

        // A local copy lets a null caller random be replaced without overwriting this.random.
        // defaultRandom is created once per generator instance and reused afterwards.
        SecureRandom random = this.random;
        if (random == null) {
            if (defaultRandom == null) {
                defaultRandom = Entrust.getDefaultSecureRandomInstance();
            }
            random = defaultRandom;
        }

        final BigInteger n = domainParams.getOrder();
        // For a 256-bit order, keySize is 320, so the random value has up to 320 bits before it is
        // reduced.
        final int keySize = n.bitLength() + KEYGEN_HASH_COUNT;

        /*
         * The private value d is picked in [1, n-1], where n is the order of the
         * base point; 64 extra random bits reduce the bias of the modular reduction.
         */
        BigInteger d;
        do {
            // Taking mod (n-1) gives 0..n-2, and adding one shifts this to 1..n-1. For example,
            // with n = 7, a random value of 20 gives 20 mod 6 = 2, so d = 3.
            d = new BigInteger(keySize, random).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        } while (d.compareTo(n) != -1 || d.equals(BigInteger.ZERO));

        // Computes the public point Q = d·G with the helper that was set up for domainParams.
        ECPoint Qpoint = arithmetic.multiply(d, domainParams.getGenerator());
        EcPublicKey Q = new EcPublicKey(Qpoint, domainParams);
        EcPrivateKey D = new EcPrivateKey(d, domainParams);

        // The self-tests run only in FIPS mode or when the engine state equals 1; in every other
        // state the pair is returned without them.
        if (SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1) {
            try {
                // Recomputes the point from the private key object's own scalar and parameters, so
                // any mismatch between the stored key fields and Qpoint shows up here.
                ECPoint R = arithmetic.multiply(D.getS(), D.getParams().getGenerator());
                if (!R.equals(Q.getW())) {
                    throw new SecurityException("Q != dG");
                }
            } catch (Exception e) {
                // The exception, including the SecurityException thrown above, is not rethrown.
                // The engine is put into its error state, and the method goes on to return the
                // pair.
                Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair: EC key agreement pairwise consistency test failed!" + ExceptionWithInnerException.getMessageChain(e));
                SecurityEngine.setErrorState("EC key agreement pairwise consistency test failed: " + ExceptionWithInnerException.getMessageChain(e));
            }

            // Run the signature pairwise consistency tests.
            try {
                Signature sig;
                try {
                    // A missing algorithm and a missing provider are reported through two
                    // different provider exceptions.
                    sig = Signature.getInstance("SHA1withECDSA", "Entrust");
                } catch (NoSuchAlgorithmException e) {
                    throw new EntrustProviderTamperedException("Signature", e);
                } catch (NoSuchProviderException e) {
                    throw new EntrustProviderMissingException();
                }
                sig.initSign(D);
                sig.update(signatureInput);
                // The signature is made with D and checked with Q over the same input, which tests
                // that the two keys match.
                byte[] signature = sig.sign();
                sig.initVerify(Q);
                sig.update(signatureInput);
                if (!sig.verify(signature)) {
                    throw new SignatureException("Digital signature verification failed");
                }
            } catch (GeneralSecurityException e) {
                String message = "ECDSA-SHA1 digital signature sign/verify pairwise consistency test failed: " + ExceptionWithInnerException.getMessageChain(e);
                // As with the point check, a failure only sets the error state and writes an audit
                // log entry; the key pair is still returned.
                SecurityEngine.setErrorState(message);
                Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair: " + message);
            }
        }
        return new KeyPair(Q, D);
    }

    /**
     * Validates the passed key size, to prevent Keys under 160bit generation.
     * 
     * @param keysize - the size of the key to be validated.
     */
    private void checkKeySize(int keysize) {
        // The limit includes 160: a key size of 160 passes and 159 throws.
        if (keysize < 160) {
            throw new InvalidParameterException("Unsupported key size; Key sizes smaller than 160 bits are not supported (they are too weak); found: " + keysize
                    + " bits");
        }
    }
}
