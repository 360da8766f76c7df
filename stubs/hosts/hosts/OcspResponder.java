// Stand-in for an OCSP responder (RFC 6960) that no test machine has: a small responder built on
// Bouncy Castle's bcpkix behind the JDK's HTTP server on 127.0.0.1. It answers for the
// certificates of one CA, signs with that CA's key, echoes the request nonce, and reports the
// serial numbers it was told are revoked as revoked and all others as good.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OcspResponder {

  private final X509CertificateHolder caCert;
  private final PrivateKey caKey;
  private final String signatureAlgorithm;
  private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
  private HttpServer server;

  /**
   * @param caCert the CA whose certificates this responder answers for; it signs the responses
   * @param caKey the CA's private key
   */
  public OcspResponder(X509Certificate caCert, PrivateKey caKey) throws Exception {
    this.caCert = new JcaX509CertificateHolder(caCert);
    this.caKey = caKey;
    this.signatureAlgorithm = "EC".equals(caKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
  }

  /** Reports the certificate with this serial number as revoked (key compromise) since the date. */
  public void revoke(BigInteger serial, Date since) {
    revoked.put(serial, since);
  }

  /** Starts answering POST requests on 127.0.0.1 at the given port (0 picks a free one). */
  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The URL of the responder, for an OCSP configuration or an AIA extension. */
  public String getURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * Any HTTP method reaches this handler, and only the request body is read. A GET that carries
   * the request in the URL, which RFC 6960 also allows, therefore gets malformedRequest here.
   */
  private void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    try (InputStream in = exchange.getRequestBody()) {
      answer = respond(new OCSPReq(in.readAllBytes())).getEncoded();
    } catch (Exception e) {
      try {
        answer = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
      } catch (Exception f) {
        exchange.sendResponseHeaders(500, -1);
        exchange.close();
        return;
      }
    }
    exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private OCSPResp respond(OCSPReq request) throws Exception {
    DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
    BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caCert.getSubject()));
    Date now = new Date();
    for (Req req : request.getRequestList()) {
      CertificateID id = req.getCertID();
      CertificateStatus status;
      if (!id.matchesIssuer(caCert, digests)) {
        status = new UnknownStatus();
      } else if (revoked.containsKey(id.getSerialNumber())) {
        // Every revoked serial is reported with reason keyCompromise and no other reason.
        status = new RevokedStatus(revoked.get(id.getSerialNumber()), CRLReason.keyCompromise);
      } else {
        status = CertificateStatus.GOOD;
      }
      builder.addResponse(id, status, now, new Date(now.getTime() + 3600_000L));
    }
    Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (nonce != null) {
      builder.setResponseExtensions(new Extensions(nonce));
    }
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
        builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(caKey), null, now));
  }

  /**
   * Starts a responder: {@code OcspResponder <port> <ca-cert.pem> <ca-key.pem> [revoked-serial ...]}
   * (the key in PKCS#8 PEM, the serial numbers in decimal).
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: OcspResponder <port> <ca-cert.pem> <ca-key.pem> [revoked-serial ...]");
      System.exit(2);
    }
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(Files.newInputStream(Paths.get(args[1])));
    OcspResponder responder = new OcspResponder(cert, readKey(args[2], cert.getPublicKey().getAlgorithm()));
    for (int i = 3; i < args.length; i++) {
      responder.revoke(new BigInteger(args[i]), new Date());
    }
    responder.start(Integer.parseInt(args[0]));
    System.out.println("OCSP responder for " + cert.getSubjectX500Principal() + " at " + responder.getURL());
  }

  static PrivateKey readKey(String file, String algorithm) throws Exception {
    String pem = new String(Files.readAllBytes(Paths.get(file)), "US-ASCII");
    String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
  }
}
