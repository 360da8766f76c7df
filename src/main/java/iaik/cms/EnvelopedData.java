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
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class represents an EnvelopedData structure.<br/>
 * This is a fully in-memory implementation of EnvelopedData. Use instances of this
 * class if you want to work with EnvelopedData objects in memory.
 * <br/>
 * 
 * EnvelopedData ::= SEQUENCE {<br/>
 *     version CMSVersion,<br/>
 *     originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,<br/>
 *     recipientInfos RecipientInfos,<br/>
 *     encryptedContentInfo EncryptedContentInfo,<br/>
 *     unprotectedAttrs [1] IMPLICIT SET SIZE (1..MAX) OF Attribute OPTIONAL }<br/>
 * <br/>
 * 
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {  


  /**
   * Protected, no-arg constructor.
   */
  protected EnvelopedData() {
  }



  /**
   * Create an EnvelopedData object with data type id-data
   * and symmetric key random generated according to the specified oid.
   * @param content the data to envelope.
   * @param oid the algorithm identifier for the symmetric encryption.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the
   *  underlying security provider.
   */
  public EnvelopedData(byte[] content, AlgorithmID oid) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, content, oid, -1);
  }

  /**
   * Create an EnvelopedData object with the specified content type
   * and symmetric key random generated according to the specified oid.
   * @param type the type of this EnvelopedData.
   * @param content the data to envelope.
   * @param oid the algorithm identifier for the symmetric encryption.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the
   *  underlying security provider.
   */
  public EnvelopedData(ObjectID type, byte[] content, AlgorithmID oid) throws NoSuchAlgorithmException {
     this(type, content, oid, -1);
  }

  /**
   * Create a EnvelopedData object with data type id-data
   * and symmetric key random generated according to the specified oid.
   * @param content the data to envelope.
   * @param oid the algorithm identifier for the symmetric encryption.
   * @param blockSize the block size passed to the cipher setup.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the
   *  underlying security provider.
   */
  public EnvelopedData(byte[] content, AlgorithmID oid, int blockSize) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, content, oid, blockSize);
  }

  /**
   * Create a EnvelopedData object with the specified content type.
   * @param type the type of this EnvelopedData.
   * @param content the data to envelope.
   * @param oid the algorithm identifier for the symmetric encryption.
   * @param blockSize the block size passed to the cipher setup.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the
   *  underlying security provider.
   */
  public EnvelopedData(ObjectID type, byte[] content, AlgorithmID oid, int blockSize) throws NoSuchAlgorithmException {
    this();

    encryptedContentInfo_ = new EncryptedContentInfo(type, content);
    // The generated content key is kept so that toASN1Object can encrypt it for every recipient at
    // encoding time; recipients added later are still covered.
    symmetricKey_ = encryptedContentInfo_.setupCipher(oid, blockSize);
  }


  /**
   * Create a EnvelopedData object from the specified recipient infos and encrypted
   * content info.
   * @param recipientInfos an array containing RecipientInfo objects.
   * @param encryptedContentInfo the EncryptedContentInfo.
   */
  public EnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
    this();
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo;
  }


  /**
   * Creates an EnvelopedData from an ASN1Object.
   * @param envelopedData the encoded enveloped data as ASN1Object.
   * @exception CMSParsingException if the ASN1Object does not represent a valid
   *  Enveloped Data object.
   */
  public EnvelopedData(ASN1Object envelopedData) throws CMSParsingException {
    this();
    this.decode(envelopedData);
  }


  /**
   * Creates an EnvelopedData from an input stream.
   * @param inputStream an input stream providing the DER-encoded data.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if the InputStream cannot be parsed properly.
   */
  public EnvelopedData(InputStream inputStream) throws CMSParsingException, IOException {
    // No this() call is written, but the no-arg constructor still runs implicitly before decode.
    this.decode(inputStream);
  }

  /**
   * Decode this object from an ASN.1 object.
   * @param asn1 the object to decode.
   * @exception CMSParsingException if the ASN1Object does not represent a valid EnvelopedData.
   */
  public void decode(ASN1Object asn1) throws CMSParsingException {    
    try {
      // Only IOException is turned into CMSParsingException; other runtime failures from encoding
      // pass through unchanged.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1)));
    } catch (IOException ex) {        
      throw new CMSParsingException(ex.getMessage());
    }
  }
    
  /**
   * Decode this object from an InputStream.
   * @param inputStream an InputStream providing the DER encoded data.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if the InputStream cannot be parsed properly.
   */
  public void decode(InputStream inputStream) throws IOException, CMSParsingException {

    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);  // may throw IOException
    }
    // decode the main EnvelopedData ---------------------------------------------------------------

    DerInputStream derInput = ((DerInputStream)inputStream).readSequence();  // may throw IOException
    version_ = derInput.readInteger().intValue();  // may throw IOException

    // decode OriginatorInfo if present.
    if (derInput.nextIsContextSpecific()) {
      // 16 is the universal SEQUENCE tag underlying the implicit [0] OriginatorInfo.
      int contextTag = derInput.readContextSpecific(16);      
      if (contextTag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + contextTag);
      }
      originatorInfo_ = new OriginatorInfo(derInput);
    }

    // decode recipientInfos
   
    recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(derInput));

    // EncryptedContentInfo ----------------------------------------------

    encryptedContentInfo_ = new EncryptedContentInfo();
    encryptedContentInfo_.decode(derInput);

    // if present read unprotectedAttrs.
    if (derInput.nextIsContextSpecific()) {
      try {
        int contextTag = derInput.readContextSpecific(17);
        if (contextTag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + contextTag);
        }        
        unprotectedAttrs_ = (Attribute[])ASN.parseSequenceOf(DerCoder.decode(derInput), Attribute.class);      
      } catch (CodingException ex) {          
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }      
    }
  }


  /**
   * Get this EnvelopedData content.
   * @return the content as byte array
   */
  public byte[] getContent() {
    return ((EncryptedContentInfo)encryptedContentInfo_).getContent();
  }


  /**
   * Get this EnvelopedData as ASN1Object.
   * @param blockSize the block size to use for encoding. If a value smaller
   * or equal 0 was passed, the block size set by setBlockSize is used.
   * @return the EnvelopedData as ASN1Object
   * @exception CMSException if no recipients are specified or encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    // An object without recipients cannot be encoded, since nobody could recover the content key.
    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }

    // Step 1: encrypt symmetric key for each recipient --------------
    if (symmetricKey_ != null) {
      Enumeration recipients = recipientInfos_.elements();
      while (recipients.hasMoreElements()) {
        ((RecipientInfo)recipients.nextElement()).encryptKey(symmetricKey_);
      }
    }

    boolean blockFormat;
    // Unlike the EncryptedData encoders, this is called even when no positive block size applies,
    // so a negative value reaches the content info.
    encryptedContentInfo_.setBlockSize(blockSize);
    blockFormat = blockSize > 0;

    SEQUENCE result = new SEQUENCE(blockFormat);

    try {

      // component 1: version

      result.addComponent(new INTEGER(version_));

      // component: originatorInfo (optional)

      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        result.addComponent(
                new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

       // component: recipientInfos

      result.addComponent(RecipientInfo.encodeSequence(recipientInfos_));

      // component: EncryptedContentInfo

      result.addComponent(encryptedContentInfo_.toASN1Object());

      // component (optional): unprotectedAttrs

      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object attrsSet = ASN.createSetOf(unprotectedAttrs_);
        CON_SPEC t = new CON_SPEC(1, attrsSet, true);
        result.addComponent(t);
      }

    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return result;
  }


  /**
   * Get the DER encoded representation of this EnvelopedData.
   * @return a byte array holding the encoded EnvelopedData.
   * @exception CMSException if encoding fails.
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
}
