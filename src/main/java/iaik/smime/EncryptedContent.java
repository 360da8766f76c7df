/*
 * Wraps content as S/MIME enveloped data in both directions. Incoming data comes through the
 * DataSource constructor, which parses an SMimeEncrypted; after a decryptSymmetricKey overload is
 * called, getDataHandler, getContent or getInputStream read the content back as a MimeMessage.
 * Outgoing content is set through a constructor, setContent or setText, and recipients are added
 * with addRecipient. writeTo then wraps the content in a MimeMessage, streams it through a pipe
 * into a new SMimeEncrypted and writes the result. Successful decryption and encryption each
 * trigger the shared SMIMECounter.
 */
package iaik.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

public class EncryptedContent implements SMimeContentType {
    
    private static boolean debug = false; // for debug output

    static {
        debug = DebugCMS.getDebugMode() && debug;
    }
    
    /**
     * Parsed or freshly built enveloped data; set by the DataSource constructor and replaced by
     * every writeTo call.
     */
    SMimeEncrypted encrypted;

    /**
     * Plain content to be encrypted, or content read back from the enveloped data through
     * getDataHandler.
     */
    DataHandler dataHandler;

    /**
     * Content-encryption algorithm and mode passed to SMimeEncrypted in writeTo; DES-EDE3-CBC with
     * mode 0 unless setEncryptionAlgorithm changes them.
     */
    AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;

    int encryptionMode = 0;

    /**
     * RecipientInfo objects added for outgoing messages; writeTo hands clones of them to
     * SMimeEncrypted.
     */
    Vector recipientInfos;

    ContentType contentType = new ContentType("application",
	    SMimeParameters.pkcs7MimeType, null);

    /**
     * MIME message last parsed by getDataHandler or built by writeTo; getContentInputStream needs
     * it.
     */
    MimeMessage message;

    SMimeContentType content;

    String contentTransferEncoding;

    Header[] headers;
    
    /**
     * Only S/MIME content types set their own headers on the part; any other content leaves it
     * unchanged.
     */
    private static void applyHeaders(Part p, Object content) {
        if (content instanceof SMimeContentType) {
            SMimeContentType sc = (SMimeContentType) content;
            sc.setHeaders(p);
        }
    }

    public EncryptedContent() {
        contentType.setParameter("name", "smime.p7m");
        recipientInfos = new Vector();
    }
    
    /**
     * Block size handed to SMimeEncrypted.writeTo; 2048 unless setBlockSize changes it.
     */
    private int blockSize = 2048;

    private Session session;

    public EncryptedContent(SignedContent c) {
	this();
	setContent(c, c.getContentType());
    }

    public EncryptedContent(SMimeContentType p) throws MessagingException {
	this();
	setContent(p, p.getContentType());
    }

    public EncryptedContent(DataSource ds) throws IOException {
	this();
	// Parses the enveloped data right away and takes its content-encryption algorithm, so
	// getEncryptionAlgorithm reports the one the message uses.
	encrypted = new SMimeEncrypted(ds.getInputStream());
	encryptionAlgorithm = encrypted.getEncryptionAlgorithm();

    }

    public void setSMimeType() {
	contentType.setParameter("smime-type", "enveloped-data");
    }

    public String getSMimeType() {
	return "enveloped-data";
    }

    public String getContentType() {
	return contentType.toString();
    }

    public void setDataHandler(DataHandler dh) {
	LOG.trace("EncryptedContent: setDataHandler() - Setting the DataHandler object!");
	this.dataHandler = dh;
    }

    public void setContent(Object content, String mime_type) {
	setDataHandler(new DataHandler(content, mime_type));
	if (content instanceof SMimeContentType) {
	    LOG.trace("EncryptedContent: setContent() - Content is an SMimeContent Type!");
	    this.content = (SMimeContentType) content;
	}
	if (content instanceof SignedContent) {
	    LOG.trace("EncryptedContent: setContent() - Content is a SignedContent Type!");
	    // The cast reads this.content rather than content, so it relies on the branch above having
	    // stored this same object.
	    SignedContent sc = (SignedContent) this.content;
	    sc.pkcs7Mime = true;
	}
    }

    public void setText(String s) {
	setDataHandler(new DataHandler(s, "text/plain"));
    }

    public void setContent(Multipart mp) {
	setDataHandler(new DataHandler(mp, mp.getContentType()));
    }

    public RecipientInfo[] getRecipientInfos() {
	// Parsed recipients take precedence; after writeTo these are the clones given to
	// SMimeEncrypted, not the list filled by addRecipient.
	if (encrypted != null)
	    return encrypted.getRecipientInfos();
	return (RecipientInfo[]) Util.toArray(recipientInfos);
    }

    /**
     * Return the index of the <code>RecipientInfo</code>-object belonging to
     * the given <code>X509Certificate</code> representing the recipient's
     * certificate.
     * 
     * @param cert
     *            The <code>X509Certificate<code>-object for which the 
     * <code>RecipientInfo</code> is searched.
     * @return The index of the <code>RecipientInfo</code>-object within the 
     * RecipientInfo array of the included EnvelopedData, or -1 if there is none.
     *
     */

    public int getRecipientInfoIndex(X509Certificate cert) {
	// Only parsed or written enveloped data is searched; recipients added with addRecipient alone
	// give -1.
	if (encrypted != null)
	    return encrypted.getRecipientInfoIndex(cert);
	return -1;
    }

    /**
     * Every decryptSymmetricKey overload needs enveloped data from the DataSource constructor or
     * writeTo. Each triggers the decryption counter only when SMimeEncrypted returns without an
     * exception.
     */
    public void decryptSymmetricKey(Key key, int index) throws SMimeException,
	    InvalidKeyException {
	if (encrypted == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encrypted.decryptSymmetricKey(key, index);
	 // Trigger when ready to decrypt
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
    }

    public void decryptSymmetricKey(SecureStringBuffer pKeyPassword, int index)
	    throws SMimeException, InvalidKeyException {
	if (encrypted == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encrypted.decryptSymmetricKey(pKeyPassword, index);
	// Trigger when ready to decrypt
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
    }

    public void decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier)
	    throws SMimeException, InvalidKeyException {
	if (encrypted == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encrypted.decryptSymmetricKey(key, keyIdentifier);
	// Trigger when ready to decrypt
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
    }

    public void decryptSymmetricKey(Key key, X509Certificate certificate)
	    throws SMimeException, InvalidKeyException {
	if (encrypted == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encrypted.decryptSymmetricKey(key, certificate);
	// Trigger when ready to decrypt
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
    }

    public int decryptSymmetricKey(User aRecipient)
	    throws UserNotLoggedInException, NotARecipientException,
	    SMimeException {
	if (encrypted == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	int flag = encrypted.decryptSymmetricKey(aRecipient);
	// Trigger when ready to decrypt
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
        return flag;  
    }

    public void decryptSymmetricKey(KeyAndCertificateSource source)
	    throws NotARecipientException, SMimeException {
	if (encrypted == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encrypted.decryptSymmetricKey(source);
	// Trigger when ready to decrypt
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);

    }

    public void setHeaders(Part p) {
	try {
	    p.setDisposition(Part.ATTACHMENT);
	    p.setFileName("smime.p7m");
	    p.setHeader("Content-Transfer-Encoding", "base64");
	} catch (MessagingException e) {
	    // JavaMail's checked exception is rethrown unchecked, since this method declares none.
	    throw new InternalErrorException(e);
	}
    }

    /**
     * You can use this method to set the OutputStream block size
     * 
     * @param value
     *            the block size; values below 1 set it to 0
     */
    public void setBlockSize(int value) {
	if (value > 0)
	    this.blockSize = value;
	else
	    this.blockSize = 0;
    }

    public Object getContent() throws IOException, MessagingException {
	// Falls back to getDataHandler; null means no handler was set and none could be parsed.
	if (dataHandler == null)
	    getDataHandler();
	if (dataHandler == null)
	    return null;
	return dataHandler.getContent();
    }

    public DataHandler getDataHandler() throws MessagingException {
	// A handler set directly wins over enveloped data, so it is returned without touching
	// encrypted.
	if (dataHandler != null || encrypted == null)
	    return dataHandler;
	InputStream ins = encrypted.getInputStream();
	LOG.trace("EncryptedContent: getDataHandler() - getting InputStream from SMimeEncrypted()");
	if (ins != null) {
	    LOG.trace("EncryptedContent: getDataHandler() - creating new Mime Message() from SMimeEncrypted");
	    // The MimeMessage is built without a Session from the stream SMimeEncrypted returns; a
	    // null stream leaves dataHandler null.
	    message = new MimeMessage(null, ins);
	    dataHandler = message.getDataHandler();
	    LOG.trace("EncryptedContent: getDataHandler() - setting Datahandler from Mime Message()");
	}
	return dataHandler;
    }

    public InputStream getInputStream() throws IOException, MessagingException {
	if (dataHandler == null)
	    getDataHandler();
	if (dataHandler == null)
	    return null;
	return dataHandler.getInputStream();
    }

    public InputStream getContentInputStream() throws IOException {
        try {
        if (dataHandler == null)
            dataHandler = getDataHandler();
        
        // message only exists after getDataHandler parsed enveloped data or writeTo ran; content
        // given through setContent alone is refused here.
        if (message == null)
            throw new IOException("No message to read!");
        
        PipedOutputStream pipeOut = new PipedOutputStream();
        InputStream ins = new PipedInputStream(pipeOut);
        
        // PartPipeThread writes the message into the pipe on its own thread. Reading and writing a
        // piped stream pair from one thread can block forever.
        new PartPipeThread(message, pipeOut).start();
        LOG.trace("EncryptedContent: getContentInputStream() - starting MessagePipe thread");
        return ins;
        } catch (Exception ex) {
            // Every failure, checked or not, surfaces as an IOException carrying only the original
            // message.
            throw new IOException(ex.getMessage());
        }
    }

    public void addRecipient(X509Certificate receiverCertificate,
	    AlgorithmID encryptionAlgorithm) {
	// Builds a key-transport recipient from the certificate and the given algorithm.
	RecipientInfo recipientInfo = new KeyTransRecipientInfo(
		receiverCertificate, encryptionAlgorithm);
	recipientInfos.addElement(recipientInfo);
    }

    public void addRecipient(RecipientInfo recipientInfo) {
	recipientInfos.addElement(recipientInfo);
    }

    public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm,
	    int encryptionMode) {
	this.encryptionAlgorithm = encryptionAlgorithm;
	this.encryptionMode = encryptionMode;
    }

    public AlgorithmID getEncryptionAlgorithm() {
	return encryptionAlgorithm;
    }

    public void setContentContentTransferEncoding(String cte) {
	this.contentTransferEncoding = cte;
    }

    public void setContentContentHeaders(Header[] headers) {
	this.headers = headers;
	// headers must not be null. Only a header named exactly "Content-Type" replaces contentType;
	// an unparseable value is ignored and the old type kept.
	for (int i = 0; i < headers.length; i++) {
	    if (headers[i].getName().equals("Content-Type")) {
		try {
		    contentType = new ContentType(headers[i].getValue());
		} catch (ParseException e) {
		}
	    }
	}
    }

    public void setSession(Session session) {
    	this.session = session;
    }
    
    public void writeTo(OutputStream os) throws IOException, MessagingException {
	PipedOutputStream pipeOut = null;
	PipedInputStream pipeIn = null;

	if (dataHandler == null)
		throw new MessagingException(
			"Cannot send message! No data handler available!");

	String ct = dataHandler.getContentType();
	LOG.trace("EncryptedContent: writeTo() - This is the Content Type: "+ct);
	// If the object in the dataHandler is a MimeMessage, use it
	// directly.
	boolean isMime = false;
	if (ct.startsWith("message")) {
	    Object dhContent = dataHandler.getContent();
	    if (dhContent instanceof MimeMessage) {
		this.message = (MimeMessage) dhContent;
		message.saveChanges();
		isMime = true;
		LOG.trace("EncryptedContent: writeTo() - ContentType is a Mime Message!");
	    }
	}
	
	if (!isMime) {
	    LOG.trace("EncryptedContent: writeTo() - ContentType is not a Mime Message!");
	    LOG.trace("EncryptedContent: writeTo() - creating new Mime Message!");
	    this.message = new MimeMessage(session);
	    message.setDataHandler(dataHandler);
	    applyHeaders(message, dataHandler.getContent());
	    LOG.trace("EncryptedContent: writeTo() - setting DataHandler in the Mime Message!");
	    //make sure that the contentTransferEncoding stays intact
	    // for non-message and non-multipart types
	    if (ct.startsWith("message") == false && ct.startsWith("multipart") == false) {
		if (headers != null) {
			for (int numberOfHeaders = 0; numberOfHeaders < headers.length; numberOfHeaders++)
				message.setHeader(headers[numberOfHeaders]
						.getName(), headers[numberOfHeaders]
						.getValue());
		}
		if (contentTransferEncoding != null) {
			message
					.setHeader(
							"Content-Transfer-Encoding",
							contentTransferEncoding);
		}
	    }
	    message.saveChanges();
	    // remove unwanted headers to avoid duplicate headers!!
	    LOG.trace("EncryptedContent: writeTo() - Remove extraneous headers from SignedContent!");
	    // saveChanges adds these headers; removing them keeps them out of the entity that gets
	    // encrypted.
	    message.removeHeader("Message-ID");
	    message.removeHeader("Mime-Version");
	}
	pipeOut = new PipedOutputStream();
	pipeIn = new PipedInputStream(pipeOut);
	// The thread writes the MIME message into the pipe while SMimeEncrypted reads and encrypts it
	// here, on this thread.
	PartPipeThread pt = new PartPipeThread(message, pipeOut);
	pt.start();
	LOG.trace("EncryptedContent: writeTo() - Start MessagePipe thread.");
	try {			
	    encrypted = new SMimeEncrypted(pipeIn,
		    encryptionAlgorithm, encryptionMode);

	   RecipientInfo[] _recipientInfos = new RecipientInfo[recipientInfos
		    .size()];

	    // Each recipient is cloned, so SMimeEncrypted gets copies rather than the objects held in
	    // recipientInfos.
	    for (int ijk = 0; ijk < _recipientInfos.length; ijk++) {
	    	_recipientInfos[ijk] = ((RecipientInfo) recipientInfos.elementAt(ijk)).makeClone();
	    }
	    encrypted.setRecipientInfos(_recipientInfos);
	    LOG.trace("EncryptedContent: writeTo() - call SMimeEncrypted.writeTo() method");
	    encrypted.writeTo(os, blockSize);
	    // Trigger when ready to encrypt
	    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_ENCRYPTION);
	}catch(Exception e) {
		// Any failure becomes a MessagingException built from the exception's string form; the
		// pipe's read end is closed either way.
		throw new MessagingException(e.toString());
	}finally {
		if (pipeIn != null)
	        pipeIn.close();
	}
    }
}
