/*
 * Builds and parses a five-field ASN.1 SEQUENCE that names an RA by the subject DN and subject key
 * identifier of its verification certificate, and carries digests of a PKI message's header and
 * body made with one hash algorithm. The building constructor DER-encodes the header and body and
 * hashes each one. The ASN1Object constructor fills the same fields through decode. toASN1Object
 * writes the fields in the order decode reads them: raName, raKid, hashAlg, headerHash, bodyHash.
 * EntrustProofOfRA signs and verifies the DER encoding of toASN1Object's output, so that encoding
 * must not change between signing and verifying.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EntrustProofOfRAInfo implements ASN1Type {

    private GeneralName raName;
    private byte[] raKid;
    private AlgorithmID hashAlg;
    private byte[] headerHash;
    private byte[] bodyHash;

    public EntrustProofOfRAInfo(final X509Certificate raVerificationCertificate, final AlgorithmID hashAlg, final PKIHeader pkiHeader, final PKIBody pkiBody)
            throws NoSuchAlgorithmException {

        if (raVerificationCertificate == null)
            throw new IllegalArgumentException("The RA verification certificate is required (cannot be null)");
        if (hashAlg == null)
            throw new IllegalArgumentException("The hash algorithm is required (cannot be null)");

        if (pkiHeader == null)
            throw new IllegalArgumentException("The PKIHeader is required (cannot be null)");
        if (pkiBody == null)
            throw new IllegalArgumentException("The PKIBody is required (cannot be null)");

        // The RA name is always a directoryName GeneralName taken from the certificate's subject
        // DN, whatever other names the certificate has.
        this.raName = new GeneralName(GeneralName.directoryName, raVerificationCertificate.getSubjectDN());
        try {
            // The result is discarded; the call is there only for its exception. A name that
            // cannot be encoded is rejected here with a clear message, instead of later in
            // toASN1Object as a bare RuntimeException.
            this.raName.toASN1Object(); // make sure RA name (directoryNameName) is valid
        } catch (Exception ex) {
            throw new IllegalArgumentException("The RA name extracted from the RA verification certificate is not valid: " + ex.getMessage());
        }

        SubjectKeyIdentifier subjectKeyIdentifier = null;
        try {
            // A missing extension gives null. A parse failure or a failed cast becomes
            // IllegalArgumentException, with the cause's text appended.
            subjectKeyIdentifier = (SubjectKeyIdentifier) raVerificationCertificate.getExtension(SubjectKeyIdentifier.oid);
        } catch (Exception ex) {
            throw new IllegalArgumentException("The RA verification certificate must contain a properly formatted SubjectKeyIdentifier extension: " + ex.toString());
        }
        if (subjectKeyIdentifier != null)
            this.raKid = subjectKeyIdentifier.get();
        // raKid is still null both when the extension is absent and when it holds no identifier,
        // so both cases give the same error.
        if (this.raKid == null)
            throw new IllegalArgumentException("The RA verification certificate must contain a SubjectKeyIdentifier extension");

        // If the algorithm has no digest, NoSuchAlgorithmException is thrown before any hash field
        // is assigned. The one MessageDigest is used twice because digest(byte[]) resets it, so
        // bodyHash covers only the body bytes.
        final MessageDigest messageDigest = hashAlg.getMessageDigestInstance();
        this.hashAlg = hashAlg;
        this.headerHash = messageDigest.digest(DerCoder.encode(pkiHeader.toASN1Object()));
        this.bodyHash = messageDigest.digest(DerCoder.encode(pkiBody.toASN1Object()));
    }

    public EntrustProofOfRAInfo(final ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public GeneralName getRaName() {
        return this.raName;
    }

    public byte[] getRaKid() {
        return this.raKid;
    }

    public AlgorithmID getHashAlg() {
        return this.hashAlg;
    }

    public byte[] getHeaderHash() {
        return this.headerHash;
    }

    public byte[] getBodyHash() {
        return this.bodyHash;
    }

    /**
     * Transforms the ASN.1 EntrustProofOfRAInfo structure into this java class.
     * 
     * @param obj The ASN.1 to be decoded.
     * @exception CodingException if 'obj' cannot be decoded.
     */
    public void decode(final ASN1Object obj) throws CodingException {

        if (obj == null)
            throw new IllegalArgumentException("'obj' cannot be null");

        // Every failure inside, including the inner CodingExceptions, is rewrapped once, e.g.
        // "EntrustProofOfRAInfo decode error - 'raKID' must be an OCTET_STRING".
        try {
            SEQUENCE sequence;
            try {
                // Any other ASN1Object type makes this cast throw ClassCastException, which is
                // turned into the SEQUENCE message.
                sequence = (SEQUENCE) obj;
            } catch (Exception ex) {
                throw new CodingException("EntrustProofOfRAInfo must be a SEQUENCE");
            }

            final int componentCount = sequence.countComponents();
            int componentIndex = 0;
            // minimum of 5 fields
            if (componentCount < 5)
                throw new CodingException("not enough components");
            // Only exactly five components pass: four fails the check above, six fails this one.
            if (componentCount > 5) // maximum of 5 fields
                throw new CodingException("too many components");

            try {
                // componentIndex runs 0 to 4 and must follow the same field order as toASN1Object.
                this.raName = new GeneralName(sequence.getComponentAt(componentIndex++));
                // This is the same encodability check as in the building constructor, so a decoded
                // object can be encoded again later.
                this.raName.toASN1Object(); // make sure RA name (directoryNameName) is valid
            } catch (Exception ex) {
                throw new CodingException("'raName': " + ex.getMessage());
            }

            try {
                // The key identifier must be an OCTET_STRING. Any other type fails the cast, and
                // the caught exception's message is replaced by the fixed one.
                this.raKid = (byte[]) ((OCTET_STRING) sequence.getComponentAt(componentIndex++)).getValue();
            } catch (Exception ex) {
                throw new CodingException("'raKID' must be an OCTET_STRING");
            }

            try {
                this.hashAlg = new AlgorithmID(sequence.getComponentAt(componentIndex++));
            } catch (Exception ex) {
                throw new CodingException("'hashAlg': " + ex.getMessage());
            }

            try {
                // Both hashes are kept as they are, without being recomputed.
                this.headerHash = (byte[]) ((OCTET_STRING) sequence.getComponentAt(componentIndex++)).getValue();
            } catch (Exception ex) {
                throw new CodingException("'headerHash' must be an OCTET_STRING");
            }

            try {
                this.bodyHash = (byte[]) ((OCTET_STRING) sequence.getComponentAt(componentIndex++)).getValue();
            } catch (Exception ex) {
                throw new CodingException("'bodyHash' must be an OCTET_STRING");
            }
        } catch (Exception ex) {
            throw new CodingException("EntrustProofOfRAInfo decode error - " + ex.getMessage());
        }
    }

    /**
     * Transforms this java class into the ASN.1 EntrustProofOfRAInfo structure.
     * 
     * @return the ASN.1 encoded object.
     */
    public ASN1Object toASN1Object() {
        // The component order must match decode's order; EntrustProofOfRA's signature depends on
        // these exact bytes.
        final SEQUENCE sequence = new SEQUENCE();
        try {
            sequence.addComponent(this.raName.toASN1Object());
        } catch (Exception ex) {
            // Both constructors have already checked that raName encodes, so this path is reached
            // only if that check was passed and encoding still fails.
            throw new RuntimeException("Logic Error: Invalid RA name");
        }
        sequence.addComponent(new OCTET_STRING(this.raKid));
        sequence.addComponent(this.hashAlg.toASN1Object());
        sequence.addComponent(new OCTET_STRING(this.headerHash));
        sequence.addComponent(new OCTET_STRING(this.bodyHash));
        return sequence;
    }

    /**
     * Returns a human readable version of the ASN.1 structure underlying this java class.
     * 
     * @return the printed ASN.1 structure.
     */
    public String toString() {
        // The SEQUENCE is rebuilt on every call, so the output always reflects the current fields.
        return ASN1.print(toASN1Object());
    }
}
