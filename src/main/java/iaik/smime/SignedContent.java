/*
 * Builds and parses S/MIME signed content in two forms: implicit, where the content travels inside
 * an application/pkcs7-mime SignedData body, and explicit, where it is a multipart/signed with the
 * cleartext content first and a detached smime.p7s signature second. To send, callers set a data
 * handler, add signers, then call writeTo, which either pipes the content as a MimeMessage into
 * the SMimeSigned object or assembles a two-part SMimeMultipart. To receive, the DataSource
 * constructor parses either form into smimeSigned and a lazily built data handler, and the verify
 * methods check signatures against it. Fields such as message, contentHeaders and
 * contentTransferEncoding are shared between parsing and writing.
 */
package iaik.smime;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.Base64InputStream;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class SignedContent extends SMimeMultipart implements SMimeContentType {
  /**
   * Controls echoing of each signature-part header line to standard output while a
   * multipart/signed DataSource is parsed.
   */
  private static boolean debug;

  /**
   * Only content that is itself an SMimeContentType gets headers set on the wrapping part; for
   * example, a nested implicit SignedContent adds its attachment disposition and file name, while
   * plain strings or multiparts leave the part untouched.
   */
  private static void applyHeaders(Part part, Object content)
  {
    if ((content instanceof SMimeContentType))
    {
      SMimeContentType smimeContentType = (SMimeContentType)content;
      smimeContentType.setHeaders(part);
    }
  }

  /**
   * Passed to smimeSigned.writeTo only on the implicit path; setBlockSize clamps non-positive
   * values to 0.
   */
  private int blockSize = 2048;
  SMimeSigned smimeSigned;
  DataHandler dataHandler;
  /**
   * True means the content is embedded in application/pkcs7-mime; false means multipart/signed
   * with a detached signature.
   */
  boolean implicit = true;
  /**
   * Records which form the DataSource constructor parsed; the sending constructors leave it false.
   */
  boolean receivedImplicit = false;
  // Set by EncryptedContent when this content is put into an enveloped-data.
  boolean pkcs7Mime = false;
  /**
   * Trimmed smime-type; the value "certs-only" forces the implicit form and makes every verify
   * method throw.
   */
  String smimeType;
  SMimeContentType smimeContent;
  public static final String SIGNED_DATA = "signed-data";
  public static final String CERTS_ONLY = "certs-only";
  /**
   * MimeMessage holding the content, set either by getDataHandler when parsing or by writeTo when
   * sending; getContentInputStream needs it.
   */
  MimeMessage message;
  /**
   * Re-applied by writeTo only to leaf content, never to multipart or message content types.
   */
  String contentTransferEncoding;
  Header[] contentHeaders;
  /**
   * Used only when writeTo wraps the data handler in a new MimeMessage on the implicit path.
   */
  private Session session;

  /**
   * A null or empty smimeType adds no smime-type parameter; for example " certs-only " is trimmed,
   * forces implicit, and yields the pkcs7-mime type with smime-type=certs-only and name=smime.p7c.
   */
  public SignedContent(boolean implicit, String smimeType)
  {
    super("signed");
    this.implicit = implicit;
    if (smimeType != null)
    {
      this.smimeType = smimeType.trim();
      // certs-only messages are always sent as application/pkcs7-mime
      if ((this.smimeType.length() > 0) && ("certs-only".equals(this.smimeType)))
        this.implicit = true;
    }
    if (this.implicit)
    {
      // The implicit form starts with no content stream; writeTo supplies one through a pipe
      // before writing.
      this.smimeSigned = new SMimeSigned((InputStream)null, 1);
      ContentType type = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
      type.setParameter("name", "smime.p7m");
      if ((this.smimeType != null) && (this.smimeType.length() > 0))
      {
        type.setParameter("smime-type", this.smimeType);
        if ("certs-only".equals(this.smimeType))
          type.setParameter("name", "smime.p7c");
      }
      this.contentType = type.toString();
    }
    else
    {
      // The explicit form needs the JMailSMimeSigned subtype because writeTo casts to it; SHA-1 is
      // the default micalg until a signer with a chosen digest replaces it.
      this.smimeSigned = new JMailSMimeSigned((InputStream)null, 2);
      this.contentType = getSignedContentType(AlgorithmID.sha1);
    }
  }

  /**
   * Parses the current content type and sets protocol and micalg on it; sha and sha1 both map to
   * "sha1", sha256 to "sha256", and any algorithm outside the six listed throws
   * IllegalArgumentException naming the supported ones.
   */
  private String getSignedContentType(AlgorithmID digestAlgorithm)
  {
    try
    {
      String micalg;
      ContentType type = new ContentType(this.contentType);
      type.setParameter("protocol", SMimeParameters.pkcs7SignatureType);
      String result;
      if ((AlgorithmID.sha.equals(digestAlgorithm)) || (AlgorithmID.sha1.equals(digestAlgorithm)))
        micalg = "sha1";
      else
        if (AlgorithmID.sha224.equals(digestAlgorithm))
          micalg = "sha224";
        else
          if (AlgorithmID.sha256.equals(digestAlgorithm))
            micalg = "sha256";
          else
            if (AlgorithmID.sha384.equals(digestAlgorithm))
              micalg = "sha384";
            else
              if (AlgorithmID.sha512.equals(digestAlgorithm))
                micalg = "sha512";
              else
                if (AlgorithmID.md5.equals(digestAlgorithm))
                  micalg = "md5";
                else
                  throw new IllegalArgumentException("Unsupported digest algorithm; Found: '" + digestAlgorithm.getName() + "', Supported: ['" + AlgorithmID.md5.getName() + ", " + "'" + AlgorithmID.sha.getName() + ", " + "'" + AlgorithmID.sha1.getName() + ", " + "'" + AlgorithmID.sha224.getName() + ", " + "'" + AlgorithmID.sha256.getName() + ", " + "'" + AlgorithmID.sha384.getName() + ", " + "'" + AlgorithmID.sha512.getName() + "']");
      type.setParameter("micalg", micalg);
      result = type.toString();
      return result;
    }
    catch (ParseException e)
    {
      // A parse failure of the type this object built itself is reported as an internal error
      // rather than a checked exception.
      throw new InternalErrorException(e);
    }
  }

  /**
   * Uses the content's own content type for the data handler, so writeTo later sees it as leaf,
   * multipart or message content accordingly.
   */
  public SignedContent(SMimeContentType content, boolean implicit)
    throws MessagingException
  {
    this(implicit);
    setContent(content, content.getContentType());
  }

  public SignedContent(boolean implicit)
  {
    this(implicit, null);
  }

  /**
   * Parses received content; a missing smime-type defaults to signed-data, and any
   * MessagingException is rethrown as an IOException with a fixed message in place of the
   * original.
   */
  public SignedContent(DataSource dataSource)
    throws IOException
  {
    try
    {
      this.ds = dataSource;
      ContentType type = new ContentType(this.ds.getContentType());
      this.contentType = type.toString();
      this.smimeType = type.getParameter("smime-type");
      if (this.smimeType == null)
        this.smimeType = "signed-data";
      if (type.match("multipart/signed"))
      {
        this.implicit = false;
        String boundary = type.getParameter("boundary");
        String micalg = type.getParameter("micalg");
        // The micalg parameter is mapped to digest algorithms up front so the content can be
        // digested while it streams in; an unknown or absent value stops parsing with an
        // IOException.
        AlgorithmID[] micAlgs = SecurityProvider.getSecurityProvider().getMicAlgs(micalg);
        if ((micAlgs == null) || (micAlgs.length == 0))
          throw new IOException("Unknown MIC algorithm: " + micalg);
        LineInputStream lineIn = new LineInputStream(this.ds.getInputStream());
        // Skips the preamble so the canonicalizer starts at the first body part and reads up to
        // the next boundary.
        TrailingSpaceTrimmer.skipToNextBoundary(lineIn, boundary);
        this.smimeSigned = new SMimeSigned(SMimeParameters.getCanonicalizer().canonicalizeInputStream(lineIn, boundary), micAlgs);
        // Building the data handler reads the canonicalized content through to the boundary, which
        // leaves lineIn at the signature part's headers; the header loop below depends on that
        // position.
        this.dataHandler = getDataHandler();
        this.receivedImplicit = false;
        // read the headers of the signature part up to the empty line
        String encoding = "7bit";
        String line;
        // Headers are matched by lowercase substring, so "Content-Transfer-Encoding: BASE64"
        // selects base64; 7bit stays the default, and the loop ends at the empty line that
        // separates headers from body, or at end of stream.
        while ((line = lineIn.readLine()) != null)
        {
          String lowerLine = line.toLowerCase();
          if (lowerLine.indexOf("content-transfer-encoding") != -1)
            if (lowerLine.indexOf("binary") != -1)
              encoding = "binary";
            else
              if (lowerLine.indexOf("base64") != -1)
                encoding = "base64";
              else
                if (lowerLine.indexOf("8bit") != -1)
                  encoding = "8bit";
                else if (lowerLine.indexOf("quoted-printable") != -1)
                  encoding = "quoted-printable";
          if (debug)
            System.out.println(line);
          if (line.length() <= 0)
            break;
        }
        if ("base64".equals(encoding))
        {
          // Base64 signature bodies go through a Base64InputStream with this terminator table;
          // every other encoding is decoded by MimeUtility.
          int[][] terminators = { { 45, -4 } };
          this.smimeSigned.decode(new Base64InputStream(lineIn, false, terminators));
        }
        else
        {
          this.smimeSigned.decode(MimeUtility.decode(lineIn, encoding));
        }
      }
      else
      {
        if ((type.match("application/x-pkcs7-mime")) || (type.match("application/pkcs7-mime")))
        {
          // The whole body is the SignedData; certs-only messages carry no content, so no data
          // handler is built for them.
          this.smimeSigned = new SMimeSigned(this.ds.getInputStream());
          if (this.smimeType.equals("certs-only"))
            this.dataHandler = null;
          else
            this.dataHandler = getDataHandler();
          this.receivedImplicit = true;
        }
        else
        {
          throw new IOException("Unknown mime type: " + this.contentType);
        }
      }
    }
    catch (MessagingException e)
    {
      throw new IOException("Error reading message content.");
    }
  }

  public void setDataHandler(DataHandler dataHandler)
  {
    this.dataHandler = dataHandler;
  }

  /**
   * Each content setter replaces the data handler; writeTo needs one unless the message is
   * certs-only.
   */
  public void setContent(Object content, String type)
  {
    setDataHandler(new DataHandler(content, type));
  }

  public void setText(String text)
  {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  public void setContent(Multipart multipart)
  {
    // Uses the multipart's own content type so writeTo takes its multipart branch and checks the
    // parts.
    setDataHandler(new DataHandler(multipart, multipart.getContentType()));
  }

  /**
   * Body parts cannot be added directly because writeTo assembles the content and signature parts
   * itself.
   */
  @Override
  public void addBodyPart(BodyPart part)
    throws MessagingException
  {
    throw new MessagingException("No supported for SignedContent!");
  }

  @Override
  public void addBodyPart(BodyPart part, int index)
    throws MessagingException
  {
    throw new MessagingException("No supported for SignedContent!");
  }

  public void setContentContentTransferEncoding(String encoding)
  {
    this.contentTransferEncoding = encoding;
  }

  public void setContentContentHeaders(Header[] headers)
  {
    this.contentHeaders = headers;
  }

  public X509Certificate verify()
    throws SignatureException
  {
    // Index 0 selects the first SignerInfo.
    return verify(0);
  }

  public void setSession(Session session)
  {
    this.session = session;
  }

  /**
   * Checks run in order: certs-only throws SignatureException, then a missing smimeSigned throws
   * NullPointerException; the verification counter fires before the delegated verify, so failed
   * attempts are counted too.
   */
  public X509Certificate verify(int signerIndex)
    throws SignatureException
  {
    if ((this.smimeType != null) && (this.smimeType.equals("certs-only")))
      throw new SignatureException("S/MIME message contains only certificates!");
    if (this.smimeSigned == null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return this.smimeSigned.verify(signerIndex);
  }

  public void verify(PublicKey publicKey)
    throws SignatureException
  {
    verify(publicKey, 0);
  }

  public void verify(PublicKey publicKey, int signerIndex)
    throws SignatureException
  {
    if ((this.smimeType != null) && (this.smimeType.equals("certs-only")))
      throw new SignatureException("S/MIME message contains only certificates!");
    if (this.smimeSigned == null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    // Here the counter fires only after verification returns normally, unlike the certificate and
    // index overloads.
    this.smimeSigned.verify(publicKey, signerIndex);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
  }

  public SignerInfo verify(X509Certificate certificate)
    throws SignatureException
  {
    if ((this.smimeType != null) && (this.smimeType.equals("certs-only")))
      throw new SignatureException("S/MIME message contains only certificates!");
    if (this.smimeSigned == null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return this.smimeSigned.verify(certificate);
  }

  /**
   * Same guards as verify; validation of the signer's certificate is delegated to smimeSigned
   * together with the given CertVerifier.
   */
  public X509Certificate verifyAndValidate(int signerIndex, CertVerifier certVerifier)
    throws SignatureException, CertificationException, TimeStampException, RevocationWarningException
  {
    if ("certs-only".equals(this.smimeType))
      throw new SignatureException("S/MIME message contains only certificates!");
    if (this.smimeSigned == null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return this.smimeSigned.verifyAndValidate(signerIndex, certVerifier);
  }

  public SignerInfo verifyAndValidate(X509Certificate certificate, CertVerifier certVerifier)
    throws SignatureException, CertificationException, TimeStampException, RevocationWarningException
  {
    if ("certs-only".equals(this.smimeType))
      throw new SignatureException("S/MIME message contains only certificates!");
    if (this.smimeSigned == null)
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return this.smimeSigned.verifyAndValidate(certificate, certVerifier);
  }

  public Object getContent()
    throws IOException, MessagingException
  {
    return getDataHandler().getContent();
  }

  /**
   * Lazily parses the content from smimeSigned into a MimeMessage on first use; for leaf content
   * its Content-Transfer-Encoding is kept so that writing it again can restore it, while multipart
   * and message content keep their own encodings.
   */
  public DataHandler getDataHandler()
    throws MessagingException
  {
    if ((this.dataHandler == null) && (this.smimeSigned != null))
    {
      LOG.trace("SignedContent: getDataHandler() - creating new Mime Message() from SMimeSigned");
      this.message = new MimeMessage(null, this.smimeSigned.getInputStream());
      this.dataHandler = this.message.getDataHandler();
      String type = this.dataHandler.getContentType();
      if ((!type.startsWith("multipart")) && (!type.startsWith("message")))
        this.contentTransferEncoding = this.message.getHeader("Content-Transfer-Encoding", null);
    }
    return this.dataHandler;
  }

  public InputStream getInputStream()
    throws IOException, MessagingException
  {
    return getDataHandler().getInputStream();
  }

  /**
   * Requires message, which exists only after getDataHandler parsed received content or writeTo
   * built one; PartPipeThread writes the message into the pipe on its own thread, since a piped
   * stream read and written on one thread can block forever.
   */
  public InputStream getContentInputStream()
    throws IOException
  {
    try
    {
      if (this.dataHandler == null)
        this.dataHandler = getDataHandler();
      if (this.message == null)
        throw new IOException("No message to read!");
      PipedOutputStream pipeOut = new PipedOutputStream();
      PipedInputStream pipeIn = new PipedInputStream(pipeOut);
      new PartPipeThread(this.message, pipeOut).start();
      LOG.trace("SignedContent: getContentInputStream() - starting Message Pipe");
      return pipeIn;
    }
    catch (Exception e)
    {
      // Any failure, including the missing-message case, surfaces as an IOException carrying only
      // the original message text.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Certificates and CRLs go into the SignedData; a certs-only message needs at least one of them
   * or writeTo fails.
   */
  public void setCertificates(Certificate[] certificates)
  {
    this.smimeSigned.setCertificates(certificates);
  }

  public void setCRLs(X509CRL[] crls)
  {
    this.smimeSigned.setCRLs(crls);
  }

  /**
   * Called by an enclosing part through applyHeaders; only the implicit form sets attachment
   * disposition, a .p7c or .p7m file name and base64 encoding, the explicit form leaves the part
   * unchanged.
   */
  @Override
  public void setHeaders(Part part)
  {
    try
    {
      if (this.implicit)
      {
        part.setDisposition("attachment");
        if ("certs-only".equals(this.smimeType))
          part.setFileName("smime.p7c");
        else
          part.setFileName("smime.p7m");
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
    }
    catch (MessagingException e)
    {
      throw new InternalErrorException(e);
    }
  }

  /**
   * For example, -5 or 0 become 0 and 4096 stays 4096.
   */
  public void setBlockSize(int blockSize)
  {
    if (blockSize <= 0)
      this.blockSize = 0;
    else
      this.blockSize = blockSize;
  }

  /**
   * Returns null instead of throwing when no SignedData exists.
   */
  public Certificate[] getCertificates()
  {
    if (this.smimeSigned == null)
      return null;
    return this.smimeSigned.getCertificates();
  }

  public X509CRL[] getCRLs()
  {
    if (this.smimeSigned == null)
      return null;
    return this.smimeSigned.getCRLs();
  }

  @Override
  public String getSMimeType()
  {
    return this.smimeType;
  }

  /**
   * Unlike getCertificates, this has no null guard on smimeSigned.
   */
  public SignerInfo[] getSignerInfos()
  {
    return this.smimeSigned.getSignerInfos();
  }

  /**
   * The key-usage check runs first, so a rejected certificate adds no signer; overloads without a
   * digest algorithm leave the micalg in the content type as it was.
   */
  public void addSigner(PrivateKey privateKey, X509Certificate signerCertificate)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    checkKeyUsage(signerCertificate);
    this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate));
  }

  public void addSigner(PrivateKey privateKey, X509Certificate signerCertificate, X509Certificate encryptionCertificate, boolean includeEncryptionCertInfo)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    checkKeyUsage(signerCertificate);
    // Without an encryption certificate this falls back to the plain signer call, and
    // includeEncryptionCertInfo is ignored.
    if (encryptionCertificate == null)
      this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate));
    else
      this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate), new IssuerAndSerialNumber(encryptionCertificate), includeEncryptionCertInfo);
  }

  public void addSigner(PrivateKey privateKey, X509Certificate signerCertificate, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    checkKeyUsage(signerCertificate);
    this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signatureAlgorithm);
    // For multipart/signed the micalg parameter must follow the chosen digest, e.g. sha256 becomes
    // micalg=sha256; an unsupported digest throws IllegalArgumentException after the signer was
    // already added.
    if (!this.implicit)
      this.contentType = getSignedContentType(digestAlgorithm);
  }

  public void addSigner(PrivateKey privateKey, X509Certificate signerCertificate, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, X509Certificate encryptionCertificate, boolean includeEncryptionCertInfo)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    checkKeyUsage(signerCertificate);
    if (encryptionCertificate == null)
      this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signatureAlgorithm);
    else
      this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signatureAlgorithm, new IssuerAndSerialNumber(encryptionCertificate), includeEncryptionCertInfo);

    if (!this.implicit)
      this.contentType = getSignedContentType(digestAlgorithm);
  }

  /**
   * Extra attributes are handed to smimeSigned with the signer; micalg is updated the same way as
   * the other digest overloads.
   */
  public void addSigner(PrivateKey privateKey, X509Certificate signerCertificate, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, Attribute[] attributes)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    checkKeyUsage(signerCertificate);
    this.smimeSigned.addSigner(privateKey, new IssuerAndSerialNumber(signerCertificate), digestAlgorithm, signatureAlgorithm, attributes);
    if (!this.implicit)
      this.contentType = getSignedContentType(digestAlgorithm);
  }

  /**
   * Implicit form streams the content through a pipe into the SignedData; explicit form writes a
   * multipart/signed with content and detached signature.
   */
  @Override
  public void writeTo(OutputStream out)
    throws IOException, MessagingException
  {
    if (this.implicit)
    {
      PipedInputStream pipeIn = null;
      try
      {
        if ("certs-only".equals(this.smimeType))
        {
          LOG.trace("SignedContent: writeTo() - SmimeType is certs-only");
          // A certs-only message must carry at least one certificate or one CRL, since it has no
          // content to sign.
          if (((this.smimeSigned.getCertificates() == null) || (this.smimeSigned.getCertificates().length == 0)) && ((this.smimeSigned.getCRLs() == null) || (this.smimeSigned.getCRLs().length == 0)))
            throw new IOException("Whether certificates nor crls are specified for certs-only message!");
        }
        else
        {
          String type;
          if (this.dataHandler == null)
            throw new MessagingException("Cannot send message! No data handler available!");
          type = this.dataHandler.getContentType();
          int isMessage = 0;
          // Message content that is already a MimeMessage is signed as-is after saveChanges;
          // anything else is wrapped in a new MimeMessage below.
          if (type.startsWith("message"))
          {
            Object content = this.dataHandler.getContent();
            if ((content instanceof MimeMessage))
            {
              this.message = ((MimeMessage)content);
              this.message.saveChanges();
              isMessage = 1;
            }
          }
          if (isMessage == 0)
          {
            this.message = new MimeMessage(this.session);
            LOG.trace("SignedContent: writeTo() - creating new Mime Message");
            this.message.setDataHandler(this.dataHandler);
            // Lets nested S/MIME content set its own disposition, file name and encoding on the
            // wrapping message before headers are saved.
            applyHeaders(this.message, this.dataHandler.getContent());
            LOG.trace("SignedContent: writeTo() - setting Data Handler in new Mime Message");
            // Caller-supplied headers and transfer encoding apply only to leaf content.
            if ((!type.startsWith("message")) && (!type.startsWith("multipart")))
            {
              if (this.contentHeaders != null)
                for (int index = 0; index < this.contentHeaders.length; index++)
                  this.message.setHeader(this.contentHeaders[index].getName(), this.contentHeaders[index].getValue());
              if (this.contentTransferEncoding != null)
                this.message.setHeader("Content-Transfer-Encoding", this.contentTransferEncoding);
            }
            LOG.trace("SignedContent: writeTo() - save Mime Message");
            // saveChanges updates the headers, which in JavaMail includes Message-ID and
            // MIME-Version; removing those two keeps the signed body to the content part's own
            // headers.
            this.message.saveChanges();
            this.message.removeHeader("Message-ID");
            this.message.removeHeader("Mime-Version");
            LOG.trace("SignedContent: writeTo() - remove extraneous Mime Headers");
          }
          // PartPipeThread writes the message into the pipe on a separate thread while
          // smimeSigned.writeTo reads the other end, so the content is never buffered whole; the
          // finally block closes the reading end.
          PipedOutputStream pipeOut = new PipedOutputStream();
          pipeIn = new PipedInputStream(pipeOut);
          new PartPipeThread(this.message, pipeOut).start();
          this.smimeSigned.setInputStream(pipeIn);
        }
        LOG.trace("SignedContent: writeTo() - call SMimeSigned.writeTo()");
        this.smimeSigned.writeTo(out, this.blockSize);
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);
      }
      catch (Exception e)
      {
        // Every failure, including IOException, is rewrapped as MessagingException carrying the
        // original exception's toString text.
        throw new MessagingException(e.toString());
      }
      finally
      {
        if (pipeIn != null)
          pipeIn.close();
      }
    }
    else
    {
      try
      {
        AlgorithmID[] digestAlgorithms = this.smimeSigned.getDigestAlgorithms();
        // The micalg is rebuilt from all signers' digests unless there is exactly one and it is
        // SHA-1; a null array leaves the content type unchanged.
        if ((digestAlgorithms != null) && ((digestAlgorithms.length != 1) || (!digestAlgorithms[0].equals(AlgorithmID.sha1))))
        {
          String micalg = "";
          // Names are joined with commas, e.g. two digests give "name1,name2"; when no
          // implementation name is available the algorithm's OID name is used instead.
          for (int index = 0; index < digestAlgorithms.length; index++)
          {
            if (index > 0)
              micalg = micalg + ",";
            try
            {
              micalg = micalg + digestAlgorithms[index].getImplementationName();
            }
            catch (NoSuchAlgorithmException e)
            {
              micalg = micalg + digestAlgorithms[index].getAlgorithm().getName();
            }
          }
          ContentType type = new ContentType(this.contentType);
          type.setParameter("micalg", micalg);
          this.contentType = type.toString();
        }
      }
      catch (ParseException e)
      {
        throw new InternalErrorException(e);
      }
      // The signature part carries smimeSigned itself as content, named and disposed as smime.p7s
      // and base64-encoded.
      MimeBodyPart signaturePart = new MimeBodyPart();
      ContentType signatureType = new ContentType(SMimeParameters.pkcs7SignatureType);
      signatureType.setParameter("name", "smime.p7s");
      signaturePart.setContent(this.smimeSigned, signatureType.toString());
      signaturePart.setDisposition("attachment");
      signaturePart.setFileName("smime.p7s");
      signaturePart.setHeader("Content-Transfer-Encoding", "base64");
      SMimeBodyPart contentPart = new SMimeBodyPart(this.dataHandler, (JMailSMimeSigned)this.smimeSigned);
      applyHeaders(contentPart, this.dataHandler.getContent());
      String type = this.dataHandler.getContentType();
      LOG.trace("SignedContent: writeTo() - ContentType is: " + type);
      // Multipart content other than a nested multipart/signed must be an SMimeMultipart so
      // checkParts can run; a MimeMultipart is rejected.
      if (type.startsWith("multipart"))
      {
        if (!type.startsWith("multipart/signed"))
        {
          LOG.trace("SignedContent: writeTo() - ContentType is multipart/signed!");
          Object content = this.dataHandler.getContent();
          if (!(content instanceof SMimeMultipart))
            throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
          ((SMimeMultipart)content).checkParts();
        }
      }
      else if (!type.startsWith("message"))
      {
        if (this.contentHeaders != null)
        {
          for (int index = 0; index < this.contentHeaders.length; index++)
            contentPart.setHeader(this.contentHeaders[index].getName(), this.contentHeaders[index].getValue());
        }
        if (this.contentTransferEncoding != null)
          contentPart.setHeader("Content-Transfer-Encoding", this.contentTransferEncoding);
      }
      ((JMailSMimeSigned)this.smimeSigned).bodyPart = contentPart;
      // The outer multipart takes this object's content type, including the micalg set above, and
      // its parent; the content must be part 0 and the signature part 1.
      SMimeMultipart multipart = new SMimeMultipart();
      multipart.copyContentType(this);
      multipart.copyParent(this);
      multipart.addBodyPart(contentPart, 0);
      multipart.addBodyPart(signaturePart, 1);
      LOG.trace("SignedContent: writeTo() - added bodyPart and signature to message!");
      multipart.updateHeaders();
      multipart.writeTo(out);
    }
  }

  /**
   * A certificate without a key-usage extension is accepted; one that has it must set at least one
   * of the two tested bits, otherwise InvalidKeyException is thrown.
   */
  private void checkKeyUsage(X509Certificate certificate)
    throws InvalidKeyException
  {
    KeyUsage keyUsage = certificate.getKeyUsageExtension();
    if (keyUsage == null)
      return;
    if ((!keyUsage.isSet(1)) && (!keyUsage.isSet(2)))
      throw new InvalidKeyException("Invalid key usage: Certificate cannot be used for signing (key usage must permit 'digitalSignature' or 'nonRepudiation')");
  }

  /**
   * Quietly does nothing when there is no SignedData; the overload with an index passes it on to
   * pick the signer.
   */
  public void requestTimeStamp(TimeStampClient timeStampClient)
  {
    if (this.smimeSigned == null)
      return;
    this.smimeSigned.requestTimeStamp(timeStampClient);
  }

  public void requestTimeStamp(TimeStampClient timeStampClient, int signerIndex)
  {
    if (this.smimeSigned == null)
      return;
    this.smimeSigned.requestTimeStamp(timeStampClient, signerIndex);
  }

  static
  {
    debug = false;
    debug = (DebugCMS.getDebugMode()) && (debug);
  }
}
