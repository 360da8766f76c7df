// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail (RFC 5322) over SMTP (RFC 5321): the header fields From, To and Cc,
 * then the additional fields as given, then the text. The SMTP conversation is JavaMail's.
 */
public class SmtpMailer {

  private final String host;
  private final String port;
  private InternetAddress from;
  private final Vector<InternetAddress> to = new Vector<>();
  private final Vector<InternetAddress> cc = new Vector<>();
  private final Vector<InternetAddress> bcc = new Vector<>();
  private final Vector<String> additionalFields = new Vector<>();
  private String text = "";

  /**
   * @param server the SMTP server: a host name, optionally followed by ":" and a port (default
   *        25)
   */
  public SmtpMailer(String server) {
    int colon = server.lastIndexOf(':');
    if (colon > 0 && server.indexOf(':') == colon) {
      host = server.substring(0, colon);
      port = server.substring(colon + 1);
    } else {
      host = server;
      port = "25";
    }
  }

  private static InternetAddress address(String name, String address) {
    try {
      return new InternetAddress(address, name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * @param name the sender's name (may be null)
   * @param address the sender's mail address
   */
  public void setFrom(String name, String address) {
    from = address(name, address);
  }

  /**
   * @param name the recipient's name (may be null)
   * @param address the recipient's mail address
   */
  public void addTo(String name, String address) {
    to.addElement(address(name, address));
  }

  /** Adds a carbon copy recipient. */
  public void addCc(String name, String address) {
    cc.addElement(address(name, address));
  }

  /** Adds a blind carbon copy recipient (named in no header field). */
  public void addBcc(String name, String address) {
    bcc.addElement(address(name, address));
  }

  /** Adds a header field line (a line starting with white space continues the field before). */
  public void addAdditionalField(String field) {
    additionalFields.addElement(field);
  }

  /** Sets the text of the mail. */
  public void setText(String text) {
    this.text = text;
  }

  /** Writes the From, To and Cc header fields. */
  protected void writeHeaders(PrintWriter writer) {
    if (from != null) {
      writer.println("From: " + from.toString());
    }
    if (!to.isEmpty()) {
      writer.println("To: " + InternetAddress.toString(to.toArray(new Address[0])));
    }
    if (!cc.isEmpty()) {
      writer.println("Cc: " + InternetAddress.toString(cc.toArray(new Address[0])));
    }
  }

  /** Writes the empty line that ends the header and the text. */
  protected void writeBody(PrintWriter writer) {
    writer.println();
    writer.println(text);
  }

  /**
   * Sends the mail to all recipients (To, Cc and Bcc).
   * @return true once the server has accepted the mail
   * @exception SmtpException if no sender or recipient is set, or the server cannot be reached or
   *            refuses the mail
   */
  public boolean sendMail() throws SmtpException {
    if (from == null) {
      throw new SmtpException("No sender set");
    }
    Vector<Address> recipients = new Vector<>();
    recipients.addAll(to);
    recipients.addAll(cc);
    recipients.addAll(bcc);
    if (recipients.isEmpty()) {
      throw new SmtpException("No recipient set");
    }
    StringWriter mail = new StringWriter();
    PrintWriter writer = new PrintWriter(mail);
    writeHeaders(writer);
    for (String field : additionalFields) {
      writer.println(field);
    }
    writeBody(writer);
    writer.flush();

    Properties props = new Properties();
    props.setProperty("mail.smtp.host", host);
    props.setProperty("mail.smtp.port", port);
    props.setProperty("mail.smtp.from", from.getAddress());
    Session session = Session.getInstance(props);
    try {
      MimeMessage message = new MimeMessage(session,
          new ByteArrayInputStream(mail.toString().getBytes(StandardCharsets.UTF_8)));
      Transport transport = session.getTransport("smtp");
      transport.connect();
      try {
        transport.sendMessage(message, recipients.toArray(new Address[0]));
      } finally {
        transport.close();
      }
      return true;
    } catch (MessagingException e) {
      throw new SmtpException("Cannot send the mail via " + host + ":" + port + ": " + e.getMessage());
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("SMTP server: " + host + ":" + port + "\n");
    buf.append("From: " + from + "\n");
    buf.append("To: " + to + "\n");
    if (!cc.isEmpty()) {
      buf.append("Cc: " + cc + "\n");
    }
    if (!bcc.isEmpty()) {
      buf.append("Bcc: " + bcc + "\n");
    }
    return buf.toString();
  }
}
