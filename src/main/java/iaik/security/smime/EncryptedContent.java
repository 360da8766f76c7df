package iaik.security.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * A helper class encapsulating all the information about an enveloped data object: Either the symmetric wrapping key along
 * with its associated recipient information or the data encryption key along with the data encryption algorithm (i.e. OID
 * and wrapping key length). With this class you can get access to the smime data. Performs one of the following tasks:<br>
 * 1. convert to <code>SMimeEncrypted</code> object<br>
 * 2. convert to JavaMail objects<br>
 * 3. decrypt that object <br>
 * It can be used for output by storing MimeMessage body and header fields of that object and setting the encryption key.
 */
public class EncryptedContent {

    SMimeEncrypted encrypted;
    DataHandler dataHandler;
    AlgorithmID encryptionAlgorithm;
    int encryptionKeyLength;
    Vector recipientInfos;
    ContentType contentType;
    String transferEncoding;

    MimeMessage mimeMessage = null;
    SignedContent signedContent = null;
    String headerTransferEncoding = null;
    Header headers[];

    /**
     * Initialize a new instance.
     */
    public EncryptedContent() {
        this.encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
        // Zero means no explicit key length: the algorithm's default length is used.
        this.encryptionKeyLength = 0; // by default use the key length of the algorithm.
        this.contentType = new ContentType("application",
                SMimeParameters.encryptedContentSubtype, null);
        // The name parameter gives the content the conventional S/MIME attachment file name.
        this.contentType.setParameter("name","smime.p7m");
        this.recipientInfos = new Vector();
    }

    /**
     * Initialize a new instance from a signed content object.
     */
    public EncryptedContent(SignedContent signedContent) {
        this();
        // Setting a SignedContent also marks it as encrypted and picks the transfer encoding from
        // it.
        setContent(signedContent, signedContent.getContentType());
    }

    /**
     * Set the appropriate "smime-type" parameter.
     */
    public void setSMimeType() {
        this.contentType.setParameter("smime-type", "enveloped-data");
    }

    /**
     * Initialize a new instance from a data source.
     * 
     * @param dataSource the data source to use. Mustn't be null.
     * @exception IOException when initialization fails.
     */
    public EncryptedContent(DataSource dataSource)
    throws IOException
    {
          this();

        // A DataSource-built instance is for reading: the enveloped data is parsed from the stream
        // at once, and the data handler is built lazily from it.
        this.encrypted = new SMimeEncrypted(dataSource.getInputStream());
    } // EncryptedContent

    /**
     * Return the content mime type.
     * 
     * @return String the content mime type.
     */
    public String getContentType() {
        return this.contentType.toString();
    }

    /**
     * Set the data with appropriate content type.
     * 
     * @param dataHandler the reference to the data handler to use.
     */
    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    /**
     * Set the content from given object with given mime type.
     * 
     * @param object the content to set.
     * @param type the content type to set.
     */
    public void setContent(Object object, String type) {
        try {
            setDataHandler(new DataHandler(object, type));

            // if object is a SignedContent object remember it and choose
            // the transfer encoding from it.
            if (object instanceof SignedContent) {
                try {
                    this.signedContent = (SignedContent) object;
                    // signed content is encrypted.
                    this.signedContent.encrypted = true;
                    // signed content that needs base64 encoding.
                    if (this.signedContent.useBase64) {
                        // Signed content that uses base64 gets base64 transfer encoding; anything
                        // else is declared 7bit.
                        this.transferEncoding = "base64";
                    }
                    else {
                        this.transferEncoding = "7bit";
                    };
                }
                catch (InternalErrorException internalErrorException) {
                    throw internalErrorException;
                };
            };
        }
        catch (InternalErrorException iee) {
            throw iee;
        };
    }

    /**
     * Set the content as text.
     * 
     * @param text the text to set.
     */
    public void setText(String text) {
        setDataHandler(new DataHandler(text, "text/plain"));
    }

    /**
     * Set the content as multipart.
     * 
     * @param multipart the multipart to set.
     */
    public void setContent(Multipart multipart) {
        setDataHandler(new DataHandler(multipart, multipart.getContentType()));
    }

    /**
     * Get information about all recipients of this EnvelopedData object by looking at the information stored in the
     * Recipient_Infos field of this EnvelopedData object.
     * 
     * @return array of RecipientInfo objects.
     */
    public RecipientInfo[] getRecipientInfos() {
        // This needs an instance parsed from a DataSource or already written; before that,
        // encrypted is null.
        return this.encrypted.getRecipientInfos();
    }

    /**
     * Returns the index of the given certificate in the RecipientInfos parameter of the EnvelopedData object.
     * 
     * @param certificate the certificate to be searched for.
     * @return the index if found; -1 otherwise.
     */
    public int getRecipientInfoIndex(X509Certificate certificate) {
        return this.encrypted.getRecipientInfoIndex(certificate);
    };

    /**
     * Decrypt the symmetric session key to the given private key.
     * 
     * @param key the key to use for decryption.
     * @param recipientIndex the index of the corresponding recipient info in the recipient infos of the enveloped data object.
     * @return the keysize (in bits).
     * @exception SMimeException when decryption fails.
     * @exception java.security.InvalidKeyException if there is a problem with the encrypted symmetric key content encryption key.
     */
    public int decryptSymmetricKey(PrivateKey key, int recipientIndex)
    throws SMimeException, InvalidKeyException {
        // The counter is triggered before decryption, so it counts attempts, including ones that
        // fail.
        SMIMECounter.getInstance().trigger(15);
        return this.encrypted.decryptSymmetricKey(key, recipientIndex);
    };

    /**
     * Decrypt the symmetric key from the enveloped data object via the given <em>User</em> object.
     * 
     * @param user the user to use for key decryption.
     * @exception UserNotLoggedInException if the found user is not logged in.
     * @exception NotARecipientException if the given user's certificate is not found in the recipient info's.
     * @exception SMimeException when decryption fails.
     */
    public void decryptSymmetricKey(User user)
    throws UserNotLoggedInException, NotARecipientException, SMimeException {
        try {
            // Only instances that hold parsed enveloped data can decrypt a key.
            if (this.encrypted == null)
                throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
            this.encrypted.decryptSymmetricKey(user);
            // Here the counter is triggered only after the key was decrypted without an exception.
            SMIMECounter.getInstance().trigger(15);
        }
        catch (UserNotLoggedInException exc) {
            throw exc;
        };

    }

    /**
     * Try to decrypt the symmetric session key with the keys of the given key and certificate source.
     * 
     * @param keysAndCerts the source of keys and certificates
     * @exception NotARecipientException if the given user's certificate is not found in recipient info's
     * @exception SMimeException when decryption fails.
     */
    public void decryptSymmetricKey(KeyAndCertificateSource keysAndCerts)
    throws NotARecipientException, SMimeException {
        try {
            if (this.encrypted == null)
                throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
            this.encrypted.decryptSymmetricKey(keysAndCerts);
            SMIMECounter.getInstance().trigger(15);
        }
        catch (NotARecipientException e) {
            throw e;
        };

    }

    /**
     * Set the headers.
     * 
     * @param message the message to put headers.
     */
    public void setHeaders(Message message) {
        try {
            message.setDisposition("attachment");
            message.setFileName("smime.p7m");
            // S/MIME enveloped content is always sent base64 encoded, whatever the inner transfer
            // encoding.
            message.addHeader("Content-Transfer-Encoding", "base64");
        }
        catch (MessagingException e) {
            throw new InternalErrorException(e);
        };
    }

    /**
     * Return the content of this object.
     * 
     * @return Object the content of this object.
     */
    public Object getContent()
    throws IOException, MessagingException {
        try {
            if (this.dataHandler == null) {
                // The data handler is built lazily from the decrypted stream; it stays null when
                // there is no content stream, and then null is returned.
                getDataHandler();
            }
            if (this.dataHandler == null) {
                return null;
            };
            return this.dataHandler.getContent();
        }
        catch (IOException e) {
            throw e;
        }
    }

    /**
     * Return the appropriate data handler which is encapsulating the real data.
     * 
     * @return DataHandler the reference to the appropriate data handler.
     */
    public DataHandler getDataHandler()
    throws MessagingException {
        if (this.dataHandler == null) {
            try {
                InputStream content = this.encrypted.getInputStream();
                if (content != null)
                {
                    // Parsing the decrypted bytes as a MIME message with no session gives both the
                    // handler and the message that getContentInputStream streams out.
                    this.mimeMessage = new MimeMessage((Session) null, content);
                    this.dataHandler = mimeMessage.getDataHandler();
                } // if
            }
            catch (MessagingException exc) {
                throw exc;
            };
        }
        return this.dataHandler;
    }

    /**
     * Return an InputStream with the content of this object.
     * 
     * @return InputStream the input stream containing the content of this object.
     */
    public InputStream getInputStream()
    throws IOException, MessagingException {
        try {
            if (this.dataHandler == null)
                getDataHandler();
            if (this.dataHandler == null)
                return null;
            return this.dataHandler.getInputStream();
        }
        catch (IOException e) {
            throw e;
        }

    }

    /**
     * Return the <em>InputStream</em> containing the converted message which was previously taken from encrypted data and
     * set with setContent(...) or setText(...).
     * 
     * @return InputStream the <em>InputStream</em> containing the converted message set by setContent() or setText().
     */
    public InputStream getContentInputStream()
    throws IOException {
        try {
            try {
                if (this.dataHandler == null)
                    this.dataHandler = getDataHandler();
            }
            catch (Exception exc) {
                throw exc;
            }
            ;
            try {
                // A handler set directly through setContent or setText leaves mimeMessage null
                // until writeTo runs, so this fails for such instances.
                if (this.mimeMessage == null)
                    throw new IOException("No message to read!");
            }
            catch (Exception exc) {
                throw exc;
            }
            ;

            // A separate writer thread fills the pipe, so the caller can read while the message is
            // written without buffering it all. Reading on the writing thread would deadlock once
            // the pipe buffer is full.
            PipedOutputStream buffer = new PipedOutputStream();
            PipedInputStream decryptedData = new PipedInputStream(buffer);

            // write message into pipe
            new MessageWriterThread(this.mimeMessage, buffer).start();

            return decryptedData;
        }
        catch (Exception exc) {
            // Every failure reaches the caller as an IOException; only the message text is kept.
            throw new IOException(exc.getMessage());
        }
    }

    /**
     * Adds a recipient for whom the content is encrypted.
     * 
     * @param recipient recipient's certificate.
     * @param keyEncryptionAlgorithm the algorithm encrypting the session key.
     */
    public void addRecipient(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm) {
        try {
            // A recipient whose key encryption algorithm is unavailable is reported to the caller.
            this.recipientInfos.addElement(new RecipientInfo(recipient, keyEncryptionAlgorithm));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new InternalErrorException(ex);
        };

    }

    /**
     * Set encryption algorithm and key length. If the key length is not specified the default key length of the algorithm is
     * used.
     * 
     * @param encryptionAlgorithm the encryption algorithm.
     * @param keysize the key length in bits.
     */
    public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm, int keysize) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionKeyLength = keysize;
    }

    /**
     * Get encryption algorithm
     */
    public AlgorithmID getEncryptionAlgorithm() {
        return this.encrypted.getEncryptionAlgorithm();
    };

    /**
     * @param transferEncoding the transfer encoding.
     */
    public void setContentContentTransferEncoding(String transferEncoding) {
        this.headerTransferEncoding = transferEncoding;
    }

    /**
     * @param headers the headers.
     */
    public void setContentContentHeaders(Header headers[]) {
        this.headers = headers;
    }

    /**
     * Write contents of this object to the given stream as array of bytes.
     * 
     * @param out the stream to write contents to.
     * @exception IOException if writing fails
     * @exception MessagingException if message could not be found.
     */
    public void writeTo(OutputStream out)
    throws IOException, MessagingException {
        try {
            InputStream decryptedData = null;
            try {
                if (this.dataHandler == null)
                    throw new MessagingException("Cannot send message! No data handler available!");

            }
            catch (Exception exc) {
                throw exc;
            }
            ;
            // get message
            Object content;
            String requiredType = this.dataHandler.getContentType();
            boolean mimeType = false;

            // Content of a message type is sent as the embedded MimeMessage itself after saving
            // changes, not wrapped again.
            if (requiredType.startsWith("message")) {
                content = this.dataHandler.getContent();
                if (content instanceof MimeMessage) {
                    this.mimeMessage = (MimeMessage) content;
                    this.mimeMessage.saveChanges();
                    mimeType = true;
                };
            };
            try {
                if (!mimeType) {
                    // not a mime type here => make a simple message from it
                    // e.g. text/plain type
                    this.mimeMessage = new MimeMessage((Session) null);
                    this.mimeMessage.setDataHandler(this.dataHandler);
                    // what type this is
                    if (requiredType.startsWith("message")) {
                        // no additional headers.
                    }
                    else if (requiredType.startsWith("multipart")) {
                        // no additional headers.
                    }
                    else {
                        // The extra transfer encoding and headers apply only to single-part,
                        // non-message content.
                        if (this.headerTransferEncoding != null) {
                            this.mimeMessage.setHeader("Content-Transfer-Encoding", this.headerTransferEncoding);
                        }
                        ;
                        if (this.headers != null) {
                            int i = 0;
                            try {
                                for (i = 0; i < this.headers.length; i++) {
                                    this.mimeMessage.setHeader(headers[i].getName(), headers[i].getValue());
                                }
                                ;
                            }
                            catch (Exception exc) {
                                throw exc;
                            }
                            ;
                        };
                    };

                    if (this.signedContent != null) {
                        // some more settings for signed content
                        if (this.signedContent.useBase64) {
                            this.signedContent.setHeaders(this.mimeMessage);
                        }
                    };
                    this.mimeMessage.saveChanges();
                    // These headers are removed because the message is only the inner encrypted
                    // body, not a top-level mail.
                    this.mimeMessage.removeHeader("Message-ID");
                    this.mimeMessage.removeHeader("Mime-Version");
                };
            }
            catch (Exception exc) {
                throw exc;
            }
            ;

            // write mime message to buffer
            PipedOutputStream buffer = new PipedOutputStream();
            decryptedData = new PipedInputStream(buffer);

            // The writer thread produces the plain MIME bytes while SMimeEncrypted reads them from
            // the pipe and encrypts them.
            new MessageWriterThread(this.mimeMessage, buffer).start();
            try {
                try {
                    // A new enveloped object is built on every writeTo, with a fresh content key,
                    // from the current algorithm, key length and recipients.
                    this.encrypted = new SMimeEncrypted(decryptedData, this.encryptionAlgorithm, this.encryptionKeyLength);
                    
                    // An empty recipient list is passed on as is; nothing here rejects it.
                    RecipientInfo recipients[]= new RecipientInfo[this.recipientInfos.size()];
                    this.recipientInfos.copyInto(recipients);
                    this.encrypted.setRecipientInfos(recipients);
                    this.encrypted.writeTo(out);
                    SMIMECounter.getInstance().trigger(14);
                }
                catch (Exception e) {
                    throw new MessagingException(e.toString());
                };
            }
            finally {
                if (decryptedData != null) {
                    // Closing the reading end also lets the writer thread stop if encryption
                    // failed part way.
                    decryptedData.close();
                }
            };
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (MessagingException me) {
            throw me;
        }
        catch (Exception e) {
            throw e;
        }
        ;
    }

}
