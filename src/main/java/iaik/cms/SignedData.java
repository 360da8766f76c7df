package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This keeps the whole content in memory as a byte array, unlike the streaming base class. Digests
 * are computed directly from that array.
 */
public class SignedData extends SignedDataStream implements Content {

  /**
   * The content bytes included in this SignedData.
   */
  byte[] content;

  /**
   * The processed signed content information.
   */
  private EncapsulatedContentInfo encapsulatedContentInfo;

  /**
   * Protected constructor.
   */
  protected SignedData() {
    super();
  }

  /**
   * Constructs a SignedData with the specified contentType.
   *
   * @param contentType Content type of the encapsulated data.
   */
  public SignedData(ObjectID contentType) {
    super(contentType);
  }

  /**
   * Constructs a SignedData object by reading its ASN1 representation from
   * the specified InputStream.
   *
   * @param in The InputStream to read the DER-encoded stream from.
   * @exception CMSParsingException If the ASN1 structure is parsed
   * incorrectly.
   */
  public SignedData(InputStream in) throws CMSParsingException, IOException {
    super(in);
  }

  /**
   * Constructs a SignedData object to be encoded with the specified byte array
   * as content the encapsulated content.
   * <p>One or more SignerInfo objects need to be added later on.
   *
   * @param content A byte array containing the content to be signed.
   * @param mode The mode this SignedData is set to.
   */
  public SignedData(byte[] content, int mode) {
    this();
    this.content = content;
    mode_ = mode;
    contentType_ = ObjectID.cms_data;
  }

  /**
   * Constructs a signedData object to be encoded with the specified byte array
   * as content of the specified type for the encapsulated content.
   * <p>One or more SignerInfo objects need to be added later on.
   * A content type other than CMS_data sets the version to 3.
   *
   * @param content  A byte array containing the content to be signed.
   * @param contentType  The content type of the embedded content.
   * @param mode The mode this SignedData is set to.
   */
  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this();
    this.content = content;
    mode_ = mode;
    contentType_ = contentType;
    // A content type other than id-data requires version 3. The data type leaves the version
    // inherited from the superclass.
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Constructs a SignedData from its ASN1Object representation.
   *
   * @param asn1Object The ASN1Object to decode.
   * @exception CMSParsingException If the ASN1Object is parsed incorrectly.
   */
  public SignedData(ASN1Object asn1Object) throws CMSParsingException {
    this();
    decode(asn1Object);
  }

  /**
   * Constructs a SignedData in mode 2 (content not encapsulated) and
   * calculates the digests of the given content for all given digest algorithms.
   *
   * @param content A byte array containing the content to be signed.
   * @param digestAlgorithms the digest algorithms to calculate the digests with.
   * @exception NoSuchAlgorithmException If a digest algorithm is not installed.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) throws NoSuchAlgorithmException {
    this();
    this.content = content;
    // Mode 2 means the content is not encapsulated. Only the digests over it are kept so signers
    // can be added later.
    mode_ = 2;
    digestEntryList.addAlgorithms(digestAlgorithms);
    setupMessageDigests();
  }

  /**
   * Add a SignerInfo to this SignedData.
   *
   * @param signerInfo The SignerInfo to add.
   * @exception NoSuchAlgorithmException If the digest algorithm 
   *  corresponding to this SignerInfo is not installed.
   */
  @Override
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    // The signer is linked back to this object before anything else, so it can reach the digests
    // and the content.
    signerInfo.messageSource = this;

    // calculate the content digest for a digest algorithm not yet present
    AlgorithmID  digestAlg = signerInfo.getDigestAlgorithm();
    // A digest is computed only for an algorithm not yet listed, so adding several signers with
    // the same algorithm hashes the content once. A null content when the digest is missing will
    // fail here.
    if (!digestEntryList.hasAlgorithm(digestAlg)) {
      byte[] dig = SecurityProvider.getSecurityProvider().getMessageDigest(digestAlg).digest(content);
      digestEntryList.addAlgorithmWithValue(digestAlg, dig);
     
    }//if
    signerInfos_.addElement(signerInfo);
    // A version 3 signer raises the SignedData to version 3. The version is never lowered again.
    if (signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }

  protected void setupMessageDigests() throws NoSuchAlgorithmException {
    digestEntryList.digestAll(content);
  }

  /**
   * Decode the specified ASN1Object and reconstruct the content of this SignedData.
   *
   * @param asn1Object    The ASN1Object holding the SignedData.
   * @exception CMSParsingException If the ASN1Object is parsed incorrectly.
   */
  @Override
  public void decode(ASN1Object asn1Object) throws CMSParsingException {
    try {
      // The object is re-encoded to DER and read back through the stream decoder, so both entry
      // points share one parsing path.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1Object)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Decode from an input stream.
   *
   * @param in The input stream with the CMS SignedData.
   * @exception IOException If reading from the specified input stream
   *  fails.
   * @exception CMSParsingException If the ASN1 structure parsed from
   *  the specified input stream is corrupted.
   */
  @Override
  public void decode(InputStream in) throws IOException, CMSParsingException {

    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    thisObject_ = ((DerInputStream) in).readSequence();

    // The fields are read in the fixed order version, digest algorithms, encapsulated content.
    // Reordering these reads breaks parsing.
    version_ = thisObject_.readInteger().intValue();

    try {
      AlgorithmID[] algos = (AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                                                                AlgorithmID.class);
      digestEntryList.addAlgorithms(algos);
    } catch (CodingException ce) {
      throw new IOException("Error parsing digest algorithms!");
    }

    // EncapsulatedContentInfo        
    encapsulatedContentInfo = new EncapsulatedContentInfo(thisObject_);
    contentType_ = encapsulatedContentInfo.getContentType();

    // When no content is encapsulated, the message is detached (mode 2), and its content must be
    // supplied later through setInputStream before the digests can be checked.
    if (!encapsulatedContentInfo.hasContent()) {
      mode_ = 2;
      notifyEOF();
      return;
    }

    content = encapsulatedContentInfo.getContent();
    try {
      // The digests are computed from the embedded content as soon as it is read, so verification
      // can compare them with the signed values.
      setupMessageDigests();
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
    notifyEOF();

  }

  @Override
  public void setInputStream(InputStream inputStream_) {
    // The whole stream is copied into memory and becomes the content. Setting null keeps any
    // earlier content.
    this.inputStream_ = inputStream_;
    if (this.inputStream_ != null) {     
      try {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamCopier streamCopier = new StreamCopier(this.inputStream_, baos);
        streamCopier.copyStream();
        content = baos.toByteArray();
        setupMessageDigests();
      } catch (Exception e) {
              // Read failures surface as an unchecked InternalErrorException, because the
              // overridden signature allows no checked exceptions.
              throw new InternalErrorException("Error reading from stream!",e);
      }    
    }//if
  }//setInputStream

 
  @Override
  public InputStream getInputStream() {
    // Each call returns a new stream over the same bytes, so the content can be read more than
    // once.
    return (content == null) ? null : new ByteArrayInputStream(content);
  }//getInputStream
  
  public byte[] getContent() {
    return content;
  }
    
  /**
   * Encode the content of this SignedData to a ASN1 data structure.
   *
   * @param blockSize The block size to use for encoding, or a negative
   *  value to use the default block size.
   * @return The ASN1 data structure encapsulating the content of this 
   * SignedData object.
   * @exception CMSException If this SignedData is not set to a valid
   *  state.
   */
  @Override
  protected ASN1Object toASN1Object(int blockSize)
    throws CMSException {
    // A negative block size falls back to the configured blockSize_. Any positive size selects the
    // constructed indefinite-length SEQUENCE encoding.
    if (blockSize < 0) {
      blockSize = blockSize_;
    }

    if (signerInfos_ == null) {
      throw new CMSException("No SignerInfo specified!");
    }

    // only embed the content in mode 1 when content is present
    if (mode_ == 1 && content != null) {
      encapsulatedContentInfo = new EncapsulatedContentInfo(content, contentType_);
      encapsulatedContentInfo.setBlockSize(blockSize);
    } else {
      encapsulatedContentInfo = new EncapsulatedContentInfo(contentType_);
    }

    SEQUENCE signedData = new SEQUENCE(blockSize > 0);
    try {
      signedData.addComponent(new INTEGER(version_));
      signedData.addComponent(ASN.createSetOf(digestEntryList.getAlgorithms()));
      signedData.addComponent(encapsulatedContentInfo.toASN1Object());
      // Certificates go under [0] and CRLs under [1], both implicitly tagged. The SignerInfos set
      // always comes last.
      if ((certSet_ != null) && (!certSet_.isEmpty())) {
        signedData.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if (crls_ != null) {
        ASN1Object crlSet = ASN.createSetOf(crls_);
        signedData.addComponent(new CON_SPEC(1, crlSet, true));
      }
      signedData.addComponent(ASN.createSetOf(getSignerInfos()));
    } catch (CodingException ce) {
      throw new CMSException(ce.toString());
    }
    return signedData;
  }

  /**
   * Gets the content of this SignedData
   * as a byte array.
   *
   * @return The DER-encoded SignedData content.
   * @exception CMSException If the state of the SignedData is invalid.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), os);
      return os.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  @Override
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version_ + "\n");
    AlgorithmID[] algs = digestEntryList.getAlgorithms();
    if (algs.length > 0) {
      buffer.append("digestAlgorithms: ");
      for (int i = 0; i < algs.length; i++) {
        buffer.append(algs[i].getName() + ",");
      }
      // This trims the comma left after the last algorithm name. It runs only when at least one
      // name was appended.
      buffer.setLength(buffer.length() - 1); //remove last comma
      buffer.append("\n");
    }

    if (this.encapsulatedContentInfo == null) {
      buffer.append("EncapsulatedContentInfo: yet not set\n");
    } else {
      buffer.append("EncapsulatedContentInfo: {\n" + encapsulatedContentInfo.toString(verbose));
      buffer.append("\n}\n");
    }

    if (certSet_ != null) {
      buffer.append("certificates: \n" + certSet_);
    }
    if (crls_ != null) {
      buffer.append("crls: " + crls_.length + "\n");
    }
    if (verbose) {
      int count = 1;
      Enumeration signerInfoEnum = signerInfos_.elements();
      while (signerInfoEnum.hasMoreElements()) {
        buffer.append("signerInfo " + count + ": {\n");
        SignerInfo si = (SignerInfo) signerInfoEnum.nextElement();
        buffer.append(si.toString(true) + "}");

        count++;
      }
    } else {
      buffer.append("signerInfos: " + signerInfos_.size() + "\n");
    }
    return buffer.toString();
  }

}
