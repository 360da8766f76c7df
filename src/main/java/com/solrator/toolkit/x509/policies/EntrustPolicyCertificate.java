/*
 * Parses an encoded attribute certificate into fields and exposes them through the base class
 * getters. The outer SEQUENCE is split into signed info, outer algorithm and signature bits. The
 * info is then read by fixed position: version, owner, issuer, inner algorithm, serial, validity
 * and attributes, plus an optional issuer unique ID or extensions. Both constructors end in
 * parseCertificate, which fills these fields and the inherited attributes map. getSignedBytes and
 * getSignature then give a caller the exact info bytes and the signature bits needed to check the
 * signature.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

final class EntrustPolicyCertificate extends AttributeCertificateBase {
    // the certificate fields
    private ASN1 certificate;
    private ASN1 certificateInfo = null;
    private AlgorithmID outerAlgorithm = null;
    private byte[] signatureValue = null;
    private int version = 1;
    private Name owner = null;
    private Name issuer = null;
    private AlgorithmID signatureAlgorithm = null;
    private BigInteger serialNumber = null;
    private ChoiceOfTime notBefore = null;
    private ChoiceOfTime notAfter = null;
    private BIT_STRING issuerUniqueId = null;
    private X509Extensions extensions = null;

    private boolean unparsed = true;

    /**
     * A null array is rejected with CertificateException. A CodingException from parsing the bytes
     * is rewrapped as a CertificateException with the same message, while a CertificateException
     * from parsing passes through unchanged.
     */
    EntrustPolicyCertificate(byte[] encoded) throws CertificateException {
        if (encoded == null) {
            throw new CertificateException("No AttributeCertificate provided");
        }

        try {
            certificate = new ASN1(encoded);
            if (certificate != null) {
                parseCertificate();
            }
        } catch (CertificateException e) {
            throw e;
        } catch (CodingException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Unlike the byte constructor, a null object is rejected with IllegalArgumentException, and
     * parse failures come out as CodingException through decode.
     */
    EntrustPolicyCertificate(ASN1Object asn1obj) throws CodingException {
        if (asn1obj == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }

        decode(asn1obj);
    }

    @Override
    byte[] encodedBytes() {
        return getCertificateBytes();
    }

    @Override
    String getTypeName() {
        return "entrustPolicyCertificate";
    }

    /**
     * Any exception from parseCertificate, including CertificateException and cast failures,
     * becomes a CodingException holding that exception's toString text.
     */
    public void decode(ASN1Object asn1obj) throws CodingException {
        if (asn1obj == null) {
            throw new CodingException("Certificate is null.");
        }

        certificate = new ASN1(asn1obj);
        try {
            if (certificate != null) {
                parseCertificate();
            }
        } catch (Exception e) {
            throw new CodingException(e.toString());
        }
    }

    /**
     * The certificate must be a SEQUENCE of info, outer algorithm and signature BIT STRING, in
     * that order. The info must hold version, owner, issuer, inner algorithm, serial, validity and
     * attributes at indexes 0 to 6.
     */
    private void parseCertificate() throws CertificateException {
        try {
            // make sure we have a definite encoding
            ASN1Object tmp = certificate.toASN1Object();
            tmp.setIndefiniteRecursive(false);
            // Rebuilding from the definite-length object means later toByteArray calls, including
            // the signed bytes, produce definite-length encodings.
            certificate = new ASN1(tmp);
            certificateInfo = new ASN1(certificate.getComponentAt(0));
            outerAlgorithm = new AlgorithmID(certificate.getComponentAt(1));
            signatureValue = (byte[]) ((BIT_STRING) certificate.getComponentAt(2)).getValue();

            // version
            // note actual parsing says it is one less than the one we care
            // about
            version = ((BigInteger) ((INTEGER) certificateInfo.getComponentAt(0)).getValue()).intValue() + 1;

            // The owner is at index 1 and the issuer at index 2; each is passed as a SEQUENCE, so
            // a component of another type fails the cast.
            parseOwner((SEQUENCE) certificateInfo.getComponentAt(1));
            parseIssuer((SEQUENCE) certificateInfo.getComponentAt(2));

            // signature algorithm (inner)
            signatureAlgorithm = new AlgorithmID(certificateInfo.getComponentAt(3));

            // serial number
            serialNumber = (BigInteger) certificateInfo.getComponentAt(4).getValue();

            // validity
            ASN1 validity = new ASN1(certificateInfo.getComponentAt(5));
            // Validity is a two-element sequence, with notBefore at index 0 and notAfter at index
            // 1.
            notBefore = new ChoiceOfTime(validity.getComponentAt(0));
            notAfter = new ChoiceOfTime(validity.getComponentAt(1));

            // attributes
            ASN1 attrList = new ASN1(certificateInfo.getComponentAt(6));
            int sizeOfSequence = attrList.countComponents();
            // The map capacity is 1.5 times the attribute count, e.g. 4 attributes give a capacity
            // of 6.
            attributes = new HashMap(sizeOfSequence + (sizeOfSequence / 2));
            for (int i = 0; i < sizeOfSequence; i++) {
                // Each attribute is a SEQUENCE of a type OID and a SET of values, and the values
                // are copied into an array in set order.
                ASN1Object attr = attrList.getComponentAt(i);
                ObjectID type = (ObjectID) attr.getComponentAt(0);
                SET theSet = (SET) attr.getComponentAt(1);

                ASN1Object[] values = new ASN1Object[theSet.countComponents()];
                try {
                    for (int j = 0; j < theSet.countComponents(); j++)
                        values[j] = theSet.getComponentAt(j);
                } catch (RuntimeException ce) {
                    throw ce;
                }

                Attribute a = new Attribute(type, values);
                // The map is keyed by type OID, so if an OID appears twice only the attribute
                // parsed last is kept.
                attributes.put(type, a);
            }

            // optional parts
            if (certificateInfo.countComponents() == 8) {
                // could be first issuer's unique id or extensions
                ASN1Object asn1;
                try {
                    // Only a BIT_STRING at index 7 is kept as the issuer unique ID; any other type
                    // leaves it null.
                    asn1 = certificateInfo.getComponentAt(7);
                    if (asn1.getAsnType() == ASN.BIT_STRING)
                        issuerUniqueId = (BIT_STRING) asn1;
                } catch (CodingException ce) {
                    throw ce;
                }

                try {
                    // The same index 7 object becomes the extensions only when it is a SEQUENCE; a
                    // component of any other type is dropped.
                    if (asn1.getAsnType() == ASN.SEQUENCE)
                        extensions = new X509Extensions(asn1); // X509Extensions parses the
                                                               // object
                } catch (RuntimeException ce) {
                    throw ce;
                }
            }

            if (certificateInfo.countComponents() == 9) {
                // this will be extensions
                ASN1Object asn1;
                try {
                    // With 9 components index 7 is not read at all, and only index 8 is taken as
                    // extensions, when it is a SEQUENCE.
                    asn1 = certificateInfo.getComponentAt(8);
                    if (asn1.getAsnType() == ASN.SEQUENCE)
                        extensions = new X509Extensions(asn1); // X509Extensions parses the
                                                               // object

                } catch (CodingException ce) {
                    throw ce;
                }
            }
        } catch (CodingException ce) {
            // Coding errors anywhere in the walk surface as CertificateException with the original
            // message.
            throw new CertificateException(ce.getMessage());
        } catch (X509ExtensionException e) {
            // extensions that cannot be parsed are ignored
        }

        // Reached both after a full parse and after an extension parse failure, so in the latter
        // case the object still counts as parsed.
        unparsed = false;
    }

    /**
     * An empty owner SEQUENCE leaves owner null and is accepted. Otherwise only the first
     * component is examined, and it must be context-specific. Tag 1 (baseCertificateID) sets owner
     * when its first general name is a directoryName (GeneralName type 4). Tags 0 and 2 are
     * accepted but leave owner unset.
     */
    private void parseOwner(SEQUENCE owner) throws CodingException, CertificateException {
        try {
            if (owner.countComponents() == 0) {
                // null owner -- this is allowed so just return
                return;
            }
        } catch (RuntimeException ce) {
            throw ce;
        }

        ASN1Object name = owner.getComponentAt(0);

        ASN1Object choice = null;

        try {
            if (name.isA(ASN.CON_SPEC)) {
                // we have a choice
                if (name.getAsnType().getTag() == 0) {
                    // v2Form
                    SEQUENCE v2Form = (SEQUENCE) name.getValue();
                    ASN1Object tmp = v2Form.getComponentAt(0);
                    GeneralNames tmpNames = new GeneralNames(tmp);
                    INTEGER tmpInt = (INTEGER) v2Form.getComponentAt(1);
                } else if (name.getAsnType().getTag() == 1) {
                    // baseCertificateID
                    SEQUENCE baseCertificateID = (SEQUENCE) name.getValue();
                    GeneralNames tmpNames = new GeneralNames(baseCertificateID);
                    if (tmpNames != null) {
                        Enumeration ge = tmpNames.getNames();
                        // Only the first general name is examined; any further names are ignored.
                        GeneralName gn = (GeneralName) ge.nextElement();
                        final int directoryName = 4;
                        if (gn.getType() == directoryName) {
                            this.owner = (Name) gn.getName();
                        }
                    }

                } else if (name.getAsnType().getTag() == 2) {
                    // entityName
                } else {
                    // Any other context tag, e.g. 3, is rejected.
                    throw new CertificateException("Owner name invalid");
                }
            } else {
                // we don't handle this
                throw new CertificateException("Owner name is improperly formatted");
            }
        } catch (CodingException ce) {
            throw ce;
        }
    }

    /**
     * An empty issuer is not allowed, because component 0 is read at once. A context tag 0
     * (v2Form) is read through its first element as GeneralNames, and any other context tag is
     * rejected. A component that is not context-specific is parsed directly as GeneralNames.
     */
    private void parseIssuer(SEQUENCE issuer) throws CodingException, CertificateException {
        ASN1Object name = issuer.getComponentAt(0);

        ASN1Object choice = null;

        try {
            GeneralNames tmpNames;
            if (name.isA(ASN.CON_SPEC)) {
                // we have a choice
                if (name.getAsnType().getTag() == 0) {
                    // v2Form
                    SEQUENCE v2Form = (SEQUENCE) name.getValue();
                    ASN1Object tmp = v2Form.getComponentAt(0);
                    tmpNames = new GeneralNames(tmp);
                    INTEGER tmpInt = (INTEGER) v2Form.getComponentAt(1);
                } else {
                    throw new CertificateException("Issuer name invalid");
                }
            } else {
                tmpNames = new GeneralNames(issuer.getComponentAt(0));
            }
            if (tmpNames != null) {
                Enumeration ge = tmpNames.getNames();
                // As for the owner, issuer is set only when the first general name is a
                // directoryName; otherwise it stays null.
                GeneralName gn = (GeneralName) ge.nextElement();
                final int directoryName = 4;
                if (gn.getType() == directoryName) {
                    this.issuer = (Name) gn.getName();
                }
            }
        } catch (CodingException ce) {
            throw ce;
        }

    }

    @Override
    Name getIssuer() {
        return issuer;
    }

    @Override
    Name getSubject() {
        return owner;
    }

    @Override
    Date getNotBefore() {
        // Returns null until parsing has reached the validity component.
        return notBefore == null ? null : notBefore.getDate();
    }

    @Override
    Date getNotAfter() {
        return notAfter == null ? null : notAfter.getDate();
    }

    @Override
    X509Extensions getExtensions() {
        return extensions == null ? null : extensions;
    }

    /**
     * Returns the definite-length structure rebuilt in parseCertificate, not the object passed in.
     */
    public ASN1Object toASN1Object() {
        return certificate.toASN1Object();
    }

    @Override
    public String toString() {
        // Optional fields are printed only when set. Attributes are listed by OID with a running
        // index in HashMap iteration order, which need not match the encoding order.
        StringBuffer s = new StringBuffer();
        s.append("Version: " + version + "\n");
        if (serialNumber != null)
            s.append("Serial number: " + serialNumber + "\n");
        if (signatureAlgorithm != null)
            s.append("Signature algorithm: " + signatureAlgorithm + "\n");
        if (owner != null)
            s.append("Owner: " + owner + "\n");
        if (issuer != null)
            s.append("Issuer: " + issuer + "\n");
        if (notBefore != null)
            s.append("Valid not before: " + notBefore + "\n");
        if (notAfter != null)
            s.append("      not after:  " + notAfter + "\n");
        if (issuerUniqueId != null)
            s.append("Issuer Unique ID: " + issuerUniqueId + "\n");
        if (extensions != null) {
            s.append(extensions);
        }

        if (attributes != null) {
            s.append("Attributes: " + attributes.size() + "\n");

            Set keys = attributes.keySet();
            int i = 0;
            for (ObjectID type : (Set<ObjectID>) keys) {
                s.append("Attribute " + (i++) + ": " + type.toString() + "\n");
            }

        }
        return s.toString();
    }

    private byte[] getCertificateBytes() {
        return certificate.toByteArray();
    }

    private byte[] getCertificateInfoBytes() {
        return certificateInfo.toByteArray();
    }

    @Override
    byte[] getSignedBytes() {
        // These are the re-encoded bytes of index 0 of the outer sequence, the data that the
        // signature bits cover.
        return getCertificateInfoBytes();
    }

    @Override
    AlgorithmID getSignatureAlgorithm() {
        // Returns the inner algorithm from index 3 of the info, not the outer algorithm read from
        // index 1 of the certificate.
        return signatureAlgorithm;
    }

    @Override
    byte[] getSignature() {
        return signatureValue;
    }
}
