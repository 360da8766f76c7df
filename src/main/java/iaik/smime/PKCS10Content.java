/*
 * Carries a PKCS #10 certificate request as an S/MIME part whose application content type is named
 * smime.p10. The request is either parsed from a DataSource or set directly, and one of these must
 * happen before writeTo emits its encoding. setHeaders marks a message as a base64 attachment.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public class PKCS10Content  {

	private static boolean debug = false; // for debug output

	static {
		debug = DebugCMS.getDebugMode() && debug;
	}

	CertificateRequest certRequest = null;

	DataHandler dataHandler;

	ContentType contentType;

	String encoding;

	MimeMessage message = null;

	public PKCS10Content() {
		contentType = new ContentType("application",
				SMimeParameters.pkcs10Type, null);
		contentType.setParameter("name", "smime.p10");
	}

	public PKCS10Content(DataSource ds) throws IOException {
		this();
		try {
			this.certRequest = new CertificateRequest(ds.getInputStream());
		} catch (PKCSParsingException e) {
			// Parse errors become an IOException with the message only.
			throw new IOException(e.getMessage());
		}
	}

	public String getContentType() {
		return contentType.toString();
	}

	public void setCertRequest(CertificateRequest cRequest) {
		this.certRequest = cRequest;
	}

	public CertificateRequest getCertRequest() {
		return certRequest;
	}

	public void setHeaders(Message message) {
		try {
			message.setDisposition("attachment");
			message.setFileName("smime.p10");
			// addHeader appends, so any Content-Transfer-Encoding header already on the message
			// stays beside this one.
			message.addHeader("Content-Transfer-Encoding", "base64");
		} catch (MessagingException e) {
			// JavaMail's checked exception is rethrown unchecked.
			throw new InternalErrorException(e);
		}
	}

	public void writeTo(OutputStream os) throws IOException, MessagingException {
		certRequest.writeTo(os);
	}

}
