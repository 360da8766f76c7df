package iaik.smime;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
* This class is used to send S/MIME emails.
*/

public class SMimeMailer extends SmtpMailer {

/** Signed Mail.*/
public static final int SIGNED = 0x02;
/** Encrypted Mail.*/
public static final int ENCRYPTED = 0x01;
/** Signed and encrypted mail.*/
public static final int SIGNED_AND_ENCRYPTED = 0x03;

/**
 * The constants are bit flags: SIGNED_AND_ENCRYPTED is 0x03, which is SIGNED | ENCRYPTED. The
 * default 0 matches none of them.
 */
int mailType = 0;

/** A <TT>SecureRandom</TT> object used for all random events in this transaction.*/
SecureRandom secureRandom;

/** The certificate of the sender.*/
X509Certificate [] certificates;

/** The sender signer info.*/
SignerInfo signerInfo;

/** Vector for the recipient infos of the email.*/
Vector recipientInfos;

/** Vector for the additional mail header fields.*/
Vector additionalFields = new Vector();
/** Encryption algorithm.*/
AlgorithmID encryptionAlgorithm;
/**
 * This value is passed unchanged to the SMimeEncrypted constructor in sendMail.
 */
int keyLength;
/**
 * Constructs a SMimeMailer with the given properties.
 *
 * @param smtpServer SMTP server name.
 * @param mailType message type [SIGNED, ENCRYPTED, SIGNED_AND_ENCRYPTED].
 */
public SMimeMailer(String smtpServer, int mailType) {

  super(smtpServer);
  this.mailType = mailType;
  recipientInfos = new Vector();

}
/**
 * Sets the sender of the mail.
 *
 * @param name the name of the sender.
 * @param address the address of the sender.
 * @param senderX509Certificate the certificate of the sender used for encrypting the CEK.
 * @param keyEncAlgorithm the key encryption algorithm.
 */
public void setFrom(String name, String address, X509Certificate senderX509Certificate, AlgorithmID keyEncAlgorithm) {

  setFrom(name, address);
  // The sender is also added as a key transport recipient, so the content-encryption key is
  // encrypted for the sender as well.
  recipientInfos.addElement(new KeyTransRecipientInfo(senderX509Certificate, keyEncAlgorithm));

}

/**
 * Adds a recipient.
 *
 * @param name the name of the recipient.
 * @param address the address of the recipient.
 * @param rcpX509Certificate the certificate of the recipient used for encrypting the CEK.
 * @param keyEncAlgorithm the key encryption algorithm.
 */
public void addTo(String name, String address, X509Certificate rcpX509Certificate, AlgorithmID keyEncAlgorithm) {

  addTo(name, address);
  // Recipient infos accumulate in call order across setFrom, addTo, addCc and addBcc. Duplicates
  // are not checked.
  recipientInfos.addElement(new KeyTransRecipientInfo(rcpX509Certificate, keyEncAlgorithm));

}

/**
 * This method adds a carbon-copy recipient with the given properties.
 *
 * @param name the name of the new recipient.
 * @param address the address of the new recipient.
 * @param rcpX509Certificate the certificate of the recipient used for encrypting the CEK.
 * @param keyEncAlgorithm the key encryption algorithm.
 */
public void addCc(String name, String address, X509Certificate rcpX509Certificate, AlgorithmID keyEncAlgorithm) {

  addCc(name, address);
  recipientInfos.addElement(new KeyTransRecipientInfo(rcpX509Certificate, keyEncAlgorithm));

}

/**
 * This method adds a blind carbon-copy recipient with the given properties.
 *
 * @param name the name of the new recipient.
 * @param address the address of the new recipient.
 * @param rcpX509Certificate the certificate of the recipient used for encrypting the CEK.
 * @param keyEncAlgorithm the key encryption algorithm.
 */
public void addBcc(String name, String address, X509Certificate rcpX509Certificate, AlgorithmID keyEncAlgorithm) {

  addBcc(name, address);
  recipientInfos.addElement(new KeyTransRecipientInfo(rcpX509Certificate, keyEncAlgorithm));

}

/**
* This method adds a mail header field which is written into the encrypted message.<br>
* Note that 'From','To','Cc','Bcc' and 'Subject' should be set using the
* dedicated methods
*
* @param field the field to be added.
*/
@Override
public void addAdditionalField(String field) {

  // These fields are written inside the encrypted content. sendMail calls super.addAdditionalField
  // to place headers outside it.
  additionalFields.addElement(field);

}

/**
 *  Adds the 'Date' field with the current time and date.
 */
 public void addDate() {

  addDate(new java.util.Date());

}


/**
 * This method adds the 'Date' header field with the given date.
 *
 * @param date the date to add.
 */
public void addDate(java.util.Date date) {

  StringBuffer mailField = new StringBuffer();
  mailField.append("Date: ");
  SimpleDateFormat formatter  = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
  mailField.append(formatter.format(date));
  // The offset of the default time zone at the given date as +hhmm or -hhmm, so daylight saving is
  // reflected. Example: +1h is 60 minutes, 100.
  int offsetMinutes = formatter.getTimeZone().getOffset(date.getTime()) / 60000;
  mailField.append(offsetMinutes < 0 ? " -" : " +");
  int absoluteMinutes = Math.abs(offsetMinutes);
  String timeString = String.valueOf(absoluteMinutes / 60 * 100 + absoluteMinutes % 60);
  int timeLength = timeString.length();

  // The value is left-padded to four digits: 100 becomes "0100", and an offset of 0 becomes
  // "0000".
  while (timeLength++ < 4)
    mailField.append("0");

  mailField.append(timeString);

  addAdditionalField(mailField.toString());

}

/**
 * Sets the content encryption algorithm to be used and the desired
 * key length.
 *
 * @param algorithm the desired content encryption algorithm.
 * @param keyLength the desired key length.
 */
public void setEncryption(AlgorithmID algorithm, int keyLength) {

  encryptionAlgorithm = algorithm;
  this.keyLength = keyLength;

}

/**
 * Sets the <TT>SecureRandom</TT> object used for all random actions.
 *
 * @param secureRandom the <TT>SecureRandom</TT> object to be used for
 * all random events in this transaction.
 */
public void setSecureRandom(java.security.SecureRandom secureRandom) {

  this.secureRandom = secureRandom;

}

/**
 * Sends the S/MIME message to all specified recipients.
 * <br>Note: Make sure all mail properties are set correctly before
 * calling this method!
 *
 * @return true, if the message was sent successfully, false
 * otherwise.
 * @exception SmtpException if an error occurs when sending the mail
 * message.
 */
@Override
public boolean sendMail()
  throws iaik.utils.SmtpException {

    try {

      // SIGNED and SIGNED_AND_ENCRYPTED are refused. The generic catch below rewraps this
      // exception with an "Encryption Error:" prefix.
      if (mailType != SMimeMailer.ENCRYPTED) {

        throw new iaik.utils.SmtpException("At this time only SMIME_ENCRYPTED is implemented.");

      }

      // Create an output stream to 'collect' the complete message

      java.io.ByteArrayOutputStream tmpOut = new java.io.ByteArrayOutputStream();
      // Autoflush is on, so each println has reached tmpOut before its bytes are read.
      java.io.PrintWriter tmpWriter = new PrintWriter(tmpOut, true);

      // Write normal mime headers (incl. from, to, etc.) to stream

      writeHeaders(tmpWriter);

      // Now write additional header fields (date, sender, etc.)

      for (int i = 0; i < additionalFields.size(); i++) {

        tmpWriter.println(additionalFields.elementAt(i));

      } // for

      // Write body to stream

      writeBody(tmpWriter);

      // Encrypt the collected message

      SMimeEncrypted enc = new SMimeEncrypted(
                            new java.io.ByteArrayInputStream(
                            tmpOut.toByteArray()), encryptionAlgorithm, keyLength);

      // Set the recip. infos...

      RecipientInfo [] recInfos = new RecipientInfo[recipientInfos.size()];
      // With no recipients set, the array is empty.
      recipientInfos.copyInto(recInfos);

      enc.setRecipientInfos(recInfos);


      // If no explicit SecureRandom object set, use default

      if (secureRandom == null) {
        // The chosen SecureRandom is kept in the field and reused on later calls.
        secureRandom = Entrust.getDefaultSecureRandomInstance();
      }

      // Create and edit the encrypted data to text/base64

      java.io.ByteArrayOutputStream signedOut = new java.io.ByteArrayOutputStream();
      // This writes with the 2048 default block size, wrapped in a ContentInfo.
      enc.writeTo(signedOut);

      byte cms [] = signedOut.toByteArray();

      byte [] cmsTxt =  Util.Base64Encode(cms);

      // Base64 output is ASCII, so converting it with the platform charset keeps the characters
      // intact.
      setText(new String(cmsTxt));

      // The first header lines are added as 'additional fields'

      // Set Message-ID

      byte [] idBytes = new byte[10];
      secureRandom.nextBytes(idBytes);

      String idBase64 = Util.toString(idBytes);
      // Calling super bypasses the override, so these headers go into the outer message, not into
      // the encrypted body.
      super.addAdditionalField("Message-ID: <" + idBase64  + ">");

      super.addAdditionalField("MIME-Version: 1.0");
      super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
      // The leading tab folds this line into the preceding Content-Type header.
      super.addAdditionalField("\tname=\"smime.p7m\"");

      super.addAdditionalField("Content-Transfer-Encoding: base64");

      super.addAdditionalField("Content-Disposition: attachment;");
      super.addAdditionalField("\tfilename=\"smime.p7m\"");


      return super.sendMail();

    } // try

    catch (java.security.NoSuchAlgorithmException ex) {

      // Both catches give the same message, and neither chains the cause.
      throw new SmtpException("Encryption Error: "+ ex.getMessage());

    }

    catch (Exception ex) {

      throw new SmtpException("Encryption Error: "+ ex.getMessage());

    } // catch

}

/**
 * Returns a short description of this mailer.
 * @return a short description of this mailer.
 *
 */
@Override
public String toString() {

  StringBuffer info = new StringBuffer();

  info.append("S/MIME EMail type: ");

  switch (mailType) {

    case SIGNED:
      info.append("SIGNED\n");
      break;

    case ENCRYPTED:
      info.append("ENCRYPTED\n");
      break;

    case SIGNED_AND_ENCRYPTED:
      info.append("SIGNED_AND_ENCRYPTED\n");
      break;

    default:
      info.append("undefined\n");
      break;

  } // switch


  info.append("Content encryption algorithm: ");
  // setEncryption must be called first; otherwise encryptionAlgorithm is null and this throws
  // NullPointerException.
  info.append(encryptionAlgorithm.getName()+"\n");
  info.append("Key length [bits]: "+keyLength+"\n\n");

  info.append(super.toString());

  return info.toString();

} // toString

} // SMimeMailer
