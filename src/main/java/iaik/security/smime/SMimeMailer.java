package iaik.security.smime;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * This SMimeMailer class interfaces with the SMimeEncrypted class to generate and send S/MIME
 * encrypted messages via SMTP.
 */

public class SMimeMailer extends SmtpMailer {
    
	/**
     * Set mail type to be SMIME_SIGNED (although not implemented yet)
     */
    public final static int SIGNED = 2;
    
    /**
     * Set mail type to be SMIME_SIGNED_AND_ENCRYPTED (although not implemented yet)
     */
    public final static int SIGNED_AND_ENCRYPTED = 3;

    
	/**
	 * Set mail type to be SMIME_ENCRYPTED
	 */
	public final static int ENCRYPTED=1;

    //
    // instance fields
    //
    Vector additionalFields;

    Vector recipientInfos;

    AlgorithmID encryptionAlgorithm;

    int encryptionKeyLength;
    
    int mailType;

    SecureRandom secureRandom;

    /**
     * Set up the mail session. At this time only SMIME_ENCRYPTED is implemented.
     * 
     * @param server The name of the SMTP server.
     * @param type One of the the following S/MIME mail types: SMIME_SIGNED, SMIME_ENCRYPTED, SMIME_SIGNED_AND_ENCRYPTED.
     */
    public SMimeMailer(String server, int type) {
        super(server);
        
        // create array for additional field to be inserted later...
        this.additionalFields = new Vector();
        
        // Any int is stored as the type; only ENCRYPTED can be sent, and other values fail in
        // sendMail.
        this.mailType = 0;
        this.mailType = type;

        // create lists for storing recipient and sender
        this.recipientInfos = new Vector();
    }

    /**
     * Set the sender address and name (is required) and the sender certificate.
     * 
     * @param address The senders address.
     * @param name The senders name (optional).
     * @param from The senders certificate.
     * @param encryptionAlgorithm The algorithm encrypting the session key.
     */
    public void setFrom(String address, String name, X509Certificate from, AlgorithmID encryptionAlgorithm) {
        setFrom(name, address);

        try {
            // The sender is added as a recipient too, so it can decrypt its own message. An
            // unavailable algorithm is reported as an IllegalArgumentException.
            this.recipientInfos.addElement(new RecipientInfo(from, encryptionAlgorithm));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: " + ex.getMessage());
        }
    }

    /**
     * Add an additional recipient of the mail.
     * 
     * @param address SMTP address of the recipient.
     * @param name The recipients name (optional).
     * @param to The recipients certificate.
     * @param keyEncryptionAlgorithm The algorithm encrypting the session key.
     */
    public void addTo(String address, String name, X509Certificate to, AlgorithmID keyEncryptionAlgorithm) {
        addTo(name, address);
        try {
            this.recipientInfos.addElement(new RecipientInfo(to, keyEncryptionAlgorithm));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: " + ex.getMessage());
        }
    }

    /**
     * Add a carbon copy recipient.
     * 
     * @param address SMTP address of the recipient.
     * @param name The recipients name (optional).
     * @param cc The recipients certificate.
     * @param keyEncryptionAlgorithm The algorithm encrypting the session key.
     */
    public void addCc(String address, String name, X509Certificate cc, AlgorithmID keyEncryptionAlgorithm) {
        addCc(name, address);

        try {
            this.recipientInfos.addElement(new RecipientInfo(cc, keyEncryptionAlgorithm));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: " + ex.getMessage());
        }
    }

    /**
     * Add a blind carbon copy recipient.
     * 
     * @param address SMTP address of the recipient.
     * @param name The recipients name (optional).
     * @param bcc The recipients certificate.
     * @param keyEncryptionAlgorithm The algorithm encrypting the session key.
     */
    public void addBcc(String address, String name, X509Certificate bcc, AlgorithmID keyEncryptionAlgorithm) {
        addBcc(name, address);

        try {
            this.recipientInfos.addElement(new RecipientInfo(bcc, keyEncryptionAlgorithm));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: " + ex.getMessage());
        }
    }

    /**
     * An additional field such as "PRECEDENCE: URGENT" to be put into the mail's header.
     */
    public void addAdditionalField(String rawField) {
        this.additionalFields.addElement(rawField);
    }

    /**
     * Add a date field to the mails header. The date used is the current date.
     */
    public void addDate() {
        Date currentDate = new Date();
        addDate(currentDate);
    }

    /**
     * Add a given date field to the mails header.
     * 
     * @param currentDate the given date field.
     */
    public void addDate(Date currentDate) {
        StringBuffer sb = new StringBuffer();
        sb.append("Date: ");
        SimpleDateFormat form = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        sb.append(form.format(currentDate));
        // time zone offset as +hhmm or -hhmm
        int offsetMinutes = form.getTimeZone().getOffset(currentDate.getTime()) / 60000;
        sb.append(offsetMinutes < 0 ? " -" : " +");
        int absoluteMinutes = Math.abs(offsetMinutes);
        String zone = String.valueOf(absoluteMinutes / 60 * 100 + absoluteMinutes % 60);
        int ii = zone.length();
        // This pads the hhmm value to four digits, e.g. 0 becomes "0000" and 100 becomes "0100".
        while ( ii++ < 4) {
            sb.append("0");
        };
        sb.append(zone);
        addAdditionalField(sb.toString());
    }

    /**
     * Specify encryption used for the body of the message, if an encrypted message format is selected.
     * 
     * @param encryptionAlgorithm the encryption algorithm for the message to use.
     * @param encryptionKeyLength the key length in bits.
     */
    public void setEncryption(AlgorithmID encryptionAlgorithm, int encryptionKeyLength) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionKeyLength = encryptionKeyLength;
    }

    /**
     * Set the SecureRandom object used to create the message ID. This method can
     * be called in order to use a SecureRandom object chosen by the application. By default, the Entrust JCE random number
     * generator is used.
     * 
     * @param random the SecureRandom object.
     * @see com.solrator.toolkit.security.provider.Entrust
     */
    public void setSecureRandom(SecureRandom random) {
        this.secureRandom = random;
    }

    /**
     * Send this mail to the recipient.
     *
     * @return <code> true </code> if the mail could be successfully sent.
     *         <code> false </code> if the mail could not be sent.
     * @exception SmtpException if something goes wrong.
     */
    public boolean sendMail()
        throws SmtpException
    {
        try {
            SMimeEncrypted smimeEncryptedBuffer;
            if (this.mailType == SMimeMailer.ENCRYPTED) {
                // write header and text first to byte array
                ByteArrayOutputStream smime = new ByteArrayOutputStream();
                PrintWriter smimeWriter = new PrintWriter(smime, true);
                // Headers, then additional fields, then the body are written into the plain text
                // that is encrypted, so they travel only inside the encrypted part.
                writeHeaders(smimeWriter);
                try {
	                int i = 0;
	                
	                // append additional fields...
	                for (i = 0; i < this.additionalFields.size(); i++) {
	                    smimeWriter.println(this.additionalFields.elementAt(i));
	                }
	
	                writeBody(smimeWriter);
	
	                // at this point create the smime encrypted mail (headers and body)
	                smimeEncryptedBuffer = new SMimeEncrypted(smime.toByteArray(), this.encryptionAlgorithm, this.encryptionKeyLength);
	
	                RecipientInfo[] rinfos = new RecipientInfo[this.recipientInfos.size()];
	                this.recipientInfos.copyInto(rinfos);
	                smimeEncryptedBuffer.setRecipientInfos(rinfos);
	
	                if (this.secureRandom == null) {
	                    // The default random source is fetched lazily and only when none was set.
	                    this.secureRandom = Entrust.getDefaultSecureRandomInstance();
	                }
                }
                catch (NoSuchAlgorithmException e) {
                	throw e;
                }
                // set the encrypted result as the mail body
                setText(Util.toASCIIString(Util.Base64Encode(smimeEncryptedBuffer.toByteArray())));
                // create message id
                byte[] messageIdBytes = new byte[10];
                // The message ID is 10 random bytes rendered as a string; a new one is made on
                // each send.
                this.secureRandom.nextBytes(messageIdBytes);
                String messageId = Util.toString(messageIdBytes);
                // These outer fields go through the superclass list, not this class's
                // additionalFields, so they stay outside the encryption.
                super.addAdditionalField("Message-ID: <" + messageId + ">");

                super.addAdditionalField("MIME-Version: 1.0");
                // Mime content type must be: application/x-pkcs7-mime; name="smime.p7m"
                super.addAdditionalField("Content-Type: application/x-pkcs7-mime;");
                // The leading tab folds this parameter onto the preceding header line.
                super.addAdditionalField("	name=\"smime.p7m\"");

                // all smime --- mails must be base 64 encoded
                super.addAdditionalField("Content-Transfer-Encoding: base64");

                // deliver the encrypted content as attachment
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("	filename=\"smime.p7m\"");

                // use inherited sendMail method for sending the mail...
                return super.sendMail();

            };
            // Only other mail types reach this point, since the ENCRYPTED branch always returns or
            // throws.
            if (this.mailType != SMimeMailer.ENCRYPTED) {
                throw new SmtpException("At this time only SMIME_ENCRYPTED is implemented.");
            };

        }        

        catch (NoSuchAlgorithmException e) {
            throw new SmtpException("Encryption Error: " + e.getMessage());
        }

        catch (iaik.security.smime.SMimeException e2) {
            throw new SmtpException("Encryption Error: " + e2.getMessage());
        }

        // Unreachable in practice: every path above either returns or throws.
        return false;
    }

    /**
     * show parameter settings.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("S/MIME EMail type: ");
        switch (this.mailType) {
        case SMimeMailer.ENCRYPTED:
            buffer.append("ENCRYPTED\n");
            break;
        case SMimeMailer.SIGNED:
            buffer.append("SIGNED\n");
            break;
        case SMimeMailer.SIGNED_AND_ENCRYPTED:
            buffer.append("SIGNED_AND_ENCRYPTED\n");
            break;
        default:
            buffer.append("undefined\n");
            break;
        }
        ;
        buffer.append("Content encryption algorithm: ");
        // This throws NullPointerException if setEncryption was never called.
        buffer.append(this.encryptionAlgorithm.getName() + "\n");
        buffer.append("Key length [bits]: " + this.encryptionKeyLength + "\n\n");

        // add parameters from super class
        buffer.append(super.toString());

        return buffer.toString();
    }

}
