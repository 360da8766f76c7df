// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AuthenticatedData (RFC 5652, 9) as a stream:
 * <pre>
 * AuthenticatedData ::= SEQUENCE {
 *   version CMSVersion,
 *   originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *   recipientInfos RecipientInfos,
 *   macAlgorithm MessageAuthenticationCodeAlgorithm,
 *   digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
 *   encapContentInfo EncapsulatedContentInfo,
 *   authAttrs [2] IMPLICIT AuthAttributes OPTIONAL,
 *   mac MessageAuthenticationCode,
 *   unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 * With a digest algorithm, the content is digested and the MAC is computed over the DER encoded
 * authenticated attributes (content type and message digest); without, over the content. The
 * MAC key is encrypted for each recipient.
 */
public class AuthenticatedDataStream implements ContentStream, EncodeListener {

  /** The content is included. */
  public static final int IMPLICIT = 1;
  /** The content is sent by other means. */
  public static final int EXPLICIT = 2;

  private static final int MESSAGE_DIGEST_EVENT = -1;
  private static final int MAC_EVENT = -2;

  protected static TraceLog tracer = TraceLogFactory.getInstance().getTraceLogInstance(
      "iaik.cms.AuthenticatedDataStream", "AuthenticatedDataStream");

  /** Reads the content through a Mac. */
  public static class MacInputStream extends FilterInputStream {
    private final Mac mac;

    public MacInputStream(InputStream in, Mac mac) {
      super(in);
      this.mac = mac;
    }

    public Mac getMac() {
      return mac;
    }

    public int read() throws IOException {
      int b = super.read();
      if (b >= 0) {
        mac.update((byte) b);
      }
      return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      if (n > 0) {
        mac.update(b, off, n);
      }
      return n;
    }
  }

  protected int version_;
  protected OriginatorInfo originatorInfo_;
  protected Vector<RecipientInfo> recipientInfos_ = new Vector<>();
  protected AlgorithmID macAlgorithm_;
  protected AlgorithmID digestAlgorithm_;
  protected ObjectID contentType_;
  protected Attribute[] authenticatedAttributes_;
  protected Attribute[] unauthenticatedAttributes_;
  protected int mode_ = IMPLICIT;
  protected int blockSize_ = -1;
  protected SecretKey macKey_;
  /** The content; while encoding or after setupMac, read through the MAC or the digest. */
  protected InputStream inputStream_;
  /** The MAC over the content (null when the MAC is computed over the attributes). */
  protected MacInputStream m_macInputStream;
  /** The digest of the content (null without digest algorithm). */
  protected DigestInputStream m_digestInputStream;
  /** Whether the encoding computes digest and MAC when it writes them (the content streamed). */
  protected boolean m_enableEncodeListener = true;
  protected SecurityProvider securityProvider_ = SecurityProvider.getSecurityProvider();

  private Mac mac;
  private byte[] macValue;
  private byte[] digestValue;
  private OCTET_STRING macPlaceholder;
  private DerInputStream thisObject;

  protected AuthenticatedDataStream() {
  }

  /** Reads an AuthenticatedData from the stream (see {@link #decode(InputStream)}). */
  public AuthenticatedDataStream(InputStream in) throws IOException, CMSParsingException {
    decode(in);
  }

  /**
   * An AuthenticatedData of the content with the given MAC key.
   * @param digestAlgorithm the digest for the authenticated attributes; null: MAC over the content
   * @param mode {@link #IMPLICIT} or {@link #EXPLICIT}
   */
  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlgorithm,
      byte[] macKey, AlgorithmID digestAlgorithm, int mode) throws CMSException {
    try {
      init(contentType, content, macAlgorithm, new SecretKeySpec(macKey,
          macAlgorithm.getImplementationName()), null, digestAlgorithm, mode);
    } catch (GeneralSecurityException e) {
      throw new CMSException("Cannot set up the MAC: " + e.getMessage(), e);
    }
  }

  /**
   * An AuthenticatedData of the content with a new MAC key.
   * @param macKeyLength the MAC key length in bits (0 or less: the default of the algorithm)
   */
  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlgorithm,
      int macKeyLength, AlgorithmParameterSpec macParams, AlgorithmID digestAlgorithm, int mode)
      throws CMSException {
    try {
      KeyGenerator kg = KeyGenerator.getInstance(macAlgorithm.getImplementationName());
      if (macKeyLength > 0) {
        kg.init(macKeyLength, securityProvider_.getSecureRandom());
      } else {
        kg.init(securityProvider_.getSecureRandom());
      }
      init(contentType, content, macAlgorithm, kg.generateKey(), macParams, digestAlgorithm, mode);
    } catch (GeneralSecurityException e) {
      throw new CMSException("Cannot set up the MAC: " + e.getMessage(), e);
    }
  }

  /** An AuthenticatedData of the content with a new MAC key, the MAC over the content. */
  public AuthenticatedDataStream(ObjectID contentType, InputStream content, AlgorithmID macAlgorithm,
      int macKeyLength, AlgorithmParameterSpec macParams, int mode) throws CMSException {
    this(contentType, content, macAlgorithm, macKeyLength, macParams, null, mode);
  }

  private void init(ObjectID contentType, InputStream content, AlgorithmID macAlgorithm,
      SecretKey key, AlgorithmParameterSpec macParams, AlgorithmID digestAlgorithm, int mode)
      throws GeneralSecurityException {
    contentType_ = contentType;
    macAlgorithm_ = (AlgorithmID) macAlgorithm.clone();
    digestAlgorithm_ = digestAlgorithm == null ? null : (AlgorithmID) digestAlgorithm.clone();
    mode_ = mode;
    macKey_ = key;
    setInputStream(content);
    setupMac(macParams);
    // a subclass keeping the content itself primes the MAC or digest of these streams
    inputStream_ = wrap(getInputStream());
  }

  private void setupMac(AlgorithmParameterSpec params) throws GeneralSecurityException {
    mac = Mac.getInstance(macAlgorithm_.getImplementationName());
    if (params != null) {
      mac.init(macKey_, params);
    } else {
      mac.init(macKey_);
    }
  }

  /** Puts the content through the digest (with attributes) or the MAC (without), once. */
  private InputStream wrap(InputStream content) throws GeneralSecurityException {
    if (content == null || content == m_macInputStream || content == m_digestInputStream) {
      return content;
    }
    if (digestAlgorithm_ != null) {
      MessageDigest md = securityProvider_.getMessageDigest(digestAlgorithm_);
      m_digestInputStream = new DigestInputStream(content, md);
      return m_digestInputStream;
    }
    m_macInputStream = new MacInputStream(content, mac);
    return m_macInputStream;
  }

  /** Adds a recipient; it gets the MAC key encrypted when this is encoded. */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipientInfos_.addElement(recipientInfo);
  }

  public RecipientInfo[] getRecipientInfos() {
    return recipientInfos_.toArray(new RecipientInfo[0]);
  }

  /**
   * Reads the AuthenticatedData up to its content; an included content is read from
   * {@link #getInputStream()} after {@link #setupMac(Key, int)}, and at its end the attributes
   * and the MAC are read.
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    thisObject = der.readSequence();
    version_ = thisObject.readInteger().intValue();
    if (thisObject.nextIsContextSpecific()) {
      thisObject.readContextSpecific(16);
      originatorInfo_ = new OriginatorInfo(thisObject);
    }
    recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(thisObject));
    macAlgorithm_ = new AlgorithmID(thisObject);
    if (thisObject.nextIsContextSpecific()) {
      thisObject.readContextSpecific(16);
      digestAlgorithm_ = new AlgorithmID(thisObject);
    }
    final DerInputStream eci = thisObject.readSequence();
    contentType_ = eci.readObjectID();
    if (eci.nextTag() < 0) {
      mode_ = EXPLICIT;
      readTrailer();
      return;
    }
    mode_ = IMPLICIT;
    final DerInputStream tagged = eci.readContextSpecific();
    NotifyEOFInputStream content = new NotifyEOFInputStream(tagged.readOctetString());
    content.addEOFListener(() -> {
      tagged.nextTag();
      eci.nextTag();
      readTrailer();
    });
    setInputStream(content);
  }

  /** Reads authAttrs, mac and unauthAttrs. */
  private void readTrailer() throws IOException {
    try {
      if (thisObject.nextIsContextSpecific()) {
        thisObject.readContextSpecific(17);
        authenticatedAttributes_ = (Attribute[]) ASN.parseSequenceOf(DerCoder.decode(thisObject),
            Attribute.class);
      }
      macValue = thisObject.readOctetString().readAllBytes();
      if (thisObject.nextIsContextSpecific()) {
        thisObject.readContextSpecific(17);
        unauthenticatedAttributes_ = (Attribute[]) ASN.parseSequenceOf(DerCoder.decode(thisObject),
            Attribute.class);
      }
      thisObject.nextTag();
    } catch (CodingException e) {
      throw new IOException("Invalid AuthenticatedData: " + e.getMessage(), e);
    }
  }

  /**
   * Decrypts the MAC key with the recipient's key and the recipient info at the index, and sets
   * up the MAC; the content read from {@link #getInputStream()} then goes into it.
   */
  public void setupMac(Key recipientKey, int recipientInfoIndex) throws CMSException {
    try {
      macKey_ = recipientInfos_.elementAt(recipientInfoIndex).decryptKey(recipientKey, null,
          macAlgorithm_.getImplementationName());
      setupMac((AlgorithmParameterSpec) null);
      // a subclass keeping the content itself reads it through the MAC or digest here
      InputStream content = wrap(getInputStream());
      if (content != null) {
        setInputStream(content);
      }
    } catch (GeneralSecurityException e) {
      throw new CMSException("Cannot set up the MAC: " + e.getMessage(), e);
    }
  }

  /**
   * @return whether the MAC (and the message digest attribute) match the content read
   */
  public boolean verifyMac() throws CMSException {
    if (digestAlgorithm_ != null) {
      byte[] digest = m_digestInputStream.getMessageDigest().digest();
      Attribute md = null;
      for (int i = 0; authenticatedAttributes_ != null && i < authenticatedAttributes_.length; i++) {
        if (authenticatedAttributes_[i].getType().equals(ObjectID.messageDigest)) {
          md = authenticatedAttributes_[i];
        }
      }
      if (md == null || !MessageDigest.isEqual(digest, (byte[]) md.getValue()[0].getValue())) {
        return false;
      }
    }
    return MessageDigest.isEqual(computeMac(), macValue);
  }

  /** The MAC over the content read, or over the DER encoded authenticated attributes. */
  private byte[] computeMac() throws CMSException {
    if (authenticatedAttributes_ != null) {
      try {
        mac.update(DerCoder.encode(ASN.createSetOf(authenticatedAttributes_, true)));
      } catch (CodingException e) {
        throw new CMSException("Cannot encode the authenticated attributes: " + e.getMessage(), e);
      }
    }
    return mac.doFinal();
  }

  public void setInputStream(InputStream is) {
    try {
      inputStream_ = mac == null ? is : wrap(is);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public InputStream getInputStream() {
    return inputStream_;
  }

  /** Sets the MAC value (event MAC) or the message digest attribute (event MESSAGE_DIGEST). */
  public void encodeCalled(ASN1Object obj, int event) throws CodingException {
    try {
      if (event == MESSAGE_DIGEST_EVENT) {
        obj.setValue(digest());
        return;
      }
      if (macValue == null) {
        macValue = computeMac();
      }
      (obj instanceof OCTET_STRING ? obj : macPlaceholder).setValue(macValue);
    } catch (CMSException e) {
      throw new CodingException(e.getMessage(), e);
    }
  }

  private byte[] digest() {
    if (digestValue == null) {
      digestValue = m_digestInputStream.getMessageDigest().digest();
    }
    return digestValue;
  }

  public ObjectID getContentType() {
    return ObjectID.cms_authData;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }

  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize < 0) {
      blockSize = blockSize_;
    }
    try {
      for (RecipientInfo ri : recipientInfos_) {
        ri.encryptKey(macKey_);
      }
      SEQUENCE seq = new SEQUENCE(blockSize > 0);
      boolean originator = originatorInfo_ != null && !originatorInfo_.isEmpty();
      seq.addComponent(new INTEGER(originator ? 1 : 0));
      if (originator) {
        seq.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }
      seq.addComponent(RecipientInfo.encodeSequence(recipientInfos_));
      seq.addComponent(macAlgorithm_.toASN1Object());
      if (digestAlgorithm_ != null) {
        seq.addComponent(new CON_SPEC(1, digestAlgorithm_.toASN1Object(), true));
      }
      InputStream content = getInputStream();
      EncapsulatedContentInfoStream eci = mode_ == IMPLICIT && content != null
          ? new EncapsulatedContentInfoStream(content, contentType_)
          : new EncapsulatedContentInfoStream(contentType_);
      eci.setBlockSize(blockSize > 0 ? blockSize : 0);
      seq.addComponent(eci.toASN1Object());
      if (digestAlgorithm_ != null) {
        OCTET_STRING md = new OCTET_STRING();
        if (m_enableEncodeListener) {
          md.addEncodeListener(this, MESSAGE_DIGEST_EVENT);
        } else {
          md.setValue(digest());
        }
        authenticatedAttributes_ = new Attribute[] {
            new Attribute(ObjectID.contentType, new ASN1Object[] { contentType_ }),
            new Attribute(ObjectID.messageDigest, new ASN1Object[] { md }) };
        seq.addComponent(new CON_SPEC(2, ASN.createSetOf(authenticatedAttributes_, true), true));
      }
      macPlaceholder = new OCTET_STRING();
      if (m_enableEncodeListener) {
        macPlaceholder.addEncodeListener(this, MAC_EVENT);
      }
      seq.addComponent(macPlaceholder);
      if (unauthenticatedAttributes_ != null && unauthenticatedAttributes_.length > 0) {
        seq.addComponent(new CON_SPEC(3, ASN.createSetOf(unauthenticatedAttributes_), true));
      }
      return seq;
    } catch (CodingException e) {
      throw new CMSException("Cannot encode the AuthenticatedData: " + e.getMessage(), e);
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public String toString(boolean detailed) {
    // This stub ignores the detailed flag and always gives the same short summary; the IAIK class
    // gives more detail when it is true.
    return "Version: " + version_ + "\nrecipientInfos: " + recipientInfos_.size()
        + "\nmacAlgorithm: " + macAlgorithm_ + "\ndigestAlgorithm: "
        + (digestAlgorithm_ == null ? "none" : digestAlgorithm_.toString()) + "\n";
  }

  public String toString() {
    return toString(false);
  }
}
