package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * EntrustProofOfRA as defined in CMP-type PKIMessages sent to an AdministrationService.
 */
public class EntrustProofOfRA implements ASN1Type {

    /**
     * Identifier under which this structure is tagged when carried in a message.
     */
    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.15", "entrustProofOfRA,");

    private EntrustProofOfRAInfo proofOfRAInfo;
    private AlgorithmID algorithm;
    private byte[] signature;

    /**
     * Instantiate a new EntrustProofOfRA by creating a signature. This constructor should only be used if the agent has direct access to the agent's signing key.
     * 
     * @param proofOfRAInfo the proof-of-RA information to be signed.
     * @param raSigningKey the agent's private signing key.
     * @param algorithm the signature algorithm to be used to compute the signature.
     * @throws InvalidKeyException if the signature could not be created because the agent's private key was invalid.
     * @throws SignatureException if the signature could not be created because of some unspecified error.
     * @throws NoSuchAlgorithmException if the signature could not be created because the algorithm was not recognized, or the provider has not been properly configured.
     * @see AlgorithmID#getSignatureInstance()
     */
    public EntrustProofOfRA(final EntrustProofOfRAInfo proofOfRAInfo, final PrivateKey raSigningKey, final AlgorithmID algorithm)
            throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {

        // All three inputs are checked before any provider work, so a null never reaches the
        // Signature engine.
        if (proofOfRAInfo == null)
            throw new IllegalArgumentException("Proof of RA information is required (cannot be null)");

        if (raSigningKey == null)
            throw new IllegalArgumentException("The RA signing key is required (cannot be null)");

        if (algorithm == null)
            throw new IllegalArgumentException("The signature algorithm is required (cannot be null)");

        this.proofOfRAInfo = proofOfRAInfo;
        this.algorithm = algorithm;

        // The Signature engine comes from the algorithm identifier, so any parameters it carries
        // are applied by initSignatureSign and not by the caller.
        final Signature signature = algorithm.getSignatureInstance();
        try {
            algorithm.initSignatureSign(signature, raSigningKey);
        } catch (InvalidAlgorithmParameterException ex) {
            // Unsupported parameters are reported as InvalidKeyException, so callers handle one
            // exception type for any setup failure.
            throw new InvalidKeyException("The algorithm parameters that were passed in with the signature algorithm identifier ('" + algorithm.getAlgorithm().getName()
                    + "') are not supported", ex);
        }
        // The signed bytes are the DER encoding of the info structure. verify re-encodes it the
        // same way, so both sides must produce identical DER for the signature to match.
        signature.update(DerCoder.encode(proofOfRAInfo.toASN1Object()));
        this.signature = signature.sign();
    }

    /**
     * Instantiate a new EntrustProofOfRA using a pre-existing signature. This constructor should be used if the agent does not have direct access to the agent's signing key.
     * 
     * @param proofOfRAInfo the proof-of-RA information that was signed.
     * @param algorithm the signature algorithm that was used to create the signature.
     * @param signature the signature of the proof-of-RA information structure.
     */
    public EntrustProofOfRA(final EntrustProofOfRAInfo proofOfRAInfo, final AlgorithmID algorithm, final byte[] signature) {

        if (proofOfRAInfo == null)
            throw new IllegalArgumentException("Proof of RA information is required (cannot be null)");

        if (algorithm == null)
            throw new IllegalArgumentException("The signature algorithm is required (cannot be null)");

        if (signature == null)
            throw new IllegalArgumentException("The signature value is required (cannot be null)");

        this.proofOfRAInfo = proofOfRAInfo;
        this.algorithm = algorithm;
        // The array is stored as given, not copied, so later changes to it alter what toASN1Object
        // emits and what verify checks.
        this.signature = signature;
    }

    public EntrustProofOfRA(final ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * @return the the proof-of-RA information structure.
     */
    public EntrustProofOfRAInfo getProofOfRAInfo() {
        return this.proofOfRAInfo;
    }

    /**
     * @return the the signature algorithm identifier (ie - the algorithm used to compute the signature).
     */
    public AlgorithmID getAlgorithm() {
        return this.algorithm;
    }

    /**
     * @return the the signature value.
     */
    public byte[] getSignature() {
        // Returns the stored array itself, so changes made by the caller reach this object.
        return this.signature;
    }

    /**
     * Attempts to verify the signature of the proof-of-RA information using a certificate corresponding to the agent's private signing key.
     * 
     * @param raVerificationCertificate the RA verification certificate; must correspond to the agent's signing private key.
     * @return true if the signature verified successfully using the supplied certificate.
     * @throws NoSuchAlgorithmException if the signature could not be verified because the algorithm was not recognized, or the provider has not been properly configured.
     * @throws InvalidKeyException if the signature could not be verified using the supplied certificate.
     * @throws SignatureException if the signature could not be verified because of some unspecified error.
     */
    public boolean verify(final X509Certificate raVerificationCertificate) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        if (raVerificationCertificate == null)
            throw new IllegalArgumentException("The RA verification certificate is required (cannot be null)");

        // Uses the algorithm carried in this structure, so a decoded message is checked with the
        // algorithm its sender named.
        final Signature signature = algorithm.getSignatureInstance();
        try {
            algorithm.initSignatureVerify(signature, raVerificationCertificate.getPublicKey());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException("The algorithm parameters found in the signature algorithm identifier ('" + algorithm.getAlgorithm().getName()
                    + "') are not supported", ex);
        }
        signature.update(DerCoder.encode(this.proofOfRAInfo.toASN1Object()));
        // A signature that does not match returns false instead of throwing.
        return signature.verify(this.signature);
    }

    /**
     * Transforms the ASN.1 EntrustProofOfRASyntax structure into this java class.
     * 
     * @param obj The ASN.1 to be decoded.
     * @exception CodingException if 'obj' cannot be decoded.
     */
    public void decode(final ASN1Object obj) throws CodingException {

        // A null argument is a caller error and escapes as IllegalArgumentException, outside the
        // CodingException path.
        if (obj == null)
            throw new IllegalArgumentException("'obj' cannot be null");

        try {
            SEQUENCE sequence;
            try {
                sequence = (SEQUENCE) obj;
            } catch (Exception ex) {
                throw new CodingException("EntrustProofOfRASyntax must be a SEQUENCE");
            }

            // Exactly three components are accepted, in fixed order: info, algorithm, signature.
            final int componentCount = sequence.countComponents();
            int componentIndex = 0;
            // minimum of 3 fields
            if (componentCount < 3)
                throw new CodingException("not enough components");
            if (componentCount > 3) // maximum of 3 fields
                throw new CodingException("too many components");

            try {
                this.proofOfRAInfo = new EntrustProofOfRAInfo(sequence.getComponentAt(componentIndex++));
            } catch (Exception ex) {
                throw new CodingException("'proofOfRAInfo': " + ex.getMessage());
            }

            try {
                this.algorithm = new AlgorithmID(sequence.getComponentAt(componentIndex++));
            } catch (Exception ex) {
                throw new CodingException("'algorithm': " + ex.getMessage());
            }

            try {
                // A component of any other type fails the cast and is reported as a
                // CodingException.
                this.signature = (byte[]) ((BIT_STRING) sequence.getComponentAt(componentIndex++)).getValue();
            } catch (Exception ex) {
                throw new CodingException("'signature' must be an BIT_STRING");
            }
        } catch (Exception ex) {
            // Every failure, including the inner CodingExceptions, is wrapped once more, so
            // messages read like "EntrustProofOfRASyntax decode error - 'algorithm': ...".
            throw new CodingException("EntrustProofOfRASyntax decode error - " + ex.getMessage());
        }
    }

    /**
     * Transforms this java class into the ASN.1 EntrustProofOfRASyntax structure.
     * 
     * @return the ASN.1 encoded object.
     */
    public ASN1Object toASN1Object() {
        // The component order must match decode: info, algorithm, signature.
        final SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(this.proofOfRAInfo.toASN1Object());
        sequence.addComponent(this.algorithm.toASN1Object());
        sequence.addComponent(new BIT_STRING(this.signature));
        return sequence;
    }

    /**
     * Returns a human readable version of the ASN.1 structure underlying this java class.
     * 
     * @return the printed ASN.1 structure.
     */
    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
