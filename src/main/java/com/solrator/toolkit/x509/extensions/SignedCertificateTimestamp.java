package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteStreamSerializer;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Represents a Signed Certificate Timestamp.
 * <br>
 * These structures are defined in RFC 6962.
 */
public class SignedCertificateTimestamp {

	// The SCT data
    private int version = 0;
    private byte[] logId;
    private long timestamp;
    private byte[] extension;
    private AlgorithmID hashAlgorithm;
    private AlgorithmID signatureAlgorithm;
    private byte[] signatureBytes;
    private byte[] encoded;

    // RFC6962 constants
    public static final int VERSION_LENGTH = 1;
    public static final int LOG_ENTRY_TYPE_LENGTH = 2;
    public static final int LOG_ENTRY_TYPE_X509 = 0;
    public static final int LOG_ENTRY_TYPE_PRE_CERT = 1;
    /**
     * This is an instance field, unlike the other constants. Verification passes the entry type
     * explicitly and does not read it.
     */
    public int LOG_ENTRY_TYPE = LOG_ENTRY_TYPE_PRE_CERT;
    public static final int SIGNATURE_TYPE_LENGTH = 1;
    public static final int SIGNATURE_TYPE = 0;
    /**
     * 32 bytes is the length of a SHA-256 digest, matching what hashPublicKey returns.
     */
    public static final int KEYID_LENGTH = 32;
    public static final int TIMESTAMP_LENGTH = 8;
    /**
     * 65535 is 2^16 - 1, the most a 2-byte length prefix can hold.
     */
    public static final int MAX_EXTENSION_LENGTH = 65535;
    public static final int MAX_SIGNATURE_LENGTH = 65535;


    /**
     * 16777215 is 2^24 - 1, the most a 3-byte length prefix can hold.
     */
    public static final int MAX_CERTIFICATE_LENGTH   = 16777215;
    public static final int HASH_ALG_LENGTH = 1;
    public static final int SIGNATURE_ALG_LENGTH = 1;

	private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.extensions.SignedCertificateTimestamp", "SignedCertificateTimestamp");

    /**
     * Construct a signed certificate timestamp.
     * 
     * @param version
     *            Version of the CT Specification; a negative value keeps
     *            the default version.
     *            
     * @param keyId
     *            Unique ID of the log publishing the data.
     *            
     * @param timestamp
     *            Time reference from Merkle Tree.
     *            
     * @param extension
     *            Optional Extensions should be NULL. The CT specification doesn't define any format. 
     *            
     * @param signature
     *            Serialized hash algorithm code, signature algorithm code
     *            and signature value.
     *            
     * @throws IOException
     *             If an error occurs during data manipulation.
     */
    public SignedCertificateTimestamp(int version, byte[] keyId, long timestamp, byte[] extension, byte[] signature) throws IOException  {
        // A negative version keeps the field default of 0; any other value is stored as given.
        if (version < 0) {
            version = this.version;
        }

        this.version = version;

        // The timestamp is a primitive and cannot be null. Only the key ID and the signature are
        // checked here.
        if (keyId == null || signature == null){
            throw new IllegalArgumentException("The keyID, timestamp and signature cannot be null!");
        }

        this.logId = keyId;
        this.timestamp = timestamp;
        this.extension = extension;
        // The signature blob is parsed the same way as from a stream: a 1-byte hash code, a 1-byte
        // signature code, then a length-prefixed signature. Reading it also sets hashAlgorithm and
        // signatureAlgorithm.
        this.signatureBytes = readSignature(new ByteArrayInputStream(signature));
    }

    /**
     * Parse a signed certificate timestamp from an InputStream.
     * 
     * @param in
     *            InputStream containing SCT data.
     *            
     * @throws IOException
     *             If error occurs during data manipulation.
     */
    public SignedCertificateTimestamp(InputStream in) throws IOException {
        parse(in);
    }
    
    /**
     * Fill the SCT with a byte array.
     * 
     * @param in
     *            Serialized byte array containing SCT.
     *            
     * @throws IOException
     *             If error occurs during data manipulation.
     */
    public SignedCertificateTimestamp(byte[] in) throws IOException {
        parse(new ByteArrayInputStream(in));
    }

    /**
     * Get version of the CT Specification.
     * 
     * @return Current version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Get unique ID of the log publishing the data.
     * 
     * @return Unique ID of the log publishing the data.
     */
    public byte[] getLogID() {
        return logId;
    }

    /**
     * Get the Timestamp of the certificate.
     * 
     * @return Timestamp in long format.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get extensions of the signed certificate timestamp.
     * 
     * @return SCT extensions, may be null or empty
     */
    public byte[] getExtension() {
        return extension;
    }

    /**
     * Get the signature Algorithm.
     * 
     * @return Signature algorithm Identifier
     */
    public AlgorithmID getSignatureAlgorith() {
        return signatureAlgorithm;
    }

    /**
     * Get the hash Algorithm.
     * 
     * @return Algorithm Identifier
     */
    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Get the signature of a log server for the SCT data structure.
     * 
     * @return A byte Array containing the signature
     */
    public byte[] getSignatureByte() {
        return signatureBytes;
    }

    /**
     * Parse an SCT from an inputStream.
     * 
     * @param in
     *            InputStream containing the SCT data.
     *            
     * @throws IOException
     *             If error occurs during data manipulation.
     */
    private void parse(InputStream in) throws IOException {
        // The read order must match the write order in getEncoded: version (1), log ID (exactly
        // 32), timestamp (8), length-prefixed extensions, then the signature block.
        this.version = (int) ByteStreamSerializer.readLongValue(in, VERSION_LENGTH);
        // The log ID is always read as exactly 32 bytes, the size of a SHA-256 key digest, so it
        // can be compared with hashPublicKey output.
        this.logId = ByteStreamSerializer.readDefiniteLength(in, KEYID_LENGTH);
        this.timestamp = ByteStreamSerializer.readLongValue(in, TIMESTAMP_LENGTH);
        this.extension = ByteStreamSerializer.readIndefiniteLength(in, MAX_EXTENSION_LENGTH);
        this.signatureBytes = readSignature(in);
    }


    /**
     * Get byte array encoding of the SCT object only.
     * 
     * @return the SCT object encoded as a byte array
     * 
     * @throws IOException
     *             If an error occurs during data manipulation.
     */
    public byte[] getEncoded() throws IOException {
        // The encoding is computed once and cached. It must not be reused if fields could change
        // afterwards, and the cached array itself is handed to callers.
        if (encoded == null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            ByteStreamSerializer.writeLongValue(buffer, version, VERSION_LENGTH);
            // The log ID is written without a length prefix. parse reads it back as exactly 32
            // bytes, so a log ID of any other length would not round-trip.
            ByteStreamSerializer.writeDefiniteLength(buffer, logId);
            ByteStreamSerializer.writeLongValue(buffer, timestamp, TIMESTAMP_LENGTH);
            ByteStreamSerializer.writeIndefiniteLength(buffer, extension, MAX_EXTENSION_LENGTH);
            // The hash and signature algorithms are written back as 1-byte codes. An algorithm
            // without a code is written as 0.
            ByteStreamSerializer.writeLongValue(buffer, hashAlgorithmCode(hashAlgorithm), HASH_ALG_LENGTH);
            ByteStreamSerializer.writeLongValue(buffer, signatureAlgorithmCode(signatureAlgorithm), SIGNATURE_ALG_LENGTH);

            ByteStreamSerializer.writeIndefiniteLength(buffer, signatureBytes, MAX_SIGNATURE_LENGTH);
            
            encoded = buffer.toByteArray();
        }

        return encoded;
    }

    /**
     * Read SCT signature.
     * 
     * @param in
     *            InputStream containing SCT signature.
     *            
     * @return Signature bytes. Only the actual signature without the signature
     *         and hash algorithm.
     * @throws IOException
     *             If error occurs during data manipulation.
     */
    private byte[] readSignature(InputStream in) throws IOException {
        // Both algorithm bytes must be read before the signature length, since the stream is
        // positional. The hash algorithm is read first because the signature algorithm is chosen
        // from it.
        this.hashAlgorithm = toHashAlgorithm((int)ByteStreamSerializer.readLongValue(in, HASH_ALG_LENGTH));
        this.signatureAlgorithm = toSignatureAlgorithm((int)ByteStreamSerializer.readLongValue(in, SIGNATURE_ALG_LENGTH), this.hashAlgorithm);

        return ByteStreamSerializer.readIndefiniteLength(in, MAX_SIGNATURE_LENGTH);
    }

    /**
     * Verify an SCT is signed by a specific public key. This method just
     * verifies the signature part of the SCT, i.e. that the signature has been
     * signed by the matching private key or the claimed keyID.
     * <br>
     * If the certificate contains the SCT list extension or the Certificate
     * Transparency Poison extension, the signed data is built from the
     * Pre-Certificate TBS certificate data, otherwise from the encoded certificate.
     * 
     * @param cert
     *            The server certificate.
     * @param publicKey
     *            The public key.
     * @param issuerKey
     *            The issue Certificate Public Key.
     *            
     * @return True if verification succeeded, false if failed.
     * @throws InvalidKeyException
     *             If the public key is not valid.
     * @throws NoSuchAlgorithmException
     *             If the verification algorithm is not implemented.
     * @throws SignatureException
     *             If the signature is not valid.
     * @throws IOException
     *             If an IO error occurs.
     * @throws InvalidAlgorithmParameterException
     *             if the signature is valid but the algorithm parameter is 
     *             malformed
     * @throws CertificateException
     *             if the signature is valid but the certificate is malformed 
     * @throws X509ExtensionException
     *             if the signature is valid but any of the X509 extensions is 
     *             malformed
     * 
     */
    public boolean verify(X509Certificate cert, PublicKey publicKey, PublicKey issuerKey) 
    		throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException, 
    		InvalidKeyException, InvalidAlgorithmParameterException, CertificateException, 
    		X509ExtensionException, IOException  
    {
        return verifySignature(cert, publicKey, issuerKey);
    }

    /**
     * Verifies an SCT signature against a certificate. 
     * {@link SignedCertificateTimestamp#verify(X509Certificate, PublicKey)}
     * 
     * @param cert
     *          X509Certificate the certificate being verified against
     * @param publicKey
     *          PublicKey the public key of the log which issued the proof
     * @return
     *          <code>true</code> if the SCT signature is correct or <code>false</code> if the log ID does not match
     * @throws NoSuchAlgorithmException
     *          when a required algorithm is not supported in the environment
     * @throws InvalidKeyException
     *          when an invalid key is encountered
     * @throws NoSuchProviderException 
     *             If Security Provider not found.
     * @throws SignatureException
     *             if the signature is incorrect
     * @throws InvalidAlgorithmParameterException
     *             if the signature is valid but the algorithm parameter is 
     *             malformed
     * @throws CertificateException
     *             if the signature is valid but the certificate is malformed
     * @throws X509ExtensionException
     *             if the signature is valid but any of the X509 extensions is 
     *             malformed
     * @throws IOException
     *             If an IO error occurs.
     */
	public boolean verify(X509Certificate cert, PublicKey publicKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException, InvalidAlgorithmParameterException, 
			CertificateException, X509ExtensionException, IOException 
	{
        // The issuer key is null here, so this overload suits only certificates without the SCT
        // list or poison extension. For a precertificate entry, hashIssuerKey would return null.
        return verify(cert, publicKey, (PublicKey) null);		
	}
	
    /**
     * Verify the SCT against different public keys. 
     * This supports for the end entity and issue certificates
     * to be verified at the same time.
     * <br>
     * If the end entity or leaf certificate is issued using
     * the Pre-Certificate protocol then the Issuer Key Hash is 
     * equal to the hash of the issuing CA public key, which not
     * the same issuer as the certificate being inspected.
     * 
     * @param cert
     *            The server certificate.
     * @param publicKey
     *            The public key.
     * @param issuerCert
     *            The issuer Certificate.
     *            
     * @return True if verification succeeded, false if failed.
     * @throws InvalidKeyException
     *             If the public key is not valid.
     * @throws NoSuchAlgorithmException
     *             If the verification algorithm is not implemented.
     * @throws SignatureException
     *             If the signature is not valid.
     * @throws IOException
     *             If an IO error occurs.
     * @throws InvalidAlgorithmParameterException
     *             if the signature is valid but the algorithm parameter is 
     *             malformed
     * @throws CertificateException
     *             if the signature is valid but the certificate is malformed 
     * @throws X509ExtensionException
     *             if the signature is valid but any of the X509 extensions is 
     *             malformed
     * 
     */
    boolean verifyAgainstCertificate(X509Certificate cert, PublicKey publicKey, X509Certificate issuerCert) 
    		throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException, 
    		InvalidKeyException, InvalidAlgorithmParameterException, CertificateException, 
    		X509ExtensionException, IOException  
    {
        return verifySignature(cert, publicKey, issuerCert);
    }

    
	/**
	 * This method verifies the signature of the SCT with the
	 * public key matching the whether the end entity or issuing
	 * CA certificate.
	 * 
	 * @param cert
	 * 			   Certificate being verified
	 * @param publicKey
	 * 			   The Public Key of the log that generated the SCT
	 * @param issuerKey
	 * 			   The Public Key or Certificate of the Issuing CA which signed the Pre-Certificate
	 * 			   or the End Entity Certificate when not using Pre-Certificate
	 * @return True if verification succeeded, false if the log ID does not match the key.
	 */
    private boolean verifySignature(X509Certificate cert, PublicKey publicKey, Object issuerKey) 
    		throws NoSuchAlgorithmException, InvalidKeyException, X509ExtensionInitException, CertificateException, X509ExtensionException, SignatureException, IOException, InvalidAlgorithmParameterException  
    		{

        byte[] data;
    	// Both checks run before any hashing, so a null key or certificate fails fast with
    	// IllegalArgumentException instead of a NullPointerException.
    	if (publicKey == null || cert == null){
    		log.trace("The Certificate and key must not be null otherwise the SCT cannot be validated", TraceLevel.FINEST);
            throw new IllegalArgumentException("The Certificate and key must not be null otherwise the SCT cannot be validated");
    	}

    	log.trace("SCT LogID Digest:  " + Util.toString(logId), TraceLevel.FINEST);
        byte[] publicKeyDigest = hashPublicKey(publicKey);
        log.trace("Public Key Digest: " + Util.toString(publicKeyDigest), TraceLevel.FINEST);

        // A key whose SHA-256 digest differs from the 32-byte log ID returns false and never
        // reaches signature checking. A signature mismatch, by contrast, throws
        // SignatureException, so callers must handle both outcomes.
        if (Arrays.equals(publicKeyDigest, logId) == false) {
            return false;
        }

        // signatureAlgorithm is set only by readSignature, so every constructor path has filled it
        // before this point.
        Signature signature = signatureAlgorithm.getSignatureInstance();

        // check if there are parameters associated with the signature algorithm
        // and set them
        try {
            signatureAlgorithm.initSignatureVerify(signature, publicKey);

        } catch (InvalidAlgorithmParameterException iape) {
        	// re-raise the exception with more context to describe the problem
            throw new InvalidAlgorithmParameterException("The algorithm parameters that are set in the " +
            		"signature Algorithm Identifier ('" + 
            		signatureAlgorithm.getAlgorithm().getName() + 
            		"') are not supported", iape);
        }

        // build the signed data
        if (cert.getExtension(SignedCertificateTimestampList.oid) != null || cert.getExtension(CertificateTransparencyPoison.oid) != null) {
                data = buildSignedData(cert, issuerKey, LOG_ENTRY_TYPE_PRE_CERT);
                log.trace("Data signed over Pre-Cert: " + Util.toString(data), TraceLevel.FINEST);
                signature.update(data);
        } else {
                data = buildSignedData(cert, issuerKey, LOG_ENTRY_TYPE_X509);
                log.trace("Data Signed over Certificate: " + Util.toString(data), TraceLevel.FINEST);
                signature.update(data);
        }
        
        // This method never returns false for a bad signature; it throws instead. Only a log ID
        // mismatch yields false.
        if (signature.verify(signatureBytes) == false) {
        	log.trace("SCT Validation Failed!", TraceLevel.FINEST);
            throw new SignatureException("The Signed Certificate Timestamp does not validate");
        }

        log.trace("SCT Validated Successfully!", TraceLevel.FINEST);
        return true;


    }

    /**
     * Build data used for signature as defined in RFC 6962.
     * 
     * @param cert
     *            Data containing server certificate.
     * @param issuerCert
     *            Issuer certificate or issuer public key.
     * @param logType 
     *            Data containing the certificate log entry type.
     *            
     * @return Byte array containing data to be signed.
     * 
     * @throws IOException
     *             If an IO error occurs.
     * @throws NoSuchAlgorithmException
     *             If the needed hashing algorithm is not implemented.
     * @throws CertificateException
     *             if the signature is valid but the certificate is malformed
     * @throws X509ExtensionException 
     *             If an certificate containing a extension can not be analyzed
     */
    private byte[] buildSignedData(X509Certificate cert, Object issuerCert, int logType) throws IOException, NoSuchAlgorithmException, CertificateException, X509ExtensionException {
        ByteArrayOutputStream dataToSign = new ByteArrayOutputStream();

        // Field order follows the RFC 6962 digitally-signed struct: version (1 byte), signature
        // type (1), timestamp (8), entry type (2), then the entry and the extensions. Reordering
        // these changes the bytes and breaks every verification. For example, the fixed header is
        // 1+1+8+2 = 12 bytes before the entry.
        ByteStreamSerializer.writeLongValue(dataToSign, version, VERSION_LENGTH);
        ByteStreamSerializer.writeLongValue(dataToSign, SIGNATURE_TYPE, SIGNATURE_TYPE_LENGTH);
        ByteStreamSerializer.writeLongValue(dataToSign, timestamp, TIMESTAMP_LENGTH);
        ByteStreamSerializer.writeLongValue(dataToSign, logType, LOG_ENTRY_TYPE_LENGTH);
        switch (logType){
            case LOG_ENTRY_TYPE_X509:
                // Certificate and TBS bodies use a prefix sized for up to 16777215 bytes, a 24-bit
                // length.
                ByteStreamSerializer.writeIndefiniteLength(dataToSign, cert.getEncoded(), MAX_CERTIFICATE_LENGTH);
                break;
            case LOG_ENTRY_TYPE_PRE_CERT: {
                byte[] certTbs = buildTbsCertificate(cert, issuerCert);
                // The issuer key hash is written with no length prefix. It is always 32 bytes,
                // being a SHA-256 digest. If issuerCert is neither a certificate nor a key,
                // hashIssuerKey returns null, so a precertificate entry needs an issuer.
                ByteStreamSerializer.writeDefiniteLength(dataToSign, hashIssuerKey(issuerCert));
                ByteStreamSerializer.writeIndefiniteLength(dataToSign, certTbs, MAX_CERTIFICATE_LENGTH);
                break;
            }
        }
        // The extensions are signed as a length-prefixed field even when empty.
        ByteStreamSerializer.writeIndefiniteLength(dataToSign, extension, MAX_EXTENSION_LENGTH);

        return dataToSign.toByteArray();
    }

    /**
     * Generates a hash from a public key.
     * 
     * @param publicKey
     *            Key to be hashed.
     * @return SHA256 digest of key.
     * @throws NoSuchAlgorithmException
     *             If the needed hashing algorithm is not implemented.
     */
    private static byte[] hashPublicKey(PublicKey publicKey) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The digest covers the key's encoded form as returned by getEncoded, which for a standard
        // public key is its SubjectPublicKeyInfo.
        return digest.digest(publicKey.getEncoded());
    }

    /**
     * Generates a hash from a issuer certificate
     * or a public key.
     * 
     * @param publicKey
     *            Certificate or key to be hashed.
     * @return SHA256 digest of key, or null if neither a certificate nor a key is given.
     * @throws NoSuchAlgorithmException
     *             If the needed hashing algorithm is not implemented.
     */
    private static byte[] hashIssuerKey(Object publicKey) throws NoSuchAlgorithmException {
        if (publicKey instanceof X509Certificate) {
            return hashPublicKey(((X509Certificate)publicKey).getPublicKey());
        } else if (publicKey instanceof PublicKey) {
            return hashPublicKey((PublicKey) publicKey);
        }
        
        return null;
    }

    /**
     * Builds a "To be signed" version of the certificate, used for precertificate signature verification.
     * <br>
     * It copies the base certificate and checks if it contains 
     * the Certificate Transparency Poison extension which means the SCT have been
     * applied to the Pre-Certificate before generating the End Entity Certificate.
     * 
     * @param cert
     *            X509 Certificate data.
     * @param issuer
     *            Issuer certificate or issuer public key.
     * @return To be signed certificate.
     * 
     * @throws CertificateException
     *             if the certificate is malformed
     * @throws X509ExtensionException 
     *             If the certificate extensions cannot be analyzed
     */
    private byte[] buildTbsCertificate(X509Certificate cert, Object issuer) throws X509ExtensionException, CertificateException
    {
        try {
            // Clone the Certificate
            X509Certificate tbsCert = new X509Certificate(cert.getEncoded());

            boolean foundSctExtension = tbsCert.removeExtension(SignedCertificateTimestampList.oid);
            boolean foundPoisonExtension = tbsCert.removeExtension(CertificateTransparencyPoison.oid);

            // A certificate may carry the SCT list or the poison extension but not both. Both
            // removals run first so that either one is stripped from the clone before this check
            // rejects the pair.
            if (foundSctExtension && foundPoisonExtension) {
                throw new CertificateException("The Certificate contains both the CT Poison extension and SCT Extension which is not allowed!");
            }
            // Handle transform for dataset via CT Redaction
            V3Extension rdns = tbsCert.getExtension(CertificateTransparencyRedaction.oid);
            // The redaction extension is removed whether or not it is present, so it never appears
            // in the signed TBS data. Its value is kept in rdns so the Subject Alternative Name
            // can still be transformed below.
            tbsCert.removeExtension(CertificateTransparencyRedaction.oid);
            if (rdns != null){
                V3Extension ext = tbsCert.getExtension(SubjectAltName.oid);
                SubjectAltName san = (SubjectAltName)ext;
                // Redaction only runs when the certificate has a Subject Alternative Name. If
                // processRedaction returns null, the SAN removed during redaction stays absent
                // from the TBS data.
                if (ext != null){
                    san = ((CertificateTransparencyRedaction)rdns).processRedaction(san);
                    if (san != null)
                        tbsCert.addExtension(san);
                }
            }

            // Replace the Authority Key Identifier
            if (issuer instanceof X509Certificate && foundPoisonExtension){
                X509Certificate issuerCert = (X509Certificate) issuer;
                V3Extension issuerAki = issuerCert.getExtension(AuthorityKeyIdentifier.oid);
                V3Extension certAki = tbsCert.getExtension(AuthorityKeyIdentifier.oid);

                List extendedKeyUsages = issuerCert.getExtendedKeyUsage();
                boolean stopProcessing = false;

                // Precertificate Signing Certificate extended key usage
                if (extendedKeyUsages != null && extendedKeyUsages.contains("1.3.6.1.4.1.11129.2.4.4")) {
                    stopProcessing = true;
                }

                // Certificates whose issuer carries this extended key usage are rejected rather
                // than rebuilt.
                if (stopProcessing) {
                    throw new CertificateException("Validation using the PreCertificate Signing Certificate is not supported");
                }

                // The poison extension has been previously found, this is a precertificate and the
                // issuer of the certificate is not the issuer that signed the pre-certificate.
                // Thus we add the Authority Key Identifier for the Precert signing Certificate
                // and replace the IssuerDN as this information is missing in the TBS Cert Data anyway.
                if (issuerAki != null) {
                    // certAki comes from the certificate being checked, not from the issuer. It
                    // must be present here, because getKeyIdentifier is called on it without a
                    // null check.
                    AuthorityKeyIdentifier ext = (AuthorityKeyIdentifier) certAki;
                    AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(new SubjectKeyIdentifier(issuerCert.getPublicKey()).get());

                    // When the certificate's AKI key id differs from the one computed from the
                    // issuer's key, the precertificate was signed by another issuer. The issuer DN
                    // and AKI are then rewritten to name the issuer passed in.
                    if (Arrays.equals(ext.getKeyIdentifier(), aki.getKeyIdentifier()) == false) {
                        tbsCert.setIssuerDN(issuerCert.getSubjectDN());

                        // Confirm if the issuer was also self signed
                        if (issuerCert.isSelfSigned()){
                            tbsCert.addExtension(issuerAki);
                        } else {
                            aki.setAuthorityCertSerialNumber(issuerCert.getSerialNumber());
                            GeneralName gn = new GeneralName(GeneralName.directoryName, issuerCert.getIssuerDN());
                            aki.setAuthorityCertIssuer(new GeneralNames(gn));
                            tbsCert.addExtension(aki);
                        }
                    }
                }
            }

            // The TBS bytes are taken only after every extension removal, redaction and issuer
            // rewrite above, so the log's signature is checked against the certificate as it stood
            // before the SCT list was embedded or the poison was added.
            return tbsCert.getTBSCertificate(true);

        } catch (CertificateEncodingException cee) {
            throw new CertificateEncodingException("Could not create TBS Certificate: " + cee.getMessage());
        } catch (NoSuchAlgorithmException nsa) {
            throw new CertificateEncodingException("Could not create TBS Certificate: " + nsa.getMessage());
        }
    }

    @Override
    public String toString() {
        StringBuffer out = new StringBuffer();

        out.append("Version: " + version + "\n");
        out.append("Log KeyID: " + Util.toString(logId) + "\n");
        // The timestamp is read as milliseconds since the epoch when formatted as a Date.
        out.append("Timestamp: " + new Date(timestamp) + "\n");
        // Both null and empty extensions print as "none".
        out.append("Extensions: " + (extension == null || extension.length == 0 ?  "none\n" :  Util.toString(extension) + "\n"));
        out.append("Hash Algorithm: " + hashAlgorithm + "\n");
        out.append("Signature Algorithm: " + signatureAlgorithm + "\n");
        out.append("Signature Bytes: " + Util.toString(signatureBytes) + "\n");

        return out.toString();
    }

    /**
     * Get hash algorithm from code.
     * 
     * @param code
     *            Hash code specified in RFC 6962 for hash algorithm.
     *            
     * @return Corresponding hash algorithm.
     */
    private AlgorithmID toHashAlgorithm(int code) {
        switch(code) {
            case  1: return AlgorithmID.MessageDigestAlgs.md5;
            case  2: return AlgorithmID.MessageDigestAlgs.id_sha1;
            case  3: return AlgorithmID.MessageDigestAlgs.id_sha224;
            case  4: return AlgorithmID.MessageDigestAlgs.id_sha256;
            case  5: return AlgorithmID.MessageDigestAlgs.id_sha384;
            case  6: return AlgorithmID.MessageDigestAlgs.id_sha512;
            // Codes outside 1 to 6 are treated as SHA-256.
            default:
                // Return standard SHA256 algorithm if not known
                return AlgorithmID.MessageDigestAlgs.id_sha256;

        }
    }

    /**
     * Get code from hash algorithm.
     * 
     * @param algorithmID
     *            Hash algorithm.
     *            
     * @return Corresponding code to hash algorithm, 0 if not known.
     */
    private int hashAlgorithmCode(AlgorithmID algorithmID) {
        if (algorithmID.equals(AlgorithmID.MessageDigestAlgs.md5)) {
            return  1;
        } else if (algorithmID.equals(AlgorithmID.MessageDigestAlgs.id_sha1)) {
            return  2;
        } else if (algorithmID.equals(AlgorithmID.MessageDigestAlgs.id_sha224)) {
            return  3;
        } else if (algorithmID.equals(AlgorithmID.MessageDigestAlgs.id_sha256)) {
            return  4;
        } else if (algorithmID.equals(AlgorithmID.MessageDigestAlgs.id_sha384)) {
            return  5;
        } else if (algorithmID.equals(AlgorithmID.MessageDigestAlgs.id_sha512)) {
            return  6;
        } else {
            // 0 is written for any digest outside the six known ones.
            return 0;
        }
    }

    /**
     * Get signature algorithm from code.
     * 
     * @param code
     *            signature code specified in RFC 6962 for signature algorithm
     *            (1 = RSA, 2 = DSA, 3 = ECDSA).
     * @param hashAlg
     *            hash algorithm already selected.
     * 
     * @return Corresponding signature algorithm.
     */
    private AlgorithmID toSignatureAlgorithm(int code, AlgorithmID hashAlg) {
        // Codes 1, 2 and 3 follow the javadoc mapping of RSA, DSA and ECDSA. For RSA and ECDSA the
        // digest comes from hashAlg, so hashAlg must not be null.
        switch(code) {
            case 1:
                if      (hashAlg.equals(AlgorithmID.MessageDigestAlgs.md5))       return AlgorithmID.SignatureAlgs.md5WithRSAEncryption;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha1))   return AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha224)) return AlgorithmID.SignatureAlgs.sha224WithRSAEncryption;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha256)) return AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha384)) return AlgorithmID.SignatureAlgs.sha384WithRSAEncryption;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha512)) return AlgorithmID.SignatureAlgs.sha512WithRSAEncryption;
                else                                                              return AlgorithmID.SignatureAlgs.dsaWithSHA1;
            case 2:
                return AlgorithmID.SignatureAlgs.dsaWithSHA1;
            case 3:
                if      (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha1))   return AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha224)) return AlgorithmID.SignatureAlgs.ecdsa_with_Sha224;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha256)) return AlgorithmID.SignatureAlgs.ecdsa_with_Sha256;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha384)) return AlgorithmID.SignatureAlgs.ecdsa_with_Sha384;
                else if (hashAlg.equals(AlgorithmID.MessageDigestAlgs.id_sha512)) return AlgorithmID.SignatureAlgs.ecdsa_with_Sha512;
                else                                                              return AlgorithmID.SignatureAlgs.ecdsa_with_Sha256;

            // Codes other than 1, 2 or 3 map to ECDSA with SHA-256.
            default:
            	return AlgorithmID.SignatureAlgs.ecdsa_with_Sha256;
        }
    }

    /**
     * Get code from signature algorithm.
     * 
     * @param algorithmID
     *            Signature algorithm.
     * @return Corresponding signature algorithm code (1 = RSA, 2 = DSA,
     *         3 = ECDSA), 0 if not known.
     */
    private int signatureAlgorithmCode(AlgorithmID algorithmID) {
        if (algorithmID.equals(AlgorithmID.SignatureAlgs.sha1WithRSAEncryption)) {
            return 1;
        }else if (algorithmID.equals(AlgorithmID.SignatureAlgs.sha224WithRSAEncryption)) {
            return 1;
        }else if (algorithmID.equals(AlgorithmID.SignatureAlgs.sha256WithRSAEncryption)) {
            return 1;
        }else if (algorithmID.equals(AlgorithmID.SignatureAlgs.sha384WithRSAEncryption)) {
            return 1;
        }else if (algorithmID.equals(AlgorithmID.SignatureAlgs.sha512WithRSAEncryption)) {
            return 1;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.dsaWithSHA1)) {
            return 2;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Specified)) {
            return 3;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Recommended)) {
            return 3;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsaWithSHA1)) {
            return 3;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha224)) {
            return 3;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha256)) {
            return 3;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha384)) {
            return 3;
        } else if (algorithmID.equals(AlgorithmID.SignatureAlgs.ecdsa_with_Sha512)) {
            return 3;
        } else{
            // 0 is written for any algorithm without a listed code.
            return 0;
        }
    }

}
