/*
 * Creates and parses timestamp tokens held as a CMS ContentInfo whose SignedData encapsulates a
 * DER encoded TSTInfo. The signing constructor encodes the TSTInfo, wraps it in SignedData with
 * one SignerInfo carrying contentType, signingTime and signingCertificate attributes, and can
 * embed the TSA certificate. The decoding path checks the content types, requires exactly one
 * signer and reads its ESSCertID, then looks for the embedded certificate that ESSCertID
 * identifies. Both paths fill the signedData and essCertId fields plus the inherited tstInfo and
 * tsaCert, which every getter and check method reads afterwards.
 */
package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A TimeStampToken, represented as a CMS ContentInfo:
 * 
 * <pre>
 * TimeStampToken  ::= ContentInfo
 * </pre>
 * 
 * The content is SignedData whose encapsulated content is a DER encoded TSTInfo.
 * <br>
 * This class is an implementation of ASN1Type.
 */
public final class CMSTimeStampToken extends TimeStampToken implements ASN1Type {

    /**
     * Content type stamped on the encapsulated content when signing and required to match exactly
     * when decoding.
     */
    private static final ObjectID tstInfoType = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");
    /**
     * Digest used when the full constructor receives a null digest.
     */
    private static final AlgorithmID defaultDigest = AlgorithmID.sha256;

    /**
     * Set by the signing constructor or by decode; getCertificates, toASN1Object and
     * verifySignature read it, so it must be set before they are called.
     */
    private SignedData signedData;
    /**
     * Identifier of the TSA certificate; getTsaCertHash, the issuer and serial getters and
     * isSigner all read it.
     */
    private ESSCertID essCertId;

    /**
     * Leaves signedData and essCertId null, so the instance is only usable once decode has
     * succeeded.
     */
    CMSTimeStampToken() {
    }

    /**
     * Creates a TimeStampToken by signing the given TSTInfo with the TSA key,
     * using the default digest algorithm and including the TSA certificate.
     *
     * @param tstInfo the timestamp information to sign
     * @param tsaCert the certificate of the TSA
     * @param tsaSigningKey the signing key of the TSA
     */
    public CMSTimeStampToken(TSTInfo tstInfo, X509Certificate tsaCert, PrivateKey tsaSigningKey)
            throws IllegalArgumentException, SecurityException {
        // A null digest selects SHA-256, and the TSA certificate is embedded in the token.
        this(tstInfo, tsaCert, tsaSigningKey, null, true, true);
    }

    /**
     * Rejects null arguments before any encoding, then builds the ESSCertID, the SignedData and
     * the SignerInfo in that order; failing encodings become IllegalArgumentException and a
     * missing digest implementation becomes SecurityException.
     */
    public CMSTimeStampToken(TSTInfo tstInfo, X509Certificate tsaCert, PrivateKey tsaSigningKey,
            AlgorithmID digest, boolean ess, boolean includeCertificate)
            throws IllegalArgumentException, SecurityException {
        super();
        if (tstInfo == null) {
            throw new IllegalArgumentException("'tstInfo' cannot be null");
        }
        if (tsaCert == null) {
            throw new IllegalArgumentException("'tsaCert' cannot be null");
        }
        if (tsaSigningKey == null) {
            throw new IllegalArgumentException("'tsaSigningKey' cannot be null");
        }
        this.tstInfo = tstInfo;
        try {
            // The certificate hash is computed here, which is why a missing digest algorithm
            // surfaces as NoSuchAlgorithmException.
            essCertId = new ESSCertID(tsaCert, true);
        } catch (CertificateException e) {
            throw new IllegalArgumentException("'tsaCert' is invalid, it could not be successfully encoded");
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("The an implementation " +
                    "for the 'SHA' MessageDigest algorithm is required but could not be obtained from " +
                    "any of installed JCA providers: " + e.getMessage());
        }


        byte[] encodedTSTInfo;
        try {
            encodedTSTInfo = DerCoder.encode(this.tstInfo.toASN1Object());
        } catch (CodingException e) {
            throw new IllegalArgumentException("'tstInfo' is invalid, it could not be successfully encoded");
        }
        // The SignedData carries the DER bytes of the TSTInfo under the id-ct-TSTInfo content
        // type.
        signedData = new SignedData(encodedTSTInfo, tstInfoType, 1);


        if (digest == null) {
            digest = defaultDigest;
        }

        SignerInfo signerInfo;
        {
            AlgorithmID signAlg;
            // The key's algorithm name chooses the signature algorithm, for example "RSA" gives
            // rsaEncryption; the RSA and DSA names must match case exactly, while "ec" or "ECDSA"
            // in any case is accepted.
            String keyAlg = tsaSigningKey.getAlgorithm();
            if (keyAlg.equals("RSA")) {
                signAlg = AlgorithmID.rsaEncryption;
            } else if (keyAlg.equals("DSA")) {
                signAlg = AlgorithmID.dsaX957;
            } else if ("EC".equalsIgnoreCase(keyAlg) || "ECDSA".equalsIgnoreCase(keyAlg)) {
                signAlg = null; // SignerInfo picks the ECDSA algorithm of the digest
            } else {
                throw new IllegalArgumentException("'tsaSigningKey' contains an unsupported algorithm: found = '"
                        + keyAlg + ", supported = 'RSA' 'DSA' 'ECDSA'");
            }

            signerInfo = new SignerInfo(new IssuerAndSerialNumber(tsaCert),
                    digest, signAlg, tsaSigningKey);
            // The signingCertificate attribute binds the signature to the TSA certificate through
            // the ESSCertID built above; decode later requires this attribute.
            Attribute[] signedAttributes = new Attribute[] {
                    new Attribute(ObjectID.contentType,
                            new ASN1Object[] { ObjectID.tstInfo }),
                    new Attribute(ObjectID.signingTime,
                            new ASN1Object[] { (new ChoiceOfTime()).toASN1Object() }),
                    new Attribute(ObjectID.signingCertificate, new ASN1Object[] {
                            new SigningCertificate(new ESSCertID[] { essCertId }).toASN1Object() }),
            };
            signerInfo.setSignedAttributes(signedAttributes);

        }

        try {
            // A digest algorithm with no installed implementation is reported as SecurityException
            // naming that digest.
            signedData.addSignerInfo(signerInfo);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("The an implementation " +
                    "for the '" + digest.getName() +
                    "' MessageDigest algorithm is required but could not be obtained from " +
                    "any of installed JCA providers: " + e.getMessage());
        }
        // When false, neither the inherited tsaCert field nor the certificates of the SignedData
        // are set, so a verifier must supply the TSA certificate from elsewhere.
        if (includeCertificate) {
            this.tsaCert = tsaCert;
            signedData.setCertificates(new X509Certificate[] { tsaCert });
        }
    }

    /**
     * Any structural problem in the input is reported by decode as CodingException.
     */
    public CMSTimeStampToken(ASN1Object asn1Object) throws CodingException {
        this();
        decode(asn1Object);
    }

    @Override
    public Certificate[] getCertificates() {
        // Returns whatever certificates the SignedData holds, including the TSA certificate when
        // it was embedded.
        return signedData.getCertificates();
    }

    @Override
    public byte[] getTsaCertHash() {
        return essCertId.getCertHash();
    }

    @Override
    public GeneralNames getTsaCertIssuer() {
        // The issuer and serial part of an ESSCertID is optional, so this and the serial getter
        // return null when it is absent.
        ESSIssuerSerial issuerSerial = essCertId.getIssuerSerial();
        return (issuerSerial != null) ? issuerSerial.getIssuer() : null;
    }

    @Override
    public BigInteger getTsaCertSerialNumber() {
        ESSIssuerSerial issuerSerial = essCertId.getIssuerSerial();
        return (issuerSerial != null) ? issuerSerial.getSerialNumber() : null;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException, SecurityException {
        // This check sits outside the try below, so a null argument raises
        // IllegalArgumentException rather than CodingException.
        if (obj == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }
        // The outer catch wraps every exception, SecurityException included, in CodingException;
        // prefixes pile up from inner to outer, e.g. "TimeStampToken decode error - 'content'
        // (SignedData): 'encapContentInfo': 'eContentType' must contain id-ct-TSTInfo".
        try {
            ContentInfo in;
            try {
                in = new ContentInfo(obj);
            } catch (CMSParsingException e) {
                throw new CodingException("'contentInfo': " + e.getMessage());
            }
            {
                if (!in.getContentType().equals(ObjectID.cms_signedData)) {
                    throw new CodingException("'contentType' must contain id-signedData");
                }
            }

            try {
                // Content of any other CMS type fails the cast and is reported as a coding error.
                signedData = (SignedData) in.getContent();
            } catch (ClassCastException e) {
                throw new CodingException("'content' must be SignedData");
            }

            try {
                try {
                    {
                        ObjectID econtentType = signedData.getEncapsulatedContentType();
                        if (!econtentType.equals(tstInfoType)) {
                            throw new CodingException("'eContentType' must contain id-ct-TSTInfo");
                        }
                    }

                    {
                        try {
                            // The encapsulated bytes are DER decoded and parsed as TSTInfo,
                            // replacing the inherited tstInfo field.
                            tstInfo = new TSTInfo(DerCoder.decode(signedData.getContent()));
                        } catch (CodingException e) {
                            throw new CodingException("'eContent' must contain a DER encoded TSTInfo: " + e.getMessage());
                        }
                    }
                } catch (CodingException e) {
                    throw new CodingException("'encapContentInfo': " + e.getMessage());
                }

                SignerInfo[] sis = signedData.getSignerInfos();
                // Exactly one SignerInfo is accepted; null or two or more signers are rejected.
                if (sis == null || sis.length != 1) {
                    throw new CodingException("'signerInfos' must contain only one signature");
                }

                try {
                    {
                        Attribute sigAttr = sis[0].getSignedAttribute(ObjectID.signingCertificate);
                        if (sigAttr == null) {
                            throw new CodingException("must contain the 'signingCertificate' signed attribute");
                        }
                        try {
                            ASN1Object[] vals = sigAttr.getValue();
                            // The signingCertificate attribute must have exactly one value.
                            if (vals == null || vals.length != 1) {
                                throw new CodingException("must contain a single attribute value");
                            }
                            SigningCertificate sc = new SigningCertificate(vals[0]);

                            ESSCertID[] ec;
                            try {
                                ec = sc.getESSCertIDs();
                                if(ec == null) throw new CodingException("This timestamp does not contain an ESS certificate identifier. ");
                                if(ec.length != 1) {
                                    // Setting this system property to "true" allows more than one
                                    // ESSCertID; only the first is then used, and an empty array
                                    // fails at the index below and is reported through the outer
                                    // wrapper.
                                    if(System.getProperty("com.solrator.toolkit.asn1.tsp.IgnoreRestrictionsInESSCertID","false").equalsIgnoreCase("true")) {
                                        // No problem
                                    } else {
                                        throw new CodingException("This implementation only supports processing of a single ESS certificate identifier. ");
                                    }
                                }
                            } catch (CodingException e) {
                                throw new CodingException("'certs': " + e.getMessage());
                            }
                            // The first ESSCertID identifies the TSA certificate for all later
                            // getters and isSigner.
                            essCertId = ec[ 0 ];
                        } catch (CodingException e) {
                            throw new CodingException("'signedAttr' (SigningCertificate): " + e.getMessage());
                        }
                    }
                } catch (CodingException e) {
                    throw new CodingException("'signerInfo': " + e.getMessage());
                }

                {
                    // The first embedded certificate that the ESSCertID identifies becomes
                    // tsaCert; with no certificates or no match, tsaCert keeps its previous value.
                    X509Certificate[] certs = signedData.getX509Certificates();
                    if (certs != null) {
                        for (int x = 0, max = certs.length; x < max; x++) {
                            try {
                                X509Certificate cert = certs[x];
                                if (essCertId.identifiesCert(cert)) {
                                    tsaCert = cert;
                                    break;
                                }
                            } catch (NoSuchAlgorithmException e) {
                                throw new SecurityException(
                                        "The 'SHA' MessageDigest algorithm is required, but an implementation" +
                                                " could not be obtained from any of installed JCA providers: "
                                                + e.getMessage());
                            }
                        }
                    }
                }
            } catch (CodingException e) {
                throw new CodingException("'content' (SignedData): " + e.getMessage());
            }

        } catch (Exception e) {
            // Callers therefore see only CodingException from decoding, apart from the null check
            // above.
            throw new CodingException("TimeStampToken decode error - " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        // A new ContentInfo is built around the stored SignedData on each call.
        ContentInfo in = new ContentInfo(signedData);
        try {
            return in.toASN1Object();
        } catch (CMSException e) {
            throw new CodingException("TimeStampToken encode error - " + e.getMessage());
        }
    }

    @Override
    public void verifySignature(X509Certificate tsaCert)
            throws SignatureException {
        if (tsaCert == null) {
            throw new IllegalArgumentException("'tsaCert' cannot be null");
        }
        // Only checks the signature with the given certificate; whether that certificate matches
        // the ESSCertID is checked by isSigner.
        signedData.verify(tsaCert);
    }

    @Override
    public boolean isSigner(X509Certificate tsaCert) throws SecurityException {
        // Unlike verifySignature, a null certificate yields false instead of an exception.
        if (tsaCert == null) {
            return false;
        }
        try {
            return essCertId.identifiesCert(tsaCert);
        } catch (NoSuchAlgorithmException e) {
            // Raised when the digest needed to compare the certificate hash is unavailable; the
            // exception carries no message.
            throw new SecurityException();
        }
    }
}
