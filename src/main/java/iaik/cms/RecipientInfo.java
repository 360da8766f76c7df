package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.List;
import java.util.Vector;

import javax.crypto.SecretKey;

public abstract class RecipientInfo implements ASN1Type {


  /**
   * RecipientInfo constants.
   */
  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;
  public static final int KEK_RECIPIENT_INFO = 2;
  public static final int PASSWORD_RECIPIENT_INFO = 3;
  public static final int OTHER_RECIPIENT_INFO = 4;

  /**
   * The version of this RecipientInfo.
   */
  protected int version_;

  /**
   * KeyEncryptionAlgID
   */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /**
   * Security provider.
   */
  protected SecurityProvider securityProvider_ = SecurityProvider.getSecurityProvider();

  /**
   *  RecipientInfo constructor.
   */
  protected RecipientInfo() {
  }


  /**
   * Get the version of this RecipientInfo.
   *
   * @return The version.
   */
  public int getVersion() {
    return version_;
  }


  /**
   * Encrypt content encryption key.
   *
   * @param key The key to envelope.
   * @exception CMSException If the key cannot be encrypted.
   */
  public abstract void encryptKey(SecretKey key) throws CMSException;


  /**
   * Decrypt this enveloped key.
   * Calls <code>decryptKey(recipientKey, keyIdentifier, "RAW")</code>.
   *
   * @param recipientKey the recipient's private key.
   * @param keyIdentifier the identifier of the recipient.
   */
  public SecretKey decryptKey(Key recipientKey, KeyIdentifier keyIdentifier) throws InvalidKeyException, CMSException {
    return decryptKey(recipientKey, keyIdentifier, "RAW");
  }

  /**
   * The string names the algorithm given to the returned key. The shorter overloads pass "RAW".
   */
  public abstract SecretKey decryptKey(Key recipientKey, KeyIdentifier keyIdentifier, String encryptedKeyAlgorithm) throws InvalidKeyException, CMSException;

  /**
   * Decrypt this enveloped key.
   * Calls <code>decryptKey(recipientKey, null, "RAW")</code>.
   *
   * @param recipientKey the recipient's private key.
   */
  public SecretKey decryptKey(Key recipientKey) throws InvalidKeyException, CMSException {
    return decryptKey(recipientKey, null, "RAW");
  }

  /**
   * Gets the encrypted key, which is sent to/stored for
   * the RecipientKeyIdentifier specified as a parameter
   * @param identifier the identifier which is to be checked
   * @return a byte array of the encrypted key
   * @throws CMSException
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier identifier)
          throws CMSException;

  /**
   * returns the identifiers of the recipients given in this RecipientInfo
   * @return an array KeyIdentifier including all recipients
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * tests, wheter this Recipient Info is for a specified Recipient Key Identifier
   * @return true if the RecipientInfo contains data for the given Key
   * false otherwise
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier identifier);

  /**
   * tests, wheter this Recipient Info is for a specified Recipient Certificate
   * @return the Identifier of the Certificate, if the RecipientInfo contains
   * data for the given certificate, null otherwise
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);

  /**
   * tests, the type of this recipientRecipient Info
   * @return the type as given by the constants of this class:
   * KEY_TRANSPORT_RECIPIENT_INFO, KEY_AGREE_RECIPIENT_INFO, KEK_RECIPIENT_INFO or PASSWORD_RECIPIENT_INFO or OTHER_RECIPIENT_INFO
   */
  public int getRecipientInfoType() {
    // OtherRecipientInfo is tested first, so a subclass of it that also extends another recipient
    // type still reports OTHER_RECIPIENT_INFO; reordering these checks changes the result for such
    // subclasses.
    if (this instanceof OtherRecipientInfo) {
      return OTHER_RECIPIENT_INFO;
    } else if (this instanceof KEKRecipientInfo) {
      return KEK_RECIPIENT_INFO;
    } else if (this instanceof KeyAgreeRecipientInfo) {
      return KEY_AGREE_RECIPIENT_INFO;
    } else if (this instanceof PasswordRecipientInfo) {
      return PASSWORD_RECIPIENT_INFO;
    } else {
      // Anything not matched above counts as key transport, so a new RecipientInfo subclass needs
      // its own branch here or it will be encoded untagged as a KeyTransRecipientInfo.
      return KEY_TRANSPORT_RECIPIENT_INFO;
    }
  }

  /**
   * This defaults to false, so subclasses that need a password must override it.
   */
  public boolean isPasswordRequired() {
    return false;
  }

  /**
   * returns the algorithm used along with this RecipientInfo object.
   * @return AlgorithmID the algorithm used for the key encryption
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm_;
  }

  /**
   * parses an input stream to a sequence of RecipientInfos
   * @param in the given Stream
   * @return an Array of RecipientInfos
   * @throws IOException
   * @throws CMSParsingException
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream in)
          throws IOException, CMSParsingException {
    DerInputStream parameterStream;
    if (in instanceof DerInputStream) {
      parameterStream = (DerInputStream) in;
    } else {
      parameterStream = new DerInputStream(in);
    }
    // Recipient infos are read from a DER SET, and each element is parsed until nextTag reports no
    // further tag (a negative value). An empty set gives an empty array, not null.
    parameterStream = parameterStream.readSet();
    Vector v = new Vector();
    try {
      while (parameterStream.nextTag() > -1) {
        v.addElement(parseRecipientInfo(parameterStream));
      }
    } catch (IOException ex) {
      throw ex;
    }
    RecipientInfo[] ris = new RecipientInfo[v.size()];
    v.copyInto(ris);
    return ris;

  }

  /**
   * parses an input stream to a RecipientInfo
   * @param in the given Stream
   * @return a RecipientInfo
   * @throws IOException
   * @throws CMSParsingException
   */
  public static RecipientInfo parseRecipientInfo(InputStream in)
          throws IOException, CMSParsingException {
    try {
      DerInputStream parameterStream;
      if (in instanceof DerInputStream) {
        parameterStream = (DerInputStream) in;
      } else {
        parameterStream = new DerInputStream(in);
      }
      return parseRecipientInfo(DerCoder.decode(parameterStream));
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing recipient infos", ex);
    }
  }

  /**
   * parses an ASN1Object to a RecipientInfo
   * @param o an ASN1Object representing a RecipientInfo
   * @return the RecipientInfo represented by the Object
   * @throws CMSParsingException
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object o)
          throws CMSParsingException {
    try {
      RecipientInfo recipientInfo;
      // The alternatives are told apart by their context-specific tag: 1 is key agreement, 2 is
      // KEK, 3 is password and 4 is other. Every other tag, including a plain untagged SEQUENCE,
      // falls to key transport.
      switch (o.getAsnType().getTag()) {
        case 1:
          CON_SPEC kar = (CON_SPEC) o;
          // The tagged value arrives without its inner SEQUENCE tag, so the CON_SPEC is forced to
          // treat it as an implicitly tagged SEQUENCE before its value is handed to the subclass
          // constructor.
          kar.forceImplicitlyTagged(ASN.SEQUENCE);
          recipientInfo = new KeyAgreeRecipientInfo((ASN1Object)kar.getValue());
          break;

        case 2:
          CON_SPEC kekri = (CON_SPEC) o;
          kekri.forceImplicitlyTagged(ASN.SEQUENCE);
          recipientInfo = new KEKRecipientInfo((ASN1Object)kekri.getValue());
          break;
        case 3:
          CON_SPEC pw = (CON_SPEC) o;
          pw.forceImplicitlyTagged(ASN.SEQUENCE);
          recipientInfo = new PasswordRecipientInfo((ASN1Object)pw.getValue());
          break;
        case 4:
          CON_SPEC or = (CON_SPEC) o;
          or.forceImplicitlyTagged(ASN.SEQUENCE);
          recipientInfo = OtherRecipientInfo.parseOtherRecipientInfo((ASN1Object)or.getValue());
          // A null result means no registered OtherRecipientInfo type matched. It becomes a
          // parsing error here instead of returning null.
          if (recipientInfo == null) {
            throw new CMSParsingException("Did not understand the given type of OtherRecipientInfo");
          }
          break;
        default:
          recipientInfo = new KeyTransRecipientInfo(o);
          break;
      }
      return recipientInfo;
    } catch (Exception ex) {
      throw new CMSParsingException("Error parsing recipient info", ex);
    }
  }

  public abstract RecipientInfo makeClone();

  /**
   * encodes a List of RecipientInfos to an ASN1Object.
   * @param recipientInfos
   * @return an ASN1Object representing the List of RecipientInfos
   * @throws CodingException
   */
  public static ASN1Object encodeSequence(List<RecipientInfo> recipientInfos)
          throws CodingException {
    // The tag numbers used here mirror those in parseRecipientInfo, so a set written here parses
    // back to the same subclasses. Key transport alone is added without a tag.
    SET recipientInfoSet = new SET(false);
    try {
      for (RecipientInfo ri : recipientInfos) {
        // A type with no case here is skipped silently. getRecipientInfoType only returns the five
        // constants, so all of them are covered now.
        switch (ri.getRecipientInfoType()) {
          case RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO:
            recipientInfoSet.addComponent(ri.toASN1Object());
            break;
          case RecipientInfo.KEK_RECIPIENT_INFO:
            recipientInfoSet.addComponent(new CON_SPEC(2, ri.toASN1Object(), true));
            break;
          case RecipientInfo.PASSWORD_RECIPIENT_INFO:
            recipientInfoSet.addComponent(new CON_SPEC(3, ri.toASN1Object(), true));
            break;
          case RecipientInfo.KEY_AGREE_RECIPIENT_INFO:
            recipientInfoSet.addComponent(new CON_SPEC(1, ri.toASN1Object(), true));
            break;
          case RecipientInfo.OTHER_RECIPIENT_INFO:
            recipientInfoSet.addComponent(new CON_SPEC(4, ri.toASN1Object(), true));
            break;
        }
      }
    } catch (CodingException codingException) {
      throw codingException;
    }
    return recipientInfoSet;
  }

}
