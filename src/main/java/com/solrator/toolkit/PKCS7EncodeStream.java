package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.PropertyChangeException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The PKCS#7 Encrypt stream. This class implements an OutputStream, the
 * processor consuming the stream output, first performing the PKCS#7
 * operations specified in the encrypt constructor.
 */
public class PKCS7EncodeStream extends FilterOutputStream
{
    // Debugging flag; always disabled.
    final static boolean debugEnabled = false;

    /**
     * Signs (with RSA, DSA or ECDSA) then encrypts the data. Can send to
     * multiple recipients and optionally include certificates in the PKCS#7
     * blob. <BR>
     * The PKCS7 blob will contain the signature, encryption certificate and the
     * verification certificate or verification certificate chain. <BR>
     */
    public static final int SIGN_AND_ENCRYPT = 1;

    /**
     * Do not sign, only encrypt the data. Can send to multiple recipients.
     */
    public static final int ENCRYPT_ONLY = 2;

    /**
     * Create signature-only PKCS#7 blob. NO encryption will be performed <BR>
     * The PKCS7 blob will contain the signature, encryption certificate and the
     * verification certificate or verification certificate chain. <BR>
     */
    public static final int SIGN_ONLY = 3;

    /**
     * Create certificate-only PKCS#7 blob.
     */
    public static final int EXPORT_CERTIFICATES = 4;

    /**
     * Create digitally signed data without internal signature format. The
     * data is written unchanged to the data stream, and a detached PKCS#7
     * signature in DER encoding is written to the signature stream.
     * 
     * The PKCS7 signature will contain the appropriate verification
     * certificate(s).
     */
    public static final int CLEAR_SIGN = 5;

    // The source of the encryption and signing keys and certificates
    // for this operation.
    private KeyAndCertificateSource keySource;

    // The output stream which receives the data in clear-sign mode.
    private OutputStream dataOutput = null;

    // The PKCS#7 operation requested - one of the SIGN_AND_ENCRYPT etc constants
    // defined in this class
    private int operation = SIGN_AND_ENCRYPT;

    // The stream which will receive the signature in clear-sign mode
    private OutputStream signatureOutput = null;

    // Used to identify the desired ciphering block size, or 0 to
    // identify a non-block cipher stream.
    private int blockSize = 0;

    // Indicates whether the operation of this stream has started yet -
    // the encryption settings cannot be adjusted once the operation begins
    private boolean started = false;

    // The digest formats for the signature and key encryption operations
    private AlgorithmID digestAlgorithm = AlgorithmID.sha1;

    // The encryption algorithms for the content data encryption
    private AlgorithmID encryptionAlgorithm = AlgorithmID.cast5_CBC;

    // Key length used with the content encryption algorithm.
    private int encryptionKeyLength;

    // The collection of the recipient certificates, used for encryptions.
    private CertificateSet recipients = null;

    // The collection of certificates which will be included in the PKCS#7 blob
    private CertificateSet includedCertificates = null;

    // Pipe stream to connect this stream with the ContentStream, which
    // will actually perform the PKCS#7 operations.
    private ConsumerInputStream pipe = new ConsumerInputStream(2048);

    // The worker thread which will perform this streams actual work
    private Thread worker = null;

    // If non-null, use RSA-with-OAEP encryption
    private RSAOAEPParameterSpec oaepParams = null;

    // The signed stream, used to obtain the message digest.
    private SignedDataStream signedStream;

    // Set to true once close() completes; reset when the worker starts.
    private boolean finished;

    // Holds reference to TimeStamp request client
    private TimeStampClient timeStampClient;

    // Holds authenticated attributes to be included in signature
    private Attribute[] authenticatedAttributes;

    /**
     * Constructor - specify PKCS#7 operation to be completed.
     * 
     * @param user
     *            The user whose key material will be used for the PKCS#7
     *            operation. A null value will throw a NullPointerException. The
     *            user must be logged in, or an InvalidUserException exception
     *            will be thrown. The user must have a certificate chain, or an
     *            InvalidUserException exception will be thrown.
     * @param outputStream
     *            The destination data, following the PKCS#7 operation.
     * @param operation
     *            The requested PKCS#7 operation - one of the operations defined
     *            by this class.
     */
    public PKCS7EncodeStream( User user, OutputStream outputStream, int operation )
            throws InvalidUserException, IllegalArgumentException,
                NullPointerException
    {
        // The destination is passed to the superclass as out before validation. A rejected
        // argument therefore still leaves this half-built object referring to it.
        super( outputStream );

        if ( user == null )
        {
            throw new NullPointerException( "user must not be null" );
        }

        if ( user.isLoggedIn() == false )
        {
            throw new InvalidUserException( "User is not logged in" );
        }

        KeyAndCertificateSource keyAndCertSource = null;
        try
        {
            keyAndCertSource = new KeyAndCertificateSource( user );
        }
        catch ( UserNotLoggedInException e )
        {
            throw new InvalidUserException( "User is not logged in" );
        }
        catch ( UserFatalException e )
        {
            throw new InvalidUserException(
                    "No certificate chain available", e );
        }

        initializeOperation( keyAndCertSource, outputStream, operation );
    }

    /**
     * Constructor - specify the PKCS#7 operation to be completed. The complete
     * user keying material can also be associated with the stream, to be used
     * for the PKCS#7 operations.
     * 
     * @param keyAndCertSource
     *            The source of the keying material for this operation.
     *            Sub-classes of KeyAndCertificateSource permit keys and
     *            certificates to be obtained from either a user or a file based
     *            key store. A null value will throw a NullPointerException.
     *            Appropriate keys and certificates must be available for the
     *            requested operation, or an IllegalArgumentException exception
     *            will be thrown.
     * @param outputStream
     *            The destination data, following the PKCS#7 operation.
     * @param operation
     *            The requested PKCS#7 operation - one of the operations defined
     *            by this class.
     */
    public PKCS7EncodeStream( KeyAndCertificateSource keyAndCertSource,
            OutputStream outputStream, int operation )
            throws IllegalArgumentException, NullPointerException
    {
        super( outputStream );

        // initialize the operation
        initializeOperation( keyAndCertSource, outputStream, operation );
    }

    /**
     * Perform the constructor operation. Check the supplied arguments, and
     * sub-classes, then determine the default algorithms and configurations
     * parameters.
     */
    private void initializeOperation( KeyAndCertificateSource keyAndCertSource,
            OutputStream outputStream, int operation )
            throws IllegalArgumentException, NullPointerException
    {
        if ( keyAndCertSource == null )
        {
            throw new NullPointerException(
                    "keyAndCertSource must not be null" );
        }

        if ( outputStream == null )
        {
            throw new NullPointerException(
                    "data stream must not be null" );
        }

        // make sure desired operation is understood
        if ( ( operation < SIGN_AND_ENCRYPT )
                || ( operation > CLEAR_SIGN ) )
        {
            throw new IllegalArgumentException(
                    "Illegal PKCS7 operation specified" );
        }

        this.keySource = keyAndCertSource;
        // Both signing operations need a signing key and a verification certificate. Encryption
        // operations need the caller's own encryption certificate, because it is always added as a
        // recipient.
        if ( ( this.keySource.getSigningKey() == null )
                && ( ( operation == SIGN_ONLY ) || ( operation == SIGN_AND_ENCRYPT ) ) )
        {
            throw new IllegalArgumentException(
                    "A signing operation is being performed, but no signing key is available." );
        }

        if ( ( this.keySource.getVerificationCertificate() == null )
                && ( ( operation == SIGN_ONLY ) || ( operation == SIGN_AND_ENCRYPT ) ) )
        {
            throw new IllegalArgumentException(
                    "A signing operation is being performed, but no verification certificate is available." );
        }

        if ( ( this.keySource.getEncryptionCertificate() == null )
                && ( ( operation == ENCRYPT_ONLY ) || ( operation == SIGN_AND_ENCRYPT ) ) )
        {
            throw new IllegalArgumentException(
                    "An encryption operation is being performed, but no encryption certificate is available." );
        }

        // set the pkcs7 operation type
        this.operation = operation;

        this.signatureOutput = null;

        // remove signature algorithm if not needed
        if ( this.operation == EXPORT_CERTIFICATES )
        {
            // A null algorithm marks the step as unused for this operation. The setters and the
            // recipient and certificate logic test these fields for null to decide what applies.
            this.digestAlgorithm = null;
            this.encryptionAlgorithm = null;
        }
        else if ( this.operation == ENCRYPT_ONLY )
        {
            this.digestAlgorithm = null;
        }

        // remove encryption algorithm if not needed
        else if ( ( this.operation == SIGN_ONLY )
                || ( this.operation == CLEAR_SIGN ) )
        {
            this.encryptionAlgorithm = null;
        }

        try
        {
            // if we require the recipient set, create it
            if ( this.encryptionAlgorithm != null )
            {
                this.recipients = new CertificateSet();
                this.recipients.addElement( this.keySource
                        .getEncryptionCertificate() );
            }

            // if this is ENCRYPT_ONLY, we're done

            if ( this.operation == ENCRYPT_ONLY )
            {
                return;
            }

            // set up the certificates to include in the PKCS#7 blob.
            this.includedCertificates = new CertificateSet();
            this.includedCertificates.addElement( this.keySource
                    .getVerificationCertificate() );

            // conditionally add the encryption certificate
            if ( this.keySource.getEncryptionCertificate() != null )
            {
                this.includedCertificates.addElement( this.keySource
                        .getEncryptionCertificate() );
            }

            // include the certficate chain to the default certificate set
            X509Certificate[] certs = this.keySource.getCertificateChain();

            // The chain may repeat the verification or encryption certificate. No duplicate check
            // is made here.
            for ( int i = 0; i < certs.length; i++ )
            {
                this.includedCertificates.addElement( certs[i] );
            }
        }
        catch ( ClassNotFoundException e )
        {
            // This is reported as a NullPointerException to keep the constructor's declared
            // exception list.
            throw new NullPointerException(
                    "class iaik.x509.X509Certificate not found" );
        }
    }

    /**
     * This constructor should be used to use ClearSign functionality. The data
     * stream that needs to be signed will be written to this stream. The
     * PKCS#7/CMS signature (DER encoded) will be written into sigOutputStream
     * 
     * @param user
     *            The user whose key material will be used for the PKCS#7
     *            operation. A null value will throw a NullPointerException. The
     *            user must be logged in, or an InvalidUserException exception
     *            will be thrown. The user must have a certificate chain, or an
     *            InvalidUserException exception will be thrown.
     * @param sigOutputStream
     *            The destination detached signature
     */
    public PKCS7EncodeStream( User user, OutputStream dataOutputStream,
            OutputStream sigOutputStream ) throws InvalidUserException,
            NullPointerException, IllegalArgumentException
    {
        // In clear-sign mode out is the signature stream. The worker writes the detached signature
        // there, while write() copies the plain data to the data stream.
        super( sigOutputStream );

        if ( user == null )
        {
            throw new NullPointerException( "user must not be null" );
        }

        if ( user.isLoggedIn() == false )
        {
            throw new InvalidUserException();
        }

        KeyAndCertificateSource keyAndCertSource = null;
        try
        {
            keyAndCertSource = new KeyAndCertificateSource( user );
        }
        catch ( UserNotLoggedInException e )
        {
            throw new InvalidUserException( "User is not logged in" );
        }
        catch ( UserFatalException e )
        {
            throw new InvalidUserException(
                    "No certificate chain available", e );
        }

        initializeClearSign(keyAndCertSource, dataOutputStream,
                sigOutputStream);
    }

    /**
     * This constructor should be used to use ClearSign functionality. The data
     * stream that needs to be signed will be written to this stream. The
     * PKCS#7/CMS signature (DER encoded) will be written into sigOutputStream
     * 
     * @param keySource
     *            The source of the keying material for this operation.
     *            Sub-classes of KeyAndCertificateSource permit keys and
     *            certificates to be obtained from either a user or a file based
     *            key store. A null value will throw a NullPointerException.
     *            Appropriate keys and certificates must be available for the
     *            requested operation, or an IllegalArgumentException exception
     *            will be thrown.
     * @param dataOutputStream
     *            The destination data, following the PKCS#7 operation.
     * @param sigOutputStream
     *            The destination detached signature
     */
    public PKCS7EncodeStream(KeyAndCertificateSource keySource,
        OutputStream dataOutputStream, OutputStream sigOutputStream)
    throws NullPointerException, IllegalArgumentException {
        super(sigOutputStream);
        initializeClearSign(keySource, dataOutputStream, sigOutputStream);
    }


    /**
     * Perform the constructor operation. Check the supplied arguments, and
     * sub-classes, then determine the default algorithms and configurations
     * parameters.
     */
    private void initializeClearSign(KeyAndCertificateSource keyAndCertSource,
        OutputStream dataOutputStream, OutputStream sigOutputStream)
    throws NullPointerException, IllegalArgumentException {
        if (keyAndCertSource == null) {
            throw new NullPointerException("keyAndCertSource must " +
                "not be null");
        }

        // The data stream may be null. The data is then only signed and not copied anywhere.
        if ( sigOutputStream == null ) {
            throw new NullPointerException("signature stream must"
                + " not be null");
        }

        this.keySource = keyAndCertSource;
        if ( this.keySource.getSigningKey() == null ) {
            throw new IllegalArgumentException("A signing operation is "
                + "being performed, but no signing key is available.");
        }

        if ( this.keySource.getVerificationCertificate() == null ) {
            throw new IllegalArgumentException("A signing operation is "
                + "being performed, but no verification certificate is "
                + "available.");
        }

        // set the pkcs7 operation type
        this.operation = CLEAR_SIGN;

        this.dataOutput = dataOutputStream;
        this.signatureOutput = sigOutputStream;

        // Preset the digestAlgorithm to sha1
        try {
            // The digest is still SHA-1 at this point, so this call returns at the equality check
            // and the exceptions below are not expected.
            setDigestAlgorithm(AlgorithmID.sha1);
        }
        catch(PropertyChangeException pce) {
            // We shouldn't get an exception as name is valid this stage
            throw new NullPointerException("PropertyChangeException thrown");
        }
        catch(NoSuchAlgorithmException nsae) {
            // We shouldn't get an exception as name specified is built in this stage
            throw new NullPointerException("NoSuchAlgorithmException thrown");
        }

        try {
            // set up the certificates to include in the PKCS#7 blob.
            this.includedCertificates = new CertificateSet();
            this.includedCertificates.addElement( this.keySource
                .getVerificationCertificate() );

            // conditionally add the encryption certificate
            if ( this.keySource.getEncryptionCertificate() != null )
            {
                this.includedCertificates.addElement( this.keySource
                    .getEncryptionCertificate() );
            }
        }
        catch(ClassNotFoundException e) {
            throw new NullPointerException(
                "class iaik.x509.X509Certificate not found");
        }

        // include the certficate chain to the default certificate set
        X509Certificate[] certs = this.keySource.getCertificateChain();
        for ( int i = 0; i < certs.length; i++ )
        {
            this.includedCertificates.addElement( certs[i] );
        }
    }


    public int getOperation()
    {
        return this.operation;
    }

    /**
     * Specify the block size to use for this stream. Once the operation has
     * started, a non-zero block size cannot be changed to 0. Block ciphers can
     * be run with a non-zero block size, or in a single block approach (with
     * no intermediate padding involved) if the block size is 0.
     */
    public void setBlockSize( int blockSize )
            throws PropertyChangeException
    {
        // Only a change from a non-zero size back to 0 after start is refused; other changes after
        // start are stored but are not applied to the stream already built.
        if ( ( this.started ) && ( this.blockSize >= 1 ) && ( blockSize < 1 ) )
        {
            throw new PropertyChangeException();
        }

        this.blockSize = blockSize;
    }

    /**
     * Specify parameters for use with RSA-with-OAEP encryption. The stream
     * will encrypt keys to their recipients using OAEP encryption instead of
     * RSA encryption.
     */
    public void setOAEPParams( AlgorithmParameterSpec parameters )
            throws InvalidParameterSpecException
    {
        if ( ( parameters instanceof RSAOAEPParameterSpec ) == false )
        {
            throw new InvalidParameterSpecException(
                    "Parameters must be RSA/OAEP parameters." );
        }

        oaepParams = (RSAOAEPParameterSpec) parameters;
    }

    /**
     * Specify the message digest format.
     */
    public void setDigestAlgorithm( AlgorithmID signatureAlgorithm )
            throws PropertyChangeException, NullPointerException,
                NoSuchAlgorithmException
    {
        // no digest is used for this operation
        if ( this.digestAlgorithm == null )
        {
            return;
        }

        if ( signatureAlgorithm == null )
        {
            throw new NullPointerException();
        }

        // changing value from old value to same old value..
        if ( signatureAlgorithm.equals( this.digestAlgorithm ) )
        {
            return;
        }

        if (this.started) {
            // Error - can't change the digest algorithm once the worker is working..
            throw new PropertyChangeException();
        }

        try
        {
            // Key and digest pairing: DSA and EC/ECDSA keys accept only SHA-1; RSA keys accept
            // SHA, SHA-1, MD5 and SHA-256/384/512. Any other key algorithm is not restricted here.
            if ( this.keySource != null )
            {
                // Is the key compatible with the new digest algorithm?
                String signingKeyAlgorithm = this.keySource.getSigningKey()
                        .getAlgorithm();

                if ( signingKeyAlgorithm.equals( "DSA" ) )
                {
                    if ( signatureAlgorithm.equals( AlgorithmID.sha1 ) )
                    {
                        // That's ok
                    }
                    else
                    {
                        throw new NoSuchAlgorithmException(
                                "DSA signing keys can only be used with SHA-1." );
                    }
                }
                else if ( "EC".equalsIgnoreCase(signingKeyAlgorithm) ||
                    "ECDSA".equalsIgnoreCase(signingKeyAlgorithm))
                {
                    if ( signatureAlgorithm.equals( AlgorithmID.sha1 ) )
                    {
                        // That's ok
                    }
                    else
                    {
                        throw new NoSuchAlgorithmException(
                                "ECDSA signing keys can only be used with SHA-1." );
                    }
                }
                else if ( signingKeyAlgorithm.equals( "RSA" ) )
                {
                    if ( signatureAlgorithm.equals( AlgorithmID.sha ) )
                    {
                        // That's ok
                    }
                    else if ( signatureAlgorithm.equals( AlgorithmID.sha1 ) )
                    {
                        // That's ok
                    }
                    else if ( signatureAlgorithm.equals( AlgorithmID.md5 ) )
                    {
                        // That's ok
                    }
                    else if ( signatureAlgorithm.equals( AlgorithmID.sha256 ) )
                    {
                        // That's ok
                    }
                    else if ( signatureAlgorithm.equals( AlgorithmID.sha384 ) )
                    {
                        // That's ok
                    }
                    else if ( signatureAlgorithm.equals( AlgorithmID.sha512 ) )
                    {
                        // That's ok
                    }
                    else
                    {
                        throw new NoSuchAlgorithmException( "RSA signing keys" +
                                " cannot be used with the specified digest" +
                                " algorithm." );
                    }
                }
            }
        }
        catch ( NullPointerException e )
        {
            // ignore
        }

        // Verify that we can create the required message digest object.

        signatureAlgorithm.getMessageDigestInstance();

        this.digestAlgorithm = signatureAlgorithm;
    }

    /**
     * Get the currently configured digest format.
     */
    public AlgorithmID getDigestAlgorithm()
    {
        return this.digestAlgorithm;
    }

    /**
     * Specify the encryption format.
     */
    public void setEncryptionAlgorithm( AlgorithmID encryptionAlgorithmDescriptor )
            throws PropertyChangeException, NoSuchAlgorithmException
    {
        setEncryptionAlgorithm( encryptionAlgorithmDescriptor, -1 );
    }

    /**
     * Specify the encryption format.
     */
    public void setEncryptionAlgorithm( AlgorithmID encryptionAlgorithmDescriptor,
            int encryptionKeyLength ) throws PropertyChangeException,
            NoSuchAlgorithmException
    {
        // A null descriptor, or an operation without encryption, returns without error and keeps
        // the current algorithm.
        if ( encryptionAlgorithmDescriptor == null )
        {
            return; // ignore it - the pkcs7 result will never be encrypted
        }

        if ( this.operation == ENCRYPT_ONLY )
        {
            // Ok, we can try to set the encryption algorithm for this
            // object
        }
        else if ( this.operation == SIGN_AND_ENCRYPT )
        {
            // Ok, we can try to set the encryption algorithm for this
            // object
        }
        else
        {
            return; // no encryption for this operation
        }

        if ( this.started )
        {
            // Error - can't change the encryption algorithm once the worker is
            // working..
            throw new PropertyChangeException(
                    "The encryption algorithm cannot be set once the encode operation has begun" );
        }

        try
        {
            // Check that the encryption algorithm is available at run-time.
            encryptionAlgorithmDescriptor.getCipherInstance();
        }
        catch ( GeneralSecurityException e )
        {
            throw new NoSuchAlgorithmException(
                    "A Cipher implementation for the '"
                            + encryptionAlgorithmDescriptor
                                    .getImplementationName()
                            + "' algorithm is not provided by any of the installed JCA Security Providers" );
        }

        try
        {
            // Check that the encryption algorithm is available at run-time.
            encryptionAlgorithmDescriptor.getKeyGeneratorInstance();
        }
        catch ( GeneralSecurityException e )
        {
            throw new NoSuchAlgorithmException(
                    "A KeyGenerator implementation for the '"
                            + encryptionAlgorithmDescriptor
                                    .getImplementationName()
                            + "' algorithm is not provided by any of the installed JCA Security Providers" );
        }

        // AES algorithms have a fixed key length.
        if ( encryptionAlgorithmDescriptor.equals( AlgorithmID.aes_128_CBC ) 
            || encryptionAlgorithmDescriptor.equals( AlgorithmID.aes_128_ECB )) {
            encryptionKeyLength = 128;
        }
        if ( encryptionAlgorithmDescriptor.equals( AlgorithmID.aes_192_CBC )
            || encryptionAlgorithmDescriptor.equals( AlgorithmID.aes_192_ECB )) {
            encryptionKeyLength = 192;
        }
        if ( encryptionAlgorithmDescriptor.equals( AlgorithmID.aes_256_CBC )
            || encryptionAlgorithmDescriptor.equals( AlgorithmID.aes_256_ECB )) {
            encryptionKeyLength = 256;
        }

        // Take the CAST key length from the algorithm parameters, if available
        if ( encryptionAlgorithmDescriptor.equals( AlgorithmID.cast5_CBC ) ) {
            try {
                encryptionKeyLength = new CAST128ParameterSpec(
                    encryptionAlgorithmDescriptor.getParameter()).getKeyLength();
            }
            catch(Exception dontCare) {}
        }

        // Save both the encryption algorithm decriptor and the required key length.
        this.encryptionAlgorithm = (AlgorithmID)encryptionAlgorithmDescriptor.clone();
        this.encryptionKeyLength = encryptionKeyLength;
    }

    /**
     * Get the currently configured encryption format.
     */
    public AlgorithmID getEncryptionAlgorithm()
    {
        return this.encryptionAlgorithm;
    }

    // set authenticated attributes
    public void setAuthenticatedAttributes( Attribute[] attributes ) {
        // Null is ignored, so once set, attributes cannot be cleared through this method.
        if ( attributes != null )
            this.authenticatedAttributes = attributes;
    }

    // get authenticated attributes
    public Attribute[] getAuthenticatedAttributes() {
        return this.authenticatedAttributes;
    }

    // Build list of authenticated attributes
    private Attribute[] buildAuthenticatedAttributes() {
        // contentType and signingTime always come first. Caller attributes are appended without a
        // check for duplicate types, and the signing time is taken when the stream starts, not at
        // close().
        ArrayList attributeList = new ArrayList();

        // add the contentType attribute
        attributeList.add( new Attribute( ObjectID.contentType,
                new ASN1Object[]{ ObjectID.pkcs7_data } ) );

        // add a signing time
        attributeList.add( new Attribute( ObjectID.signingTime,
                new ASN1Object[]{ new ChoiceOfTime().toASN1Object() } ) );

        // if we have caller supplied attributes, add them
        if ( this.authenticatedAttributes != null )
        {
            for ( int i = 0; i < this.authenticatedAttributes.length; i++ )
            {
                attributeList.add( this.authenticatedAttributes[i] );
            }
        }

        // return all reasonable attributes
        return (Attribute[])attributeList.toArray( new Attribute[0] );
    }

    /**
     * Specify the recipient certificates to be used for the encrypt operations.
     * These certificates will only be used for the next encrypt operation. Any
     * certificates which cannot be validated to a supplied trust anchor will be
     * rejected. Rejected certificates will be returned, and not used for this
     * operation.
     */
    public CertificateSet setRecipients( CertificateSet certificates )
            throws PropertyChangeException
    {
        // No recipients are used for this operation

        if ( this.recipients == null )
            return null;

        if ( this.started )
            throw new PropertyChangeException();

        // Ok, first set the default recipients set, regardless.

        this.recipients.removeAll();
        // The caller's own encryption certificate is always kept as a recipient, so the sender can
        // decrypt its own message.
        this.recipients.addElement( this.keySource.getEncryptionCertificate() );

        // See if there are any recipient certificates to process..

        if ( certificates == null )
        {
            return null;
        }

        // Validate each certificate; those which cannot be validated
        // are rejected.

        CertificateSet rejected = null;

        try
        {
            rejected = new CertificateSet();
        }
        catch ( ClassNotFoundException e )
        {
            throw new NullPointerException(
                    "iaik.x509.X509Certificate not found" );
        }

        for ( Enumeration enumeration = certificates.elements() ; enumeration
                .hasMoreElements() ; )
        {
            X509Certificate cert = (X509Certificate) enumeration
                    .nextElement();

            try
            {
                // Is there a trust path to the identified trust anchor?

                this.keySource.getCertVerifier().validate( cert );

                // Yes, add it to the recipients set.

                try
                {
                    this.recipients.addElement( cert );
                }
                catch ( ClassCastException ecast )
                {
                    throw new NullPointerException(
                            "ClassCastException on cert" );
                }
            }
            catch ( CertificationException e )
            {
                rejected.addElement( cert );
            }
            catch ( NullPointerException e )
            {
                rejected.addElement( cert );
            }
        }

        // No rejected certificates

        if ( rejected.size() == 0 )
        {
            rejected = null;
        }
        else
        {
            // Return the accepted recipients in the caller's set

            certificates.removeAll();
            for ( Enumeration removedCerts = this.recipients.elements() ; removedCerts
                    .hasMoreElements() ; )
            {
                certificates.addElement( removedCerts.nextElement() );
            }
        }

        return rejected;
    }

    /**
     * Specify the recipient certificates to be used for the encrypt operations.
     * The certificates are used without validation; the user's own encryption
     * certificate is always added.
     */
    public void setTrustedRecipients( CertificateSet certificates )
            throws PropertyChangeException
    {
        // No recipients are used for this operation

        if ( this.recipients == null )
        {
            return;
        }

        if ( this.started )
        {
            throw new PropertyChangeException();
        }

        try
        {
            // Unlike setRecipients(), no validation is done. Null leaves only the sender's own
            // certificate.
            if ( certificates == null )
            {
                this.recipients = new CertificateSet();
            }
            else
            {
                this.recipients = new CertificateSet( certificates );
            }
        }
        catch ( ClassNotFoundException e )
        {
            throw new NullPointerException(
                    "iaik.x509.X509Certificate not found" );
        }

        this.recipients
                .addElement( this.keySource.getEncryptionCertificate() );
    }

    /**
     * Retrieve the currently configured recipient set.
     */
    public CertificateSet getRecipients()
    {
        if ( this.recipients == null )
        {
            return null;
        }

        // A copy is returned so changes by the caller cannot alter the recipients used by the
        // encoder.
        return new CertificateSet( this.recipients ); // return a copy
    }

    /**
     * Specify the certificates to be included in the PKCS#7 blob. Any
     * certificates which cannot be validated to a supplied trust anchor will be
     * rejected. Rejected certificates will be returned, and not included.
     */
    public CertificateSet setIncludedCertificates(
            CertificateSet certificates ) throws PropertyChangeException
    {
        // No certificates are included for this operation

        if ( this.includedCertificates == null )
        {
            return null;
        }

        if ( this.started )
        {
            throw new PropertyChangeException();
        }

        // Ok, first clear any currently configured inclued certificates

        this.includedCertificates.removeAll();

        // See if there are any certs to process..

        if ( certificates == null )
        {
            return null;
        }

        // Validate each certificate; those which cannot be validated
        // are rejected.

        CertificateSet rejected = null;

        try
        {
            rejected = new CertificateSet();
        }
        catch ( ClassNotFoundException e )
        {
            throw new NullPointerException(
                    "iaik.x509.X509Certificate not found" );
        }

        for ( Enumeration enumeration = certificates.elements() ; enumeration
                .hasMoreElements() ; )
        {
            X509Certificate cert = (X509Certificate) enumeration
                    .nextElement();

            try
            {
                // Is there a trust path to the identified trust anchor?

                this.keySource.getCertVerifier().validate( cert );

                // Yes, add it to the included certificates.

                try
                {
                    this.includedCertificates.addElement( cert );
                }
                catch ( ClassCastException ecast )
                {
                    throw new NullPointerException(
                            "ClassCastException on cert" );
                }
            }
            catch ( CertificationException e )
            {
                rejected.addElement( cert );
            }
        }

        // No rejected certificates

        if ( rejected.size() == 0 )
        {
            rejected = null;
        }
        else
        {
            // Return the accepted certificates in the caller's set

            certificates.removeAll();

            for ( Enumeration removedCerts = this.includedCertificates
                    .elements() ; removedCerts.hasMoreElements() ; )
            {
                certificates.addElement( removedCerts.nextElement() );
            }
        }

        return rejected;
    }

    /**
     * Retrieve the currently configured included certificate set.
     */
    public CertificateSet getIncludedCertificates()
    {
        if ( this.includedCertificates == null )
        {
            return null;
        }

        return new CertificateSet( this.includedCertificates ); // return a
                                                                // copy
    }

    /**
     * Write a single byte of data. Before any data can be written to the output
     * stream, the ContentStream and worker thread must be constructed.
     */
    public void write( int b ) throws IOException
    {
        if ( !this.started )
        {
            startWorker();
        }

        try
        {
            // In clear-sign mode the caller's bytes are copied unchanged to the data stream and
            // also fed to the signer through the pipe. A null data stream only skips the copy.
            if ( ( this.operation == CLEAR_SIGN ) && ( dataOutput != null ) )
            {
                dataOutput.write( b );
            }
            // Certificate export has no content, so written bytes are dropped and only the
            // certificates reach the output.
            if ( this.operation != EXPORT_CERTIFICATES )
            {
                // This may block while the pipe is full until the worker reads. A worker that
                // stops reading shows up here as its stored exception.
                pipe.write( b );
            }
        }
        catch ( IOException e )
        {
            throw e;
        }
    }

    /**
     * Write an array of bytes to the stream. Before any data can be written to
     * the output stream, the ContentStream and worker thread must be
     * constructed.
     */
    public void write( byte[] b ) throws IOException
    {
        // A null array throws NullPointerException here, before the worker is started.
        write( b, 0, b.length );
    }

    /**
     * Write an array of bytes to the stream. Before any data can be written to
     * the output stream, the ContentStream and worker thread must be
     * constructed.
     */
    public void write( byte[] b, int off, int len ) throws IOException
    {

        if ( !this.started )
        {
            startWorker();
        }

        try
        {
            if ( ( this.operation == CLEAR_SIGN ) && ( dataOutput != null ) )
            {
                dataOutput.write( b, off, len );
            }
            if ( this.operation != EXPORT_CERTIFICATES )
            {
                pipe.write( b, off, len );
            }
        }
        catch ( IOException e )
        {
            throw e;
        }
    }

    /**
     * Flushing is not supported, as the data passes through the pipe to the
     * worker thread; this method does nothing.
     */
    public void flush() throws IOException
    {
    }

    /**
     * Close the stream. This method completes the encoding operation and
     * closes the destination stream.
     */
    public void close() throws IOException
    {
        // Closing without any prior write still starts the worker, so an empty message (or a
        // certificate-only blob) is still encoded and written.
        if ( !this.started )
        {
            startWorker();
        }

        // close pipe to signal eof to worker thread
        pipe.close();

        // wait for worker thread to terminate
        try
        {
            // The join must finish before out is closed, because the worker is still writing the
            // encoding to out.
            worker.join();
        }
        catch ( InterruptedException e )
        {
            throw new PKCS7Exception( "interrupted exception", e );
        }

        // check if worker produced an exception
        IOException exception = pipe.getException();
        // A failure in the worker thread is passed on only here, so callers see encoding errors
        // from close(), not from write().
        if ( exception != null )
        {
            // rethrow worker exception in user thread
            throw exception;
        }

        // Closes the destination (the signature stream in clear-sign mode). The clear-sign data
        // stream is never closed here.
        out.close();

        // Set last, so getDigest() returns a value only after a close() that reported no error.
        finished = true;
    }

    /**
     * Request that this PKCS7 stream include a TimeStamp in the signature.
     * Calling this method after the first write has no effect.
     * 
     * @param client
     *            The client used to request the TimeStampToken.
     */
    public void requestTimeStamp( TimeStampClient client )
    {
        this.timeStampClient = client;
    }

    /**
     * Start the worker thread. This method is called by write() or close()
     * before the first data is processed. The worker task is to build the
     * encoding stream, then copy to the output the data written to the pipe.
     */
    private void startWorker() throws IOException
    {
        // The started flag is set only after the content stream is built. If building fails, later
        // writes try to start the worker again.
        this.finished = false;

        ContentStream contentStream;

        InputStream exportedCertificates = null;

        // Build the content stream.

        if ( operation == SIGN_ONLY )
        {
            // signature only
            contentStream = createSignOnlyStream();
            PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_SIGNING );
        }
        else if ( operation == CLEAR_SIGN )
        {
            // clear sign
            SignedDataStream sds = createClearSignStream();
            // In clear-sign mode the SignedDataStream's own input stream is handed to the worker
            // together with the content stream.
            exportedCertificates = sds.getInputStream();
            contentStream = sds;
            PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_SIGNING );
        }
        else if ( operation == EXPORT_CERTIFICATES )
        {
            contentStream = createCertificateExportStream();
        }
        else if ( operation == ENCRYPT_ONLY )
        {
            contentStream = createEnvelopedStream();
            PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_ENCRYPTION );
        }
        else
        // SIGN_AND_ENCRYPT
        {
            contentStream = createSignAndEncryptStream();
            PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_SIGNING );
            PKCS7Counter.getInstance().trigger( PKCS7Counter.PKCS7_ENCRYPTION );
        }

        // Adjust the block size of the stream, unless the caller changed it, it will be 0,
        // which means do the encryption as a single operation over all the data..

        contentStream.setBlockSize( this.blockSize );

        // The stream is now good to go.. start the worker thread.

        this.started = true;

        // launch worker thread
        worker = new Thread(
                new ContentWriter( this, contentStream, pipe, out,
                        exportedCertificates ) );
        // Made a daemon thread so that a stream which is never closed does not keep the JVM alive.
        worker.setDaemon( true );
        worker.start();
    }

    /**
     * Create a signature-only stream
     */
    private ContentStream createSignOnlyStream() throws IOException
    {
        // Create the SignedDataStream, and set the signature algorithm.

        SignedDataStream sp = new SignedDataStream( pipe , 1);
        sp.setCertificates( this.includedCertificates.getCertificates() );

        // build the user certificate, the signer info, and add them to the signerInfo list

        IssuerAndSerialNumber signerCert;
        SignerInfo signerInfo = null;

        // Use the user's verification key around here..

        signerCert = new IssuerAndSerialNumber(
                this.keySource.getVerificationCertificate() );

        // define the digest

        PrivateKey prkey = this.keySource.getSigningKey();
        String keyAlgorithm = prkey.getAlgorithm();

        // The signature algorithm follows the key type. EC/ECDSA keys always get ecdsaWithSHA1,
        // which is why setDigestAlgorithm() allows only SHA-1 for them.
        if ( keyAlgorithm.equals( "DSA" ) )
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.dsaX957, prkey );
        }
        else if ( keyAlgorithm.equals( "RSA" ) )
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.rsaEncryption, prkey );
        }
        else if ( "EC".equalsIgnoreCase( keyAlgorithm ) ||
            "ECDSA".equalsIgnoreCase( keyAlgorithm ))
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.ecdsaWithSHA1, prkey );
        }
        else
        {
            throw new PKCS7Exception( "unknown algorithm",
                    new NoSuchAlgorithmException( keyAlgorithm ) );
        }

        // Add authenticated attributes to the signature

        signerInfo.setAuthenticatedAttributes( buildAuthenticatedAttributes() );

        // if we have requested a timeStamp, add it
        if ( this.timeStampClient != null )
            signerInfo.requestTimeStamp( this.timeStampClient );

        try
        {
            sp.addSignerInfo( signerInfo );
        }
        catch ( NoSuchAlgorithmException e2 )
        {
            throw new PKCS7Exception( "unknown algorithm: " + keyAlgorithm, e2 );
        }

        // keep the signed stream for getDigest()

        this.signedStream = sp;

        // Return the configured stream.

        return sp;

    }

    /**
     * Create a clear signed stream
     */
    private SignedDataStream createClearSignStream() throws IOException
    {
        // Create the SignedDataStream, and set the signature algorithm.

        SignedDataStream sp = new SignedDataStream( pipe , 2);
        sp.setCertificates( this.includedCertificates.getCertificates() );

        // build the user certificate, the signer info, and add them to the signerInfo list

        IssuerAndSerialNumber signerCert;
        SignerInfo signerInfo = null;

        // Use the user's verification key around here..

        signerCert = new IssuerAndSerialNumber(
                this.keySource.getVerificationCertificate() );

        // define the digest

        PrivateKey prkey = this.keySource.getSigningKey();
        String keyAlgorithm = prkey.getAlgorithm();

        if ( keyAlgorithm.equals( "DSA" ) )
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.dsaX957, prkey );
        }
        else if ( keyAlgorithm.equals( "RSA" ) )
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.rsaEncryption, prkey );
        }
        else if ( "EC".equalsIgnoreCase( keyAlgorithm ) ||
            "ECDSA".equalsIgnoreCase( keyAlgorithm ))
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.ecdsaWithSHA1, prkey );
        }
        else
        {
            throw new PKCS7Exception( "unknown algorithm",
                    new NoSuchAlgorithmException( keyAlgorithm ) );
        }

        // Add authenticated attributes to the signature

        signerInfo.setAuthenticatedAttributes( buildAuthenticatedAttributes() );

        // if we have requested a timeStamp, add it
        if ( this.timeStampClient != null )
            signerInfo.requestTimeStamp( this.timeStampClient );

        try
        {
            sp.addSignerInfo( signerInfo );
        }
        catch ( NoSuchAlgorithmException e2 )
        {
            throw new PKCS7Exception(
                    "unknown algorithm: " + keyAlgorithm, e2 );
        }

        // keep the signed stream for getDigest()

        this.signedStream = sp;

        // Return the configured stream.

        return sp;

    }

    /**
     * Create a certificate-export stream.
     */
    private ContentStream createCertificateExportStream()
    {
        // Create the SignedDataStream, and set the certificates.

        SignedDataStream sp = new SignedDataStream( pipe, 2 );

        sp.setCertificates( this.includedCertificates.getCertificates() );

        return sp;
    }

    /**
     * Create an encryption-only stream.
     */
    private ContentStream createEnvelopedStream() throws IOException
    {
        // Create the EnvelopedDataStream, and add all of the recipients

        EnvelopedDataStream edstream;

        try
        {
            edstream = new EnvelopedDataStream( pipe, encryptionAlgorithm, encryptionKeyLength );
        }
        catch(Exception e) {
            throw new PKCS7Exception("internal error", e);
        }

        // Add the key recipients, who are identified by their encryption
        // certificates.

        X509Certificate recipientCertificate;

        for ( Enumeration enumeration = this.recipients.elements() ; enumeration
                .hasMoreElements() ; )
        {
            recipientCertificate = (X509Certificate) enumeration
                    .nextElement();
            try
            {
                // Use RSA-with-OAEP key encryption if parameters were set,
                // else regular RSA encryption

                AlgorithmID keyEncryptionAlgorithm = null;

                // The same key-encryption algorithm is used for every recipient. OAEP applies only
                // if setOAEPParams() was called before the stream started.
                if ( this.oaepParams != null )
                {
                    // try RSA-with-OAEP key encryption
                    keyEncryptionAlgorithm = new AlgorithmID(
                            AlgorithmID.rsaESOAEP.getAlgorithm(),
                            oaepParams.getEncoded() );
                }
                else
                {
                    // try regular RSA encryption
                    keyEncryptionAlgorithm = AlgorithmID.rsaEncryption;
                }

                edstream.addRecipientInfo( new RecipientInfo(
                        recipientCertificate, keyEncryptionAlgorithm ) );
            }
            catch ( Exception ecrt ) {
                throw new PKCS7Exception("internal error", ecrt);
            }
        }

        return edstream;
    }

    /**
     * Create signed and encrypted stream
     */
    private ContentStream createSignAndEncryptStream() throws IOException
    {
        SignedAndEnvelopedDataStream sestream;

        try
        {
            sestream = new SignedAndEnvelopedDataStream( pipe, encryptionAlgorithm, encryptionKeyLength );
        }
        catch(Exception e) {
            throw new PKCS7Exception("internal error", e);
        }

        sestream.setCertificates( this.includedCertificates.getCertificates() );

        // build up the rest of the signed/enveloped data..

        IssuerAndSerialNumber signerCert;
        SignerInfo signerInfo = null;

        // Use the user's verification key around here..

        signerCert = new IssuerAndSerialNumber(
                this.keySource.getVerificationCertificate() );

        // define the digest method

        PrivateKey prkey = this.keySource.getSigningKey();
        String keyAlgorithm = prkey.getAlgorithm();

        if ( keyAlgorithm.equals( "DSA" ) )
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.dsaX957, prkey );
        }
        else if ( keyAlgorithm.equals( "RSA" ) )
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.rsaEncryption, prkey );
        }
        else if ( "EC".equalsIgnoreCase( keyAlgorithm ) ||
            "ECDSA".equalsIgnoreCase( keyAlgorithm ))
        {
            signerInfo = new SignerInfo( signerCert, this.digestAlgorithm,
                    AlgorithmID.ecdsaWithSHA1, prkey );
        }
        else
        {
            throw new PKCS7Exception( "unknown algorithm",
                    new NoSuchAlgorithmException( keyAlgorithm ) );
        }

        try {
            // add authenticated attributes to the signature
            signerInfo.setAuthenticatedAttributes( buildAuthenticatedAttributes() );

            // if we have requested a timeStamp, add it
            if ( this.timeStampClient != null )
                signerInfo.requestTimeStamp( this.timeStampClient );
        }

        catch ( Exception ecrt )
        {
            throw ecrt;
        }

        // add the signing to the signed/enveloped stream

        try
        {
            sestream.addSignerInfo( signerInfo );
        }
        catch ( Exception e2 )
        {
            throw new PKCS7Exception("internal error", e2);
        }

        // Add the recipients, who are identified by their encryption certificates

        X509Certificate recipientCertificate;

        for ( Enumeration enumeration = this.recipients.elements() ; enumeration
                .hasMoreElements() ; )
        {
            recipientCertificate = (X509Certificate) enumeration
                    .nextElement();
            try
            {
                // Use RSA-with-OAEP key encryption if parameters were set,
                // else regular RSA encryption

                AlgorithmID keyEncryptionAlgorithm = null;

                if ( this.oaepParams != null )
                {
                    // try RSA-with-OAEP key encryption
                    keyEncryptionAlgorithm = new AlgorithmID(
                            AlgorithmID.rsaESOAEP.getAlgorithm(),
                            oaepParams.getEncoded() );
                }
                else
                {
                    // try regular RSA encryption
                    keyEncryptionAlgorithm = AlgorithmID.rsaEncryption;
                }

                RecipientInfo rinfo = new RecipientInfo( recipientCertificate,
                        keyEncryptionAlgorithm );
                sestream.addRecipientInfo( rinfo );
            }
            catch ( Exception e )
            {
                throw new PKCS7Exception("internal error", e);
            }
        }

        // Kept so getDigest() also works for signed-and-enveloped output.
        this.signedStream = sestream;

        return sestream;
    }

    /**
     * Obtain the digest of the signed data.
     *
     * @return The digest. If no signed stream was created, or the operation
     *         has not finished, or the digest cannot be obtained, return null.
     */
    public byte[] getDigest()
    {
        try
        {
            // Null until the worker has started a signing operation; encrypt-only and export never
            // set it.
            if ( this.signedStream == null )
                return null;
            if ( this.finished == false )
                return null;
        }
        catch ( Exception e )
        {
            throw e;
        }

        try
        {
            // The digest is recomputed with the configured digest algorithm. Any failure is
            // reported as null rather than thrown.
            return this.signedStream.getMessageDigest( digestAlgorithm );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * The ConsumerInputStream class is used to implement the pipe stream which
     * connects this stream to the ContentStream class (which will perform the
     * actual PKCS#7 operations). Data written with write() become available
     * to read().
     */
    public class ConsumerInputStream extends InputStream
    {
        private byte[] buffer = null;

        private int bufferSize = 0;

        private int writeIndex = 0;

        private int readIndex = 0;

        private boolean closed = false;

        private IOException exception = null;

        public ConsumerInputStream( int size )
                throws IllegalArgumentException
        {
            if ( size < 2 )
                throw new IllegalArgumentException( "buffer size too small: "
                        + size );
            bufferSize = size;
            buffer = new byte[size];
        }

        public synchronized void write( int wword ) throws IOException
        {
            // A slot is always left empty so that a full ring (write index one behind read index)
            // can be told apart from an empty one (indices equal). With the 2048-byte pipe, at
            // most 2047 bytes are buffered at once.
            while ( !closed && ( writeIndex + 1 ) % bufferSize == readIndex )
            {
                // pipe is full
                if ( this.exception != null )
                    throw this.exception;
                try
                {
                    wait(); // wait for reader
                }
                catch ( InterruptedException ex )
                {
                    // ignore
                }
            }

            // Checked after the wait, so a write made after close() (or after the worker stored an
            // exception) fails rather than filling a ring nobody reads. The stored exception is
            // cleared once thrown, so it is reported a single time.
            if ( closed )
            {
                if ( this.exception != null )
                {
                    IOException returnedException = this.exception;
                    this.exception = null;
                    throw returnedException;
                }
                else
                {
                    throw new IOException( "stream closed" );
                }
            }

            // write byte
            buffer[writeIndex] = (byte) wword;
            writeIndex = ( writeIndex + 1 ) % bufferSize;
            notifyAll(); // notify reader
        }

        public void write( byte[] buf, int off, int len ) throws IOException
        {
            // Rejects an offset equal to the array length even when len is 0, so writing an empty
            // array through write(byte[]) throws here.
            if ( ( off < 0 ) || ( off >= buf.length ) )
                throw new ArrayIndexOutOfBoundsException( "off = " + off );

            // A zero or negative length returns before the off + len check, so len is never added
            // to off when it is negative.
            if ( len <= 0 )
                return;

            if ( off + len > buf.length )
                throw new ArrayIndexOutOfBoundsException( "off + len = "
                        + ( off + len ) );

            int al;

            // write in chunks until all data is written
            while ( len > 0 )
            {
                synchronized ( this )
                {
                    // The ring is full, so the writer must wait for the reader. Any exception
                    // already recorded for the pipe is thrown here instead of waiting, so a writer
                    // is not left blocked forever once the worker has stopped reading.
                    while ( ( writeIndex + 1 ) % bufferSize == readIndex )
                    {
                        // pipe is full
                        try
                        {
                            // rethrow stream's exception in writer thread
                            try
                            {
                                if ( this.exception != null )
                                    throw this.exception;

                                wait(); // wait for reader
                            }
                            catch ( InterruptedException ex )
                            {
                                throw ex;
                            }
                        }
                        catch ( InterruptedException ex )
                        {
                            // ignore
                        }
                    }

                    if ( closed )
                    {
                        if ( this.exception != null )
                        {
                            IOException returnedException = this.exception;
                            this.exception = null;
                            throw returnedException;
                        }
                        else
                        {
                            throw new IOException( "stream closed" );
                        }
                    }

                    // compute number of bytes to write
                    if ( readIndex <= writeIndex )
                    {
                        // pipe is empty or write index is greater then reader
                        // index
                        al = bufferSize - writeIndex;
                        // When the reader sits at index 0, filling up to the end of the array
                        // would wrap the write index onto the read index and make the full ring
                        // look empty. One byte is held back instead. For example, with size 2048,
                        // read 0 and write 0, at most 2047 bytes are copied.
                        if ( readIndex == 0 )
                        {
                            // reserve one entry
                            al--;
                        }
                    }
                    else
                    {
                        // write index is smaller then reader index
                        al = readIndex - writeIndex - 1; // reserve one entry
                    }

                    // write data in one chunk, do not block even if outputbuffer
                    // is smaller
                    if ( al > len )
                        al = len;

                    // write number of al bytes
                    System.arraycopy( buf, off, buffer, writeIndex, al );

                    off = off + al;
                    len = len - al;
                    writeIndex = ( writeIndex + al ) % bufferSize;

                    notifyAll(); // notify reader
                }
            }
        }

        public synchronized int available()
        {
            // Adding bufferSize before taking the modulus keeps the count non-negative after a
            // wrap. For example, with size 2048, write 5 and read 2040, the result is 13.
            return ( writeIndex + bufferSize - readIndex ) % bufferSize;
        }

        public synchronized int read()
        {
            while ( true )
            {
                if ( readIndex != writeIndex )
                    break; // data available

                if ( closed )
                    return -1; // eof

                try
                {
                    wait(); // wait for writer
                }
                catch ( InterruptedException e )
                {
                    // ignore
                }
            }
            // Converts the signed byte to an unsigned value in 0..255, so a stored 0xFF is not
            // mistaken for end of stream (-1).
            int rtn = ( ( buffer[readIndex] + 256 ) % 256 );

            // update read index
            readIndex = ( readIndex + 1 ) % bufferSize;

            notifyAll(); // notify writer

            return rtn;
        }

        public int read( byte[] buf )
        {
            return read( buf, 0, buf.length );
        }

        public int read( byte[] buf, int off, int len )
        {
            // The same offset rule as write applies: an empty buffer throws rather than returning
            // 0.
            if ( ( off < 0 ) || ( off >= buf.length ) )
                throw new ArrayIndexOutOfBoundsException( "off = " + off );
            if ( len <= 0 )
                return 0;
            if ( off + len > buf.length )
                throw new ArrayIndexOutOfBoundsException( "off + len = "
                        + ( off + len ) );

            int rtn;

            synchronized ( this )
            {
                while ( true )
                {
                    if ( readIndex != writeIndex )
                        break; // data available

                    if ( closed )
                        return -1; // eof

                    try
                    {
                        wait(); // wait for writer
                    }
                    catch ( InterruptedException e )
                    {
                        // ignore
                    }
                }

                // Only data up to the end of the array is returned when the data wraps. The caller
                // gets the rest on its next read, so a single read may return fewer bytes than are
                // available.
                if ( readIndex > writeIndex )
                {
                    // write index is smaller then reader index
                    // read in first chunk up to buffer end
                    rtn = bufferSize - readIndex;
                }
                else
                {
                    rtn = writeIndex - readIndex;
                }
                if ( rtn > len )
                    rtn = len;

                System.arraycopy( buffer, readIndex, buf, off, rtn );

                // update read index
                readIndex = ( readIndex + rtn ) % bufferSize;

                notifyAll(); // notify writer

                return rtn;
            }

        }

        public synchronized long skip( long len )
        {

            try
            {
                if ( len <= 0 )
                    return 0;
            }
            catch ( IllegalArgumentException e )
            {
                throw e;
            }

            // Skips only bytes already buffered. It never waits for the writer, so it may skip
            // fewer than requested, or 0 when the pipe is empty.
            int rtn = ( writeIndex - readIndex );

            if ( rtn < 0 )
                rtn = rtn + bufferSize;
            if ( rtn > len )
                rtn = (int) len;

            // update read index
            readIndex = ( readIndex + rtn ) % bufferSize;

            notifyAll(); // notify writer

            return rtn;
        }

        public synchronized void close()
        {
            // Wakes both sides. A blocked reader sees end of stream once the ring is drained, and
            // a blocked writer sees the closed flag.
            closed = true;
            notifyAll();
        }

        /**
         * Test if mark/reset is supported.
         */
        public boolean markSupported()
        {
            return false;
        }

        /**
         * Set the mark.
         */
        public void mark( int readlimit )
        {
        }

        /**
         * Reset the input stream.
         */
        public void reset() throws IOException
        {
            throw new IOException( "reset not supported" );
        }

        /**
         * Set the exception for this pipe. Will be thrown to user on closing
         * this pipe.
         * 
         * @see #getException
         */
        public synchronized void setException( IOException ex )
        {
            // The worker stores its failure here. close() reports it to the caller, and writers
            // blocked on a full pipe report it when they wake.
            this.exception = ex;
            notifyAll(); // wake a blocked writer
        }

        /**
         * @return the exception associated with this pipe.
         * @see #setException
         */
        public IOException getException()
        {
            return this.exception;
        }
    }
}
