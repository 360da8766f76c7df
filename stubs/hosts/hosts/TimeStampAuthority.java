// Stand-in for a Time-Stamp Authority (RFC 3161) that no test machine has: Bouncy Castle's TSP
// classes (bcpkix) behind the JDK's HTTP server on 127.0.0.1. It answers time-stamp queries sent
// by POST with tokens signed by the given TSA key, carrying the TSA certificate when asked and an
// ESS signing-certificate attribute (RFC 2634, with a SHA-1 certificate hash).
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
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampAuthority {

  /** The policy the tokens are issued under: an OID of the UUID arc (X.667) for this stand-in. */
  public static final String POLICY = "2.25.271902412353262345398812393712304590853";

  private final TimeStampResponseGenerator generator;
  private final AtomicLong serial = new AtomicLong(1);
  private HttpServer server;

  /**
   * @param tsaCert the TSA certificate (extended key usage timeStamping)
   * @param tsaKey its private key
   */
  public TimeStampAuthority(X509Certificate tsaCert, PrivateKey tsaKey) throws Exception {
    String algorithm = "EC".equals(tsaKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
        new JcaSimpleSignerInfoGeneratorBuilder().build(algorithm, tsaKey, tsaCert),
        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
        new ASN1ObjectIdentifier(POLICY));
    tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
    generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
  }

  /** Starts answering on 127.0.0.1 at the given port (0 picks a free one). */
  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    try (InputStream in = exchange.getRequestBody()) {
      TimeStampRequest request = new TimeStampRequest(in.readAllBytes());
      TimeStampResponse response = generator.generate(request,
          BigInteger.valueOf(serial.getAndIncrement()), new Date());
      answer = response.getEncoded();
    } catch (Exception e) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  /** Starts a TSA: {@code TimeStampAuthority <port> <tsa-cert.pem> <tsa-key.pem>} (the key in PKCS#8 PEM). */
  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("usage: TimeStampAuthority <port> <tsa-cert.pem> <tsa-key.pem>");
      System.exit(2);
    }
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(Files.newInputStream(Paths.get(args[1])));
    TimeStampAuthority tsa = new TimeStampAuthority(cert,
        OcspResponder.readKey(args[2], cert.getPublicKey().getAlgorithm()));
    tsa.start(Integer.parseInt(args[0]));
    System.out.println("Time-Stamp Authority " + cert.getSubjectX500Principal() + " at " + tsa.getURL());
  }
}
