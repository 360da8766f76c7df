package iaik.security.smime;

import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class SMimeSigned extends SignedDataStream {

    AlgorithmID digestAlgorithm = AlgorithmID.sha256;

    int signerIndex = 0;

    public SMimeSigned(byte[] encoded, int mode) throws IOException {
        this((InputStream) null, mode);

        if (encoded != null) {
            setInputStream(new ByteArrayInputStream(encoded));
        }
    }

    /**
     * Creates the pkcs7-signedData object with missing data, digestinfos and
     * signerinfos (to be set later).
     * 
     * @param in
     *            the input data stream from which to read the data to be signed
     *            (may also be null).
     * @param mode
     *            the data representation mode (explicit or implicit).
     * @exception IOException
     *                if creating the signed data fails.
     * @see SignedDataStream
     */
    public SMimeSigned(InputStream in, int mode) throws IOException {
        super(in, mode);

    }

    /**
     * Creates the pkcs7-signedData from the given authenticatedContent.
     * 
     * @param in
     *            the input data stream from which to read the data to be
     *            digested.
     * @param digestAlgorithms
     *            the digest algorithms.
     */
    public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms) throws IOException {
        super(in, digestAlgorithms);
    }

    /**
     * Creates the pkcs7-signedData from the given DER encoded stream.
     * 
     * @param stream
     *            the DER encoded signed-data to be parsed.
     * @exception IOException
     *                if parsing fails.
     */
    public SMimeSigned(InputStream stream) throws IOException {
        decode(stream);
    }

    /**
     * Decode this object from the given data stream.
     * 
     * @param stream
     *            the input data stream.
     * @exception IOException
     *                if decoding fails.
     */
    @Override
    public void decode(InputStream stream) throws IOException {
        if (!(stream instanceof DerInputStream)) {
            stream = new DerInputStream(stream);
        }

        DerInputStream sequence = ((DerInputStream) stream).readSequence();
        ObjectID contentType = sequence.readObjectID();

        if (!contentType.equals(ObjectID.pkcs7_signedData)) {
            throw new IOException("Content type not SignedData!");
        }

        DerInputStream signedData = sequence.readContextSpecific();

        try {
            super.decode(signedData);
        } catch (PKCSParsingException ex) {
            throw new IOException("Unable to parse SignedData!");

        }

    }

    /**
     * Adds a signer to this signed-data.
     * 
     * @param key
     *            the signer's private key (RSA, DSA or EC).
     * @param issuerAndSerialNumber
     *            the issuer and serial number of the signer's certificate.
     * @exception InvalidKeyException
     *                if the key algorithm is not supported.
     * @exception SignatureException
     *                if signing fails.
     * @exception NoSuchAlgorithmException
     *                if a required algorithm is not available.
     */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber issuerAndSerialNumber)
            throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
        Attribute[] authenticatedAttributes = new Attribute[3];
        authenticatedAttributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data });
        ChoiceOfTime now = new ChoiceOfTime();
        authenticatedAttributes[1] = new Attribute(ObjectID.signingTime,
                new ASN1Object[] { now.toASN1Object() });

        SEQUENCE symmetricCapabilities = new SEQUENCE();

        SEQUENCE des_EDE3_CBC = new SEQUENCE();
        des_EDE3_CBC.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
        symmetricCapabilities.addComponent(des_EDE3_CBC);
        SEQUENCE rc2_128 = new SEQUENCE();
        rc2_128.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        rc2_128.addComponent(new INTEGER(128));
        symmetricCapabilities.addComponent(rc2_128);
        SEQUENCE rc2_64 = new SEQUENCE();
        rc2_64.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        rc2_64.addComponent(new INTEGER(64));
        symmetricCapabilities.addComponent(rc2_64);
        SEQUENCE rc2_40 = new SEQUENCE();
        rc2_40.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        rc2_40.addComponent(new INTEGER(40));
        symmetricCapabilities.addComponent(rc2_40);
        SEQUENCE des_CBC = new SEQUENCE();
        des_CBC.addComponent(AlgorithmID.des_CBC.getAlgorithm());
        symmetricCapabilities.addComponent(des_CBC);

        authenticatedAttributes[2] = new Attribute(ObjectID.symmetricCapabilities,
                new ASN1Object[] { symmetricCapabilities });

        SignerInfo signerInfo = null;
        String algorithm = key.getAlgorithm();

        if (algorithm.equals("RSA")) {
            signerInfo = new SignerInfo(issuerAndSerialNumber, digestAlgorithm, key);
        } else if (algorithm.equals("DSA")) {
            signerInfo = new SignerInfo(issuerAndSerialNumber, digestAlgorithm, AlgorithmID.dsaX957, key);
        } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
            // ECDSA: the algorithm of the SHA-256 digest
            signerInfo = new SignerInfo(issuerAndSerialNumber, digestAlgorithm, AlgorithmID.ecdsa_with_Sha256, key);
        } else {
            throw new InvalidKeyException("Invalid key algorithm: " + key.getAlgorithm());
        }

        signerInfo.setAuthenticatedAttributes(authenticatedAttributes);
        this.addSignerInfo(signerInfo);
    }

    /**
     * Verifies this signed data.
     * 
     * @return the signer's certificate.
     * @exception SignatureException
     *                if verifying this signed data fails for any reason.
     */
    public X509Certificate verify() throws SignatureException {
        return verify(signerIndex);
    }

    /**
     * Verifies this signed data with the given public key.
     * 
     * @param publicKey
     *            the signer's public key.
     * @exception SignatureException
     *                if verifying this signed data fails for any reason.
     */
    public void verify(PublicKey publicKey) throws SignatureException {
        verify(publicKey, signerIndex);
    }

    /**
     * Returns the mode (explicit or implicit).
     * 
     * @return the mode.
     */
    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Encode this pkcs7-signedData as a PKCS#7 pkcs7-contentInfo to a new byte
     * array and return it.
     * 
     * @return the DER encoded PKCS#7 ContentInfo object.
     * @exception PKCSException
     */
    public byte[] toByteArray() throws PKCSException {
        ContentInfoStream contentInfo = new ContentInfoStream(this);
        return (DerCoder.encode(contentInfo.toASN1Object()));
    }

    /**
     * Returns a ASN1 DataObject representing this content. A negative block
     * size is replaced by 2048.
     * 
     * @return the ASN1 object representing this content. This is an SEQUENCE
     *         data object.
     * @exception PKCSException
     *                if creating of the ASN1 object fails.
     */
    @Override
    public ASN1Object toASN1Object() throws PKCSException {
        if (block_size < 0) {
            block_size = 2048;
        }
        return toASN1Object(block_size);
    }

    /**
     * Encodes this pkcs7-signedData and writes it to the specified output
     * stream. This will write the DER encoded signedData to the output stream.
     * Use per default a signing buffer size of 2048 bytes.
     * 
     * @param out
     *            the OuputStream to write to.
     * @exception IOException
     *                if writing this object to out fails.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        writeTo(out, 2048);
    }

    /**
     * Encodes this pkcs7-signedData as a DER encoded ContentInfo and writes it
     * to the specified output stream.
     * 
     * @param out
     *            the OuputStream to write to.
     * @param blockSize
     *            the block size to use.
     * @exception IOException
     *                if writing this object to out fails.
     */
    @Override
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        this.block_size = blockSize;
        try {
            DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), out);
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();
        text.append("mode: ");
        if (mode == 1) {
            text.append("implicit\n");
        } else {
            text.append("explicit\n");
        }
        text.append(super.toString() + "\n\n");
        return text.toString();
    }

    public void requestTimeStamp(TimeStampClient _tsClient) {
        if (signer_infos.isEmpty())
            return;

        SignerInfo lastSignerInfo = (SignerInfo) signer_infos.lastElement();

        if (lastSignerInfo == null)
            return;

        lastSignerInfo.requestTimeStamp(_tsClient);

    }

    public void requestTimeStamp(TimeStampClient _tsClient, int i) {
        if (signer_infos.isEmpty())
            return;

        if (i >= signer_infos.size())
            return;

        SignerInfo signerInfo = (SignerInfo) signer_infos.get(i);

        if (signerInfo == null)
            return;

        signerInfo.requestTimeStamp(_tsClient);

    }

}
