package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.AlgorithmParameters;
import java.security.KeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * A signature configuration: either one signature algorithm (SingleAlgSigConfig), or a rule that
 * picks one from the type and size of the signing key (MultipleAlgSigConfig, the "RECOMMENDED"
 * configurations).
 */
public abstract class EntrustSigConfig {

    private final String name;

    EntrustSigConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * One signature algorithm with its parameters and digest.
     */
    public static abstract class SingleAlgSigConfig extends EntrustSigConfig {
        private final String defaultSigAlg;
        private final ObjectID sigOid;
        private final AlgorithmParameterSpec sigParams;
        private final ObjectID digestOid;
        /** The key usage the configuration asks of a CA key, or -1 for none. */
        private final int caKeyUsage;

        SingleAlgSigConfig(String name, String defaultSigAlg, ObjectID sigOid, AlgorithmParameterSpec sigParams,
                           ObjectID digestOid, int caKeyUsage) {
            super(name);
            this.defaultSigAlg = defaultSigAlg;
            this.sigOid = sigOid;
            this.sigParams = sigParams;
            this.digestOid = digestOid;
            this.caKeyUsage = caKeyUsage;
        }

        /**
         * Returns a new AlgorithmID of the signature algorithm, with its parameters encoded (the
         * RSASSA-PSS parameters of the PSS configurations).
         */
        public AlgorithmID getSigAlgorithmId() {
            AlgorithmID id = new AlgorithmID(sigOid);
            if (sigParams != null) {
                try {
                    // Only the PSS configurations reach here, since single() passes no parameters;
                    // defaultSigAlg is then "RSASSA-PSS", so the provider's PSS parameter encoder
                    // is used.
                    AlgorithmParameters params = AlgorithmParameters.getInstance(defaultSigAlg);
                    params.init(sigParams);
                    // The DER bytes from the provider are decoded back into an ASN.1 object,
                    // because the parameters are set as a structure, not as raw bytes.
                    id.setParameters(DerCoder.decode(params.getEncoded()));
                } catch (Exception e) {
                    // Every failure, checked or not, is reported as an IllegalStateException that
                    // names the configuration.
                    throw new IllegalStateException("The parameters of " + getName() + " cannot be encoded: " + e);
                }
            }
            return id;
        }
    }

    /**
     * A rule that picks a SingleAlgSigConfig for a signing key of one key algorithm.
     */
    public static abstract class MultipleAlgSigConfig extends EntrustSigConfig {
        private final String keyAlgorithm;

        MultipleAlgSigConfig(String name, String keyAlgorithm) {
            super(name);
            this.keyAlgorithm = keyAlgorithm;
        }

        /**
         * Returns the configuration used for signing with a key of the given type.
         *
         * @exception KeyException if the key type does not suit this configuration
         */
        public abstract SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType signKeyType) throws KeyException;

        /**
         * @exception KeyException if the key is not of this configuration's key algorithm
         */
        void checkKeyType(EntrustAsymKeyType signKeyType) throws KeyException {
            // A null key type also fails. The algorithm names are compared ignoring case, so "rsa"
            // matches "RSA".
            if (signKeyType == null || !keyAlgorithm.equalsIgnoreCase(signKeyType.getKeyAlgorithm())) {
                throw new KeyException("The " + getName() + " signature configuration needs a " + keyAlgorithm
                                       + " key, not " + signKeyType);
            }
        }
    }

    /**
     * RSA_PSS must stay declared above the pss(...) constants: static fields are initialised in
     * textual order, and pss() reads RSA_PSS, so moving it below them would pass null as the
     * signature OID.
     */
    private static final ObjectID RSA_PSS = new ObjectID("1.2.840.113549.1.1.10", "RSASSA-PSS");

    public static final SingleAlgSigConfig RSA_SHA1 = single("RSA-SHA1", "SHA1withRSA", "1.2.840.113549.1.1.5", ObjectID.Algorithms.id_sha1);
    public static final SingleAlgSigConfig RSA_SHA224 = single("RSA-SHA224", "SHA224withRSA", "1.2.840.113549.1.1.14", ObjectID.Algorithms.id_sha224);
    public static final SingleAlgSigConfig RSA_SHA256 = single("RSA-SHA256", "SHA256withRSA", "1.2.840.113549.1.1.11", ObjectID.Algorithms.id_sha256);
    public static final SingleAlgSigConfig RSA_SHA384 = single("RSA-SHA384", "SHA384withRSA", "1.2.840.113549.1.1.12", ObjectID.Algorithms.id_sha384);
    public static final SingleAlgSigConfig RSA_SHA512 = single("RSA-SHA512", "SHA512withRSA", "1.2.840.113549.1.1.13", ObjectID.Algorithms.id_sha512);

    /**
     * For each hash, the salt argument is its digest size in bytes, from 20 for SHA-1 to 64 for
     * SHA-512.
     */
    public static final SingleAlgSigConfig RSAPSS_SHA1 = pss("RSAPSS-SHA1", "SHA-1", MGF1ParameterSpec.SHA1, 20, ObjectID.Algorithms.id_sha1);
    public static final SingleAlgSigConfig RSAPSS_SHA224 = pss("RSAPSS-SHA224", "SHA-224", MGF1ParameterSpec.SHA224, 28, ObjectID.Algorithms.id_sha224);
    public static final SingleAlgSigConfig RSAPSS_SHA256 = pss("RSAPSS-SHA256", "SHA-256", MGF1ParameterSpec.SHA256, 32, ObjectID.Algorithms.id_sha256);
    public static final SingleAlgSigConfig RSAPSS_SHA384 = pss("RSAPSS-SHA384", "SHA-384", MGF1ParameterSpec.SHA384, 48, ObjectID.Algorithms.id_sha384);
    public static final SingleAlgSigConfig RSAPSS_SHA512 = pss("RSAPSS-SHA512", "SHA-512", MGF1ParameterSpec.SHA512, 64, ObjectID.Algorithms.id_sha512);

    public static final SingleAlgSigConfig ECDSA_SHA1 = single("ECDSA-SHA1", "SHA1withECDSA", "1.2.840.10045.4.1", ObjectID.Algorithms.id_sha1);
    public static final SingleAlgSigConfig ECDSA_SHA224 = single("ECDSA-SHA224", "SHA224withECDSA", "1.2.840.10045.4.3.1", ObjectID.Algorithms.id_sha224);
    public static final SingleAlgSigConfig ECDSA_SHA256 = single("ECDSA-SHA256", "SHA256withECDSA", "1.2.840.10045.4.3.2", ObjectID.Algorithms.id_sha256);
    public static final SingleAlgSigConfig ECDSA_SHA384 = single("ECDSA-SHA384", "SHA384withECDSA", "1.2.840.10045.4.3.3", ObjectID.Algorithms.id_sha384);
    public static final SingleAlgSigConfig ECDSA_SHA512 = single("ECDSA-SHA512", "SHA512withECDSA", "1.2.840.10045.4.3.4", ObjectID.Algorithms.id_sha512);

    public static final SingleAlgSigConfig DSA_SHA1 = single("DSA-SHA1", "SHA1withDSA", "1.2.840.10040.4.3", ObjectID.Algorithms.id_sha1);

    private static SingleAlgSigConfig single(String name, String jcaName, String oid, ObjectID digest) {
        // These AlgorithmIDs carry no parameters, and no CA key usage (-1) is asked.
        return new SingleAlgSigConfigImpl(name, jcaName, new ObjectID(oid), null, digest, -1);
    }

    /**
     * RSASSA-PSS with the same hash for the message and MGF1, a salt as long as the hash and the
     * trailer field 1 (RFC 4055).
     */
    private static SingleAlgSigConfig pss(String name, String hash, MGF1ParameterSpec mgf, int saltLength, ObjectID digest) {
        // The salt length equals the hash output in bytes: 32 for SHA-256, 64 for SHA-512; the
        // MGF1 hash is the message hash.
        return new SingleAlgSigConfigImpl(name, "RSASSA-PSS", RSA_PSS,
                                          new PSSParameterSpec(hash, "MGF1", mgf, saltLength, 1), digest, -1);
    }
}
