// Stand-in for the CA (the Manager) that no test machine has, written from the toolkit's PKIX-CMP
// client: it listens on 127.0.0.1 for the TCP-based management protocol of RFC 2510 (4-octet
// length, 1-octet type, DER PKIMessage) and answers what the client sends, using Bouncy Castle's
// bcpkix for CMP, CRMF, the password-based MAC and certificate issuance. It keeps a user table
// (reference number, authorization code, name, state), issues real certificates from its test CA
// key, keeps the encryption key pairs it makes for recovery, and answers anything else with an
// error body. Optionally it also runs the HTTP tunnel: the toolkit's HttpManagerServletEngine in
// a Jetty servlet in front of it.
package hosts;

import com.solrator.toolkit.util.HttpManagerServletEngine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContent;
import org.bouncycastle.cert.cmp.CertificateStatus;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.EncryptedValueBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JceCRMFEncryptorBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class CertificateAuthority {

  /** The toolkit's general-message information types (gkm). */
  static final ASN1ObjectIdentifier CERT_POLICY = new ASN1ObjectIdentifier("2.16.840.1.114027.50.12");
  static final ASN1ObjectIdentifier EVENT_INFO = new ASN1ObjectIdentifier("2.16.840.1.114027.50.4");
  static final ASN1ObjectIdentifier CERT_TYPE_AND_DEFN = new ASN1ObjectIdentifier("2.16.840.1.114027.50.10");

  /** The user states, as the client's EntrustState numbers them. */
  public static final int ADDED = 0;
  public static final int ACTIVE = 1;
  public static final int KEYRECOVER = 2;

  static final String CERT_TYPE = "Default";
  static final String VERIFICATION = "Verification";
  static final String ENCRYPTION = "Encryption";

  /** A user of the CA. */
  static final class User {
    final String referenceNumber;
    char[] authorizationCode;
    final X500Name name;
    int state = ADDED;
    X509Certificate verification;
    /** The encryption key pairs the CA made for the user, oldest first. */
    final List<Object[]> encryptionKeys = new ArrayList<>();

    User(String referenceNumber, char[] authorizationCode, X500Name name) {
      this.referenceNumber = referenceNumber;
      this.authorizationCode = authorizationCode;
      this.name = name;
    }
  }

  /** Certificates issued in a transaction, waiting for the client's confirmation. */
  static final class Pending {
    final User user;
    final Map<BigInteger, X509Certificate> issued = new HashMap<>();
    X509Certificate verification;
    final List<Object[]> encryptionKeys = new ArrayList<>();

    Pending(User user) {
      this.user = user;
    }
  }

  /** A request the CA refuses, answered with an error body. */
  static final class Refusal extends Exception {
    final int failInfo;

    Refusal(String message, int failInfo) {
      super(message);
      this.failInfo = failInfo;
    }
  }

  private final Provider bc = new BouncyCastleProvider();
  private final SecureRandom random = new SecureRandom();
  private final X509Certificate caCert;
  private final PrivateKey caKey;
  private final X500Name caName;
  private final Map<String, User> users = new ConcurrentHashMap<>();
  private final Map<String, Pending> pending = new ConcurrentHashMap<>();
  private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
  private long verificationLifetime = 2L * 365 * 24 * 3600 * 1000;
  private ServerSocket server;
  private Server tunnel;

  /**
   * @param caCert the CA certificate (RSA)
   * @param caKey its private key, which signs the certificates and the signed replies
   */
  public CertificateAuthority(X509Certificate caCert, PrivateKey caKey) throws Exception {
    this.caCert = caCert;
    this.caKey = caKey;
    this.caName = X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
  }

  /** A CA with a new RSA-2048 test key and a self-signed certificate for the name. */
  public static CertificateAuthority withNewKey(String name) throws Exception {
    Provider bc = new BouncyCastleProvider();
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", bc);
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    X500Name x500 = x500(name);
    Date now = new Date();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(x500, BigInteger.ONE, new Date(now.getTime() - 60000),
        new Date(now.getTime() + 10L * 365 * 24 * 3600 * 1000), x500, pair.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    X509Certificate cert = new JcaX509CertificateConverter().setProvider(bc)
        .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(pair.getPrivate())));
    return new CertificateAuthority(cert, pair.getPrivate());
  }

  public X509Certificate getCACertificate() {
    return caCert;
  }

  /**
   * Adds a user in the 'added' state. The authorization code is kept in its validated form (the
   * shared secret of the MAC): without '-' and white space, in upper case.
   */
  public void addUser(String referenceNumber, String authorizationCode, String name) {
    users.put(referenceNumber, new User(referenceNumber, validated(authorizationCode), x500(name)));
  }

  /** Sets the user up for key recovery, with a new authorization code. */
  public void allowRecovery(String referenceNumber, String authorizationCode) {
    User u = users.get(referenceNumber);
    u.authorizationCode = validated(authorizationCode);
    u.state = KEYRECOVER;
  }

  /** How long the verification certificates the CA issues from now on are valid. */
  public void setVerificationLifetime(long millis) {
    this.verificationLifetime = millis;
  }

  /** The current verification certificate of a user, or null. */
  public X509Certificate getVerificationCertificate(String referenceNumber) {
    return users.get(referenceNumber).verification;
  }

  /** A name in RFC 2253 form ("CN=Alice,O=Test", the most significant part last). */
  static X500Name x500(String name) {
    return X500Name.getInstance(new javax.security.auth.x500.X500Principal(name).getEncoded());
  }

  static char[] validated(String code) {
    return code.replaceAll("[-\\s]", "").toUpperCase().toCharArray();
  }

  // ------------------------------------------------------------------------------ the servers

  /** Starts listening on 127.0.0.1 at the port (0 picks a free one); returns the port. */
  public int start(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          Thread c = new Thread(() -> serve(s), "ca-connection");
          c.setDaemon(true);
          c.start();
        } catch (IOException e) {
          // closed
        }
      }
    }, "ca-listener");
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /**
   * Starts the HTTP tunnel on 127.0.0.1 at the port (0 picks a free one): Jetty with a servlet
   * whose HttpManagerServletEngine relays to this CA. Returns the servlet's URL.
   */
  public String startTunnel(int port) throws Exception {
    final int caPort = getPort();
    tunnel = new Server();
    ServerConnector connector = new ServerConnector(tunnel);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    tunnel.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(new ServletHolder(new HttpServlet() {
      private HttpManagerServletEngine engine;

      @Override
      public void init() throws ServletException {
        engine = new HttpManagerServletEngine(this, "127.0.0.1", caPort, HttpManagerServletEngine.DEFAULT_MAXIMUM_LIFETIME);
      }

      @Override
      protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        engine.doPost(req, resp);
      }

      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        engine.doGet(req, resp);
      }
    }), "/servlet/ManagerProxyServlet");
    tunnel.setHandler(context);
    tunnel.start();
    return "http://127.0.0.1:" + connector.getLocalPort() + "/servlet/ManagerProxyServlet";
  }

  public void stop() throws Exception {
    if (tunnel != null) {
      tunnel.stop();
    }
    server.close();
  }

  /** One connection: RFC 2510 TCP messages until the client closes it. */
  private void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      while (true) {
        int length;
        try {
          length = in.readInt();
        } catch (EOFException e) {
          return;
        }
        if (length < 1 || length > 4 * 1024 * 1024) {
          return;
        }
        int type = in.readUnsignedByte();
        byte[] value = new byte[length - 1];
        in.readFully(value);
        if (type == 0) {
          frame(out, 5, handle(value));
        } else if (type == 2) {
          frame(out, 3, new byte[] { 0 });
        } else {
          frame(out, 6, ("Unsupported message type " + type).getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (IOException e) {
      // connection gone
    }
  }

  private static void frame(DataOutputStream out, int type, byte[] value) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(value.length + 1);
    d.writeByte(type);
    d.write(value);
    out.write(b.toByteArray());
    out.flush();
  }

  // ------------------------------------------------------------------------------ messages

  /** Answers one DER encoded PKIMessage. */
  byte[] handle(byte[] der) throws IOException {
    PKIMessage request;
    try {
      request = PKIMessage.getInstance(der);
      request.getHeader();
    } catch (RuntimeException e) {
      return error(null, new Refusal("The request is not a PKIX-CMP message", PKIFailureInfo.badDataFormat)).getEncoded();
    }
    try {
      return dispatch(request).getEncoded();
    } catch (Refusal r) {
      return error(request, r).getEncoded();
    } catch (Exception e) {
      return error(request, new Refusal("The CA failed: " + e, PKIFailureInfo.systemFailure)).getEncoded();
    }
  }

  private PKIMessage dispatch(PKIMessage request) throws Exception {
    PKIHeader header = request.getHeader();
    PKIBody body = request.getBody();
    if (header.getProtectionAlg() == null) {
      if (body.getType() == PKIBody.TYPE_GEN_MSG && GenMsgContent.getInstance(body.getContent()).toInfoTypeAndValueArray().length == 0) {
        return new PKIMessage(plainHeader(request), new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(new InfoTypeAndValue[0])));
      }
      throw new Refusal("The request is not protected", PKIFailureInfo.badMessageCheck);
    }
    ProtectedPKIMessage protectedRequest = new ProtectedPKIMessage(new GeneralPKIMessage(request));
    User user;
    boolean mac = protectedRequest.hasPasswordBasedMacProtection();
    if (mac) {
      user = header.getSenderKID() == null ? null
          : users.get(new String(header.getSenderKID().getOctets(), StandardCharsets.UTF_8));
      if (user == null || !protectedRequest.verify(pkMac(), user.authorizationCode)) {
        throw new Refusal("The message's MAC is not valid: wrong reference number or authorization code", PKIFailureInfo.badMessageCheck);
      }
    } else {
      user = userNamed(X500Name.getInstance(header.getSender().getName()));
      if (user == null || user.verification == null
          || !protectedRequest.verify(new JcaContentVerifierProviderBuilder().setProvider(bc).build(user.verification))) {
        throw new Refusal("The message's signature is not valid for a user of this CA", PKIFailureInfo.badMessageCheck);
      }
    }
    PKIBody reply;
    switch (body.getType()) {
      case PKIBody.TYPE_GEN_MSG:
        reply = generalResponse(user, GenMsgContent.getInstance(body.getContent()));
        break;
      case PKIBody.TYPE_INIT_REQ:
        if (!mac || user.state != ADDED) {
          throw new Refusal("An initialization request needs a user in the 'added' state and the MAC", PKIFailureInfo.badRequest);
        }
        reply = issue(request, user, PKIBody.TYPE_INIT_REP, null);
        break;
      case PKIBody.TYPE_CERT_REQ:
        if (user.state != ACTIVE) {
          throw new Refusal("A certification request needs an active user", PKIFailureInfo.badRequest);
        }
        reply = issue(request, user, PKIBody.TYPE_CERT_REP, null);
        break;
      case PKIBody.TYPE_KEY_UPDATE_REQ:
        if (mac || user.state != ACTIVE) {
          throw new Refusal("A key update request must be signed by an active user", PKIFailureInfo.badRequest);
        }
        reply = issue(request, user, PKIBody.TYPE_KEY_UPDATE_REP, user);
        break;
      case PKIBody.TYPE_KEY_RECOVERY_REQ:
        if (!mac || user.state != KEYRECOVER) {
          throw new Refusal("A key recovery request needs a user in the 'keyrecover' state and the MAC", PKIFailureInfo.badRequest);
        }
        reply = recover(request, user);
        break;
      case PKIBody.TYPE_CERT_CONFIRM:
        reply = confirm(request, user);
        break;
      default:
        throw new Refusal("Unsupported message type " + body.getType(), PKIFailureInfo.badRequest);
    }
    ProtectedPKIMessageBuilder builder = responseHeader(request, user);
    builder.setBody(reply);
    if (mac) {
      return builder.build(pkMac().build(user.authorizationCode)).toASN1Structure();
    }
    builder.addCMPCertificate(new JcaX509CertificateHolder(caCert));
    return builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey)).toASN1Structure();
  }

  private PKIMessage error(PKIMessage request, Refusal refusal) {
    PKIStatusInfo status = new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(refusal.getMessage()),
        new PKIFailureInfo(refusal.failInfo));
    return new PKIMessage(plainHeader(request), new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(status)));
  }

  /** An unprotected reply header. */
  private PKIHeader plainHeader(PKIMessage request) {
    PKIHeaderBuilder h = new PKIHeaderBuilder(2, new GeneralName(caName),
        request == null ? new GeneralName(new X500Name("")) : request.getHeader().getSender());
    if (request != null) {
      if (request.getHeader().getTransactionID() != null) {
        h.setTransactionID(request.getHeader().getTransactionID());
      }
      if (request.getHeader().getSenderNonce() != null) {
        h.setRecipNonce(request.getHeader().getSenderNonce());
      }
    }
    h.setSenderNonce(nonce());
    return h.build();
  }

  private ProtectedPKIMessageBuilder responseHeader(PKIMessage request, User user) {
    PKIHeader h = request.getHeader();
    ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(2, new GeneralName(caName),
        user == null ? h.getSender() : new GeneralName(user.name));
    if (h.getTransactionID() != null) {
      b.setTransactionID(h.getTransactionID().getOctets());
    }
    if (h.getSenderNonce() != null) {
      b.setRecipNonce(h.getSenderNonce().getOctets());
    }
    b.setSenderNonce(nonce());
    b.setMessageTime(new Date());
    return b;
  }

  private PKMACBuilder pkMac() {
    return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(bc));
  }

  private byte[] nonce() {
    byte[] n = new byte[16];
    random.nextBytes(n);
    return n;
  }

  private User userNamed(X500Name name) {
    for (User u : users.values()) {
      if (u.name.equals(name)) {
        return u;
      }
    }
    return null;
  }

  // ------------------------------------------------------------------------------ bodies

  /** The user's certificate type (EntrustCertPolicy) and state (EntrustEventInfo), as asked. */
  private PKIBody generalResponse(User user, GenMsgContent asked) {
    List<InfoTypeAndValue> answers = new ArrayList<>();
    for (InfoTypeAndValue itv : asked.toInfoTypeAndValueArray()) {
      if (itv.getInfoType().equals(CERT_POLICY)) {
        answers.add(new InfoTypeAndValue(CERT_POLICY, new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
            certInfoId(CERT_TYPE, 1), new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new DERSequence(certInfoId(VERIFICATION, 1)), new DERSequence(certInfoId(ENCRYPTION, 2)) }) })));
      } else if (itv.getInfoType().equals(EVENT_INFO)) {
        answers.add(new InfoTypeAndValue(EVENT_INFO, new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
            new DERTaggedObject(true, 2, new ASN1Integer(0)), new DERTaggedObject(true, 3, new ASN1Enumerated(user.state)),
            new DERTaggedObject(true, 6, new ASN1Integer(0)) })));
      }
    }
    return new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(answers.toArray(new InfoTypeAndValue[0])));
  }

  /** EntrustCertInfoId: SEQUENCE { name UTF8String, id INTEGER }. */
  private static DERSequence certInfoId(String name, int id) {
    return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new DERUTF8String(name), new ASN1Integer(id) });
  }

  /** The certificate definition a request names in its EntrustCertTypeAndDefn registration information. */
  private static String definition(CertReqMsg msg) throws Refusal {
    AttributeTypeAndValue[] regInfo = msg.getRegInfo();
    for (int i = 0; regInfo != null && i < regInfo.length; i++) {
      if (regInfo[i].getType().equals(CERT_TYPE_AND_DEFN)) {
        ASN1Sequence typeAndDefn = ASN1Sequence.getInstance(regInfo[i].getValue());
        for (int k = 0; k < typeAndDefn.size(); k++) {
          ASN1TaggedObject t = ASN1TaggedObject.getInstance(typeAndDefn.getObjectAt(k));
          if (t.getTagNo() == 1) {
            ASN1Sequence id = ASN1Sequence.getInstance(t.getExplicitBaseObject());
            return ((ASN1UTF8String) id.getObjectAt(0)).getString();
          }
        }
      }
    }
    throw new Refusal("The request does not name a certificate definition", PKIFailureInfo.badRequest);
  }

  /**
   * Issues a certificate for each request: for the client's key, after checking its proof of
   * possession; else for a key pair the CA makes, keeps and returns encrypted to the protocol
   * encryption key. For a key update (updating is the user), each request must name the user's
   * current certificate of its definition in an oldCertID control.
   */
  private PKIBody issue(PKIMessage request, User user, int replyType, User updating) throws Exception {
    CertReqMsg[] messages = CertReqMessages.getInstance(request.getBody().getContent()).toCertReqMsgArray();
    Pending p = new Pending(user);
    List<CertResponse> responses = new ArrayList<>();
    for (CertReqMsg msg : messages) {
      String defn = definition(msg);
      CertificateRequestMessage crm = new CertificateRequestMessage(msg);
      BigInteger id = msg.getCertReq().getCertReqId().getValue();
      if (updating != null) {
        checkOldCertificate(crm, defn, updating);
      }
      SubjectPublicKeyInfo spki = msg.getCertReq().getCertTemplate().getPublicKey();
      if (spki != null) {
        X509Certificate cert = issueCertificate(user, clientKey(crm, spki, defn), defn);
        p.issued.put(id, cert);
        if (VERIFICATION.equals(defn)) {
          p.verification = cert;
        }
        responses.add(new CertResponse(new ASN1Integer(id), new PKIStatusInfo(PKIStatus.granted),
            new CertifiedKeyPair(new CertOrEncCert(cmp(cert))), null));
      } else {
        PublicKey protocolKey = protocolKey(crm);
        KeyPair pair = newKeyPair();
        X509Certificate cert = issueCertificate(user, pair.getPublic(), defn);
        p.issued.put(id, cert);
        p.encryptionKeys.add(new Object[] { cert, pair.getPrivate() });
        responses.add(new CertResponse(new ASN1Integer(id), new PKIStatusInfo(PKIStatus.granted),
            new CertifiedKeyPair(new CertOrEncCert(cmp(cert)), encrypt(pair.getPrivate(), protocolKey), null), null));
      }
    }
    pending.put(key(request), p);
    return new PKIBody(replyType, new CertRepMessage(new CMPCertificate[] { cmp(caCert) }, responses.toArray(new CertResponse[0])));
  }

  /**
   * Recovers the user's keys: a new verification certificate for the client's new key, and every
   * encryption key pair the CA kept, encrypted to the protocol encryption key.
   */
  private PKIBody recover(PKIMessage request, User user) throws Exception {
    CertReqMsg[] messages = CertReqMessages.getInstance(request.getBody().getContent()).toCertReqMsgArray();
    Pending p = new Pending(user);
    ASN1EncodableVector content = new ASN1EncodableVector();
    content.add(new PKIStatusInfo(PKIStatus.granted));
    X509Certificate newSigCert = null;
    PublicKey protocolKey = null;
    for (CertReqMsg msg : messages) {
      String defn = definition(msg);
      CertificateRequestMessage crm = new CertificateRequestMessage(msg);
      SubjectPublicKeyInfo spki = msg.getCertReq().getCertTemplate().getPublicKey();
      if (spki != null && VERIFICATION.equals(defn)) {
        newSigCert = issueCertificate(user, clientKey(crm, spki, defn), defn);
        p.issued.put(msg.getCertReq().getCertReqId().getValue(), newSigCert);
        p.verification = newSigCert;
      } else if (spki == null) {
        protocolKey = protocolKey(crm);
      }
    }
    if (newSigCert != null) {
      content.add(new DERTaggedObject(true, 0, cmp(newSigCert)));
    }
    content.add(new DERTaggedObject(true, 1, new DERSequence(cmp(caCert))));
    if (protocolKey != null && !user.encryptionKeys.isEmpty()) {
      ASN1EncodableVector history = new ASN1EncodableVector();
      for (Object[] k : user.encryptionKeys) {
        history.add(new CertifiedKeyPair(new CertOrEncCert(cmp((X509Certificate) k[0])), encrypt((PrivateKey) k[1], protocolKey), null));
      }
      content.add(new DERTaggedObject(true, 2, new DERSequence(history)));
    }
    pending.put(key(request), p);
    return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, KeyRecRepContent.getInstance(new DERSequence(content)));
  }

  /** Takes the confirmed certificates into the user's record; the user becomes active. */
  private PKIBody confirm(PKIMessage request, User user) throws Exception {
    Pending p = pending.remove(key(request));
    if (p == null || p.user != user) {
      throw new Refusal("No certificates of this user await confirmation in this transaction", PKIFailureInfo.badRequest);
    }
    CertificateConfirmationContent content = CertificateConfirmationContent.fromPKIBody(request.getBody());
    for (CertificateStatus status : content.getStatusMessages()) {
      X509Certificate cert = p.issued.get(status.getCertRequestID());
      if (cert == null || !status.isVerified(new JcaX509CertificateHolder(cert),
          new JcaDigestCalculatorProviderBuilder().setProvider(bc).build())) {
        throw new Refusal("The confirmation names a certificate that was not issued", PKIFailureInfo.badCertId);
      }
      if (status.getStatusInfo() != null && status.getStatusInfo().getStatus().intValue() != PKIStatus.GRANTED) {
        return new PKIBody(PKIBody.TYPE_CONFIRM, new PKIConfirmContent());
      }
    }
    if (p.verification != null) {
      user.verification = p.verification;
    }
    user.encryptionKeys.addAll(p.encryptionKeys);
    user.state = ACTIVE;
    return new PKIBody(PKIBody.TYPE_CONFIRM, new PKIConfirmContent());
  }

  private void checkOldCertificate(CertificateRequestMessage crm, String defn, User user) throws Refusal {
    X509Certificate current = VERIFICATION.equals(defn) ? user.verification
        : user.encryptionKeys.isEmpty() ? null : (X509Certificate) user.encryptionKeys.get(user.encryptionKeys.size() - 1)[0];
    org.bouncycastle.asn1.ASN1Encodable oldCertId = control(crm, CRMFObjectIdentifiers.id_regCtrl_oldCertID);
    if (oldCertId == null || current == null) {
      throw new Refusal("A key update must name the certificate it replaces", PKIFailureInfo.badRequest);
    }
    CertId old = CertId.getInstance(oldCertId);
    if (!old.getSerialNumber().getValue().equals(current.getSerialNumber())) {
      throw new Refusal("The certificate to replace is not the user's current '" + defn + "' certificate", PKIFailureInfo.badCertId);
    }
  }

  /** The client's key, after its proof of possession (a signature over the request) is checked. */
  private PublicKey clientKey(CertificateRequestMessage crm, SubjectPublicKeyInfo spki, String defn) throws Exception {
    if (!crm.hasProofOfPossession() || crm.getProofOfPossessionType() != CertificateRequestMessage.popSigningKey
        || !crm.isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().setProvider(bc).build(spki))) {
      throw new Refusal("The proof of possession of the '" + defn + "' key is not valid", PKIFailureInfo.badPOP);
    }
    return KeyFactory.getInstance(spki.getAlgorithm().getAlgorithm().getId(), bc)
        .generatePublic(new java.security.spec.X509EncodedKeySpec(spki.getEncoded()));
  }

  private PublicKey protocolKey(CertificateRequestMessage crm) throws Exception {
    org.bouncycastle.asn1.ASN1Encodable value = control(crm, CRMFObjectIdentifiers.id_regCtrl_protocolEncrKey);
    if (value == null) {
      throw new Refusal("A key pair the CA makes needs a protocol encryption key to return it with", PKIFailureInfo.badRequest);
    }
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(value);
    return KeyFactory.getInstance("RSA", bc).generatePublic(new java.security.spec.X509EncodedKeySpec(spki.getEncoded()));
  }

  /** The value of a control of the request, or null. */
  private static org.bouncycastle.asn1.ASN1Encodable control(CertificateRequestMessage crm, ASN1ObjectIdentifier type) {
    org.bouncycastle.asn1.crmf.Controls controls = crm.toASN1Structure().getCertReq().getControls();
    AttributeTypeAndValue[] all = controls == null ? new AttributeTypeAndValue[0] : controls.toAttributeTypeAndValueArray();
    for (AttributeTypeAndValue c : all) {
      if (c.getType().equals(type)) {
        return c.getValue();
      }
    }
    return null;
  }

  private KeyPair newKeyPair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", bc);
    g.initialize(2048, random);
    return g.generateKeyPair();
  }

  /** The private key encrypted (AES-128-CBC) with a key wrapped to the protocol encryption key. */
  private EncryptedValue encrypt(PrivateKey key, PublicKey protocolKey) throws Exception {
    return new EncryptedValueBuilder(new JceAsymmetricKeyWrapper(protocolKey).setProvider(bc),
        new JceCRMFEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(bc).build())
        .build(PrivateKeyInfo.getInstance(key.getEncoded()));
  }

  private synchronized X509Certificate issueCertificate(User user, PublicKey key, String defn) throws Exception {
    serial = serial.add(BigInteger.ONE);
    Date now = new Date();
    long lifetime = VERIFICATION.equals(defn) ? verificationLifetime : 2L * 365 * 24 * 3600 * 1000;
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, serial, new Date(now.getTime() - 60000),
        new Date(now.getTime() + lifetime), user.name, key);
    b.addExtension(Extension.keyUsage, true, new KeyUsage(VERIFICATION.equals(defn)
        ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
    X509CertificateHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey));
    return new JcaX509CertificateConverter().setProvider(bc).getCertificate(holder);
  }

  private static CMPCertificate cmp(X509Certificate cert) throws Exception {
    return CMPCertificate.getInstance(cert.getEncoded());
  }

  private static String key(PKIMessage request) throws Refusal {
    if (request.getHeader().getTransactionID() == null) {
      throw new Refusal("The request has no transaction id", PKIFailureInfo.badDataFormat);
    }
    return Base64.getEncoder().encodeToString(request.getHeader().getTransactionID().getOctets());
  }

  // ------------------------------------------------------------------------------ main

  /**
   * args: port [tunnel-port] [--ca ca-cert.pem ca-key.pem] user... where each user is
   * referenceNumber:authorizationCode:distinguished name. Without --ca the CA makes a new test
   * key and prints its certificate.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: CertificateAuthority port [tunnel-port] [--ca ca-cert.pem ca-key.pem] refnum:authcode:dn ...");
      System.exit(2);
    }
    int i = 1;
    int tunnelPort = -1;
    if (args.length > 1 && args[1].matches("\\d+")) {
      tunnelPort = Integer.parseInt(args[1]);
      i = 2;
    }
    CertificateAuthority ca;
    if (args.length > i + 2 && args[i].equals("--ca")) {
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(Files.newInputStream(Paths.get(args[i + 1])));
      String pem = new String(Files.readAllBytes(Paths.get(args[i + 2])), StandardCharsets.US_ASCII)
          .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      ca = new CertificateAuthority(cert, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
      i += 3;
    } else {
      ca = withNewKey("CN=Test CA,O=Test");
    }
    for (; i < args.length; i++) {
      String[] u = args[i].split(":", 3);
      ca.addUser(u[0], u[1], u[2]);
    }
    int port = ca.start(Integer.parseInt(args[0]));
    System.out.println("CA listening on 127.0.0.1:" + port);
    if (tunnelPort >= 0) {
      System.out.println("HTTP tunnel at " + ca.startTunnel(tunnelPort));
    }
    System.out.println("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(ca.caCert.getEncoded())
        + "\n-----END CERTIFICATE-----");
    Thread.currentThread().join();
  }
}
