// Stand-in for a roaming profile server that no test machine has, written from the toolkit's roaming
// client (com.solrator.toolkit.roaming): framed messages with a 12-byte header (signature, operation
// code, message type, body length). On its plain port it answers the version request (3/7 -> 3/8) and
// the SPEKE login that hands out a user's files (1/1 .. 1/4); on its TLS port (client certificates
// from the trusted CA required) it takes registrations and updates (4/9 -> 4/10), deregistrations
// (2/5 -> 2/6) and privileged updates of another user's files (5/11 -> 5/12). It keeps a file store
// per user in memory, with the SPEKE token and file algorithm sent at registration. Binds to 127.0.0.1.
package hosts;

import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public class RoamingServer {

  /** The signature of this server's headers: the current (6.0) protocol, encrypted login. */
  private static final byte[] SIGNATURE = { 0, 1 };
  private static final String PRIVILEGED_POLICY = "1.2.840.113533.7.75.3";
  private static final String CAST5_CBC = "1.2.840.113533.7.66.10";
  private static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
  private static final String IDEA_CBC = "1.3.6.1.4.1.188.7.1.1.2";
  private static final BigInteger P = new SPEKEParameterSpec(BigInteger.ONE).getP();
  private static final int P_LENGTH = 128;

  /** A user's store: the certificate subject that owns it, the SPEKE token, algorithm and files. */
  private static final class Account {
    String owner;
    byte[] token;
    AlgorithmIdentifier algorithm;
    final Map<ASN1ObjectIdentifier, byte[]> files = new LinkedHashMap<>();
  }

  private final Map<String, Account> accounts = new ConcurrentHashMap<>();
  private final SSLContext tls;
  private final BouncyCastleProvider bc = new BouncyCastleProvider();
  private final SecureRandom random = new SecureRandom();
  private ServerSocket plain;
  private SSLServerSocket secure;

  /**
   * @param chain the server's certificate chain; its first certificate must carry the roaming server
   *     purpose (extended key usage 1.2.840.113533.7.74.1)
   * @param key the server's private key
   * @param trusted the CA certificates whose users may register and update
   */
  public RoamingServer(X509Certificate[] chain, PrivateKey key, X509Certificate... trusted) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("server", key, new char[0], chain);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, new char[0]);
    KeyStore anchors = KeyStore.getInstance("PKCS12");
    anchors.load(null, null);
    for (int i = 0; i < trusted.length; i++) {
      anchors.setCertificateEntry("ca" + i, trusted[i]);
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(anchors);
    tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
  }

  /** Starts listening on 127.0.0.1 (0 picks free ports). */
  public void start(int plainPort, int tlsPort) throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    plain = new ServerSocket(plainPort, 50, loopback);
    secure = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
    secure.setNeedClientAuth(true);
    accept(plain, false);
    accept(secure, true);
  }

  public int getPort() {
    return plain.getLocalPort();
  }

  public int getTlsPort() {
    return secure.getLocalPort();
  }

  /** Whether a user of this name is registered. */
  public boolean isRegistered(String userId) {
    return accounts.containsKey(userId.toLowerCase(Locale.ROOT));
  }

  public void stop() throws IOException {
    plain.close();
    secure.close();
  }

  private void accept(ServerSocket server, boolean secured) {
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          Thread c = new Thread(() -> serve(s, secured), "roaming-connection");
          c.setDaemon(true);
          c.start();
        } catch (IOException e) {
          // closed
        }
      }
    }, "roaming-server");
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket socket, boolean secured) {
    try (Socket s = socket) {
      s.setSoTimeout(60000);
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      String subject = null;
      X509Certificate client = null;
      if (secured) {
        client = (X509Certificate) ((SSLSocket) s).getSession().getPeerCertificates()[0];
        subject = client.getSubjectX500Principal().getName();
      }
      Frame f;
      while ((f = Frame.read(in)) != null) {
        if (!secured && f.op == 3 && f.type == 7) {
          send(out, 3, 8, result(0, 0, "OK"));
        } else if (!secured && f.op == 1 && f.type == 1) {
          login(f, in, out);
          return;
        } else if (secured && f.op == 4 && f.type == 9) {
          send(out, 4, 10, update(subject, null, ASN1Sequence.getInstance(f.body)));
        } else if (secured && f.op == 2 && f.type == 5) {
          send(out, 2, 6, deregister(subject, string(ASN1Primitive.fromByteArray(f.body))));
        } else if (secured && f.op == 5 && f.type == 11) {
          ASN1Sequence request = ASN1Sequence.getInstance(f.body);
          byte[] answer = hasPolicy(client, PRIVILEGED_POLICY)
              ? update(null, string(request.getObjectAt(0)), ASN1Sequence.getInstance(request.getObjectAt(1)))
              : result(1, 2, "Not permitted to update another user's files");
          send(out, 5, 12, answer);
        } else {
          return;
        }
      }
    } catch (Exception e) {
      // the connection ends
    }
  }

  /** The SPEKE login: 1/1 user and public value, 1/2 ours and proof, 1/3 client proof, 1/4 files. */
  private void login(Frame request, InputStream in, OutputStream out) throws Exception {
    ASN1Sequence seq = ASN1Sequence.getInstance(request.body);
    Account account = accounts.get(string(seq.getObjectAt(0)).toLowerCase(Locale.ROOT));
    byte[] clientValue = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
    if (account == null || account.token == null) {
      send(out, 1, 2, result(1, 1, "Unknown user"));
      return;
    }
    BigInteger s = new BigInteger(1, account.token);
    BigInteger q = new BigInteger(1, Arrays.copyOfRange(clientValue, 1, clientValue.length));
    if (q.compareTo(BigInteger.ONE) <= 0 || q.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
      send(out, 1, 2, result(1, 3, "Invalid public value"));
      return;
    }
    BigInteger r = new BigInteger(200, random).setBit(199);
    byte[] ours = new byte[P_LENGTH + 1];
    ours[0] = 0x03;
    System.arraycopy(BigIntegers.asUnsignedByteArray(P_LENGTH, s.modPow(r, P)), 0, ours, 1, P_LENGTH);
    byte[] k = BigIntegers.asUnsignedByteArray(P_LENGTH, q.modPow(r, P));
    send(out, 1, 2, concat(result(0, 0, "OK"),
        der(new DEROctetString(ours), new DEROctetString(proof((byte) 2, k)))));

    Frame f = Frame.read(in);
    if (f == null || f.op != 1 || f.type != 3) {
      return;
    }
    SessionCipher cipher = new SessionCipher(account.algorithm, k);
    byte[] clientProof = ASN1OctetString.getInstance(cipher.run(Cipher.DECRYPT_MODE, f.body)).getOctets();
    if (!MessageDigest.isEqual(clientProof, proof((byte) 1, k))) {
      send(out, 1, 4, cipher.run(Cipher.ENCRYPT_MODE, result(1, 4, "Authentication failed")));
      return;
    }
    ASN1EncodableVector files = new ASN1EncodableVector();
    synchronized (account) {
      for (Map.Entry<ASN1ObjectIdentifier, byte[]> e : account.files.entrySet()) {
        files.add(new DERSequence(new ASN1Encodable[] { e.getKey(), new ASN1Enumerated(1), new DEROctetString(e.getValue()) }));
      }
    }
    send(out, 1, 4, cipher.run(Cipher.ENCRYPT_MODE, concat(result(0, 0, "OK"), new DERSequence(files).getEncoded(ASN1Encoding.DER))));
  }

  /**
   * Applies a CombinedUpdateRegReq: [userId BMPString] [sharedSecret OCTET STRING] AlgorithmIdentifier
   * EntrustFiles. With a user ID it registers (or updates the owner's own store); without, the store
   * of the client certificate's subject is updated. A privileged update names the store.
   */
  private byte[] update(String subject, String named, ASN1Sequence request) {
    int i = 0;
    String userId = null;
    byte[] token = null;
    if (request.getObjectAt(i) instanceof DERBMPString) {
      userId = string(request.getObjectAt(i++)).toLowerCase(Locale.ROOT);
    }
    if (request.getObjectAt(i) instanceof ASN1OctetString) {
      token = ASN1OctetString.getInstance(request.getObjectAt(i++)).getOctets();
    }
    AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(request.getObjectAt(i++));
    ASN1Sequence files = ASN1Sequence.getInstance(request.getObjectAt(i));

    Account account;
    synchronized (accounts) {
      if (named != null) {
        account = accounts.get(named.toLowerCase(Locale.ROOT));
      } else if (userId != null) {
        account = accounts.get(userId);
        if (account != null && !account.owner.equals(subject)) {
          return result(1, 2, "The user ID is registered to another user");
        }
        if (account == null) {
          if (token == null) {
            return result(1, 3, "A registration needs a shared secret");
          }
          account = new Account();
          account.owner = subject;
          accounts.put(userId, account);
        }
      } else {
        account = null;
        for (Account a : accounts.values()) {
          if (a.owner.equals(subject)) {
            account = a;
          }
        }
      }
    }
    if (account == null) {
      return result(1, 1, "Unknown user");
    }
    synchronized (account) {
      if (token != null) {
        account.token = token;
      }
      account.algorithm = algorithm;
      for (int n = 0; n < files.size(); n++) {
        ASN1Sequence file = ASN1Sequence.getInstance(files.getObjectAt(n));
        ASN1ObjectIdentifier type = ASN1ObjectIdentifier.getInstance(file.getObjectAt(0));
        if (ASN1Enumerated.getInstance(file.getObjectAt(1)).intValueExact() == 2) {
          account.files.remove(type);
        } else {
          account.files.put(type, ASN1OctetString.getInstance(file.getObjectAt(2)).getOctets());
        }
      }
    }
    return result(0, 0, "OK");
  }

  private byte[] deregister(String subject, String userId) {
    String key = userId.toLowerCase(Locale.ROOT);
    synchronized (accounts) {
      Account account = accounts.get(key);
      if (account == null) {
        return result(1, 1, "Unknown user");
      }
      if (!account.owner.equals(subject)) {
        return result(1, 2, "Not permitted to deregister this user");
      }
      accounts.remove(key);
    }
    return result(0, 0, "OK");
  }

  /** The session cipher: the user's file algorithm, keyed by X9.63 (SHA-1) from the SPEKE secret. */
  private final class SessionCipher {
    private final Cipher cipher;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    SessionCipher(AlgorithmIdentifier algorithm, byte[] secret) throws Exception {
      String oid = algorithm.getAlgorithm().getId();
      String name;
      int length;
      byte[] ivBytes = new byte[8];
      ASN1Encodable params = algorithm.getParameters();
      if (CAST5_CBC.equals(oid)) {
        name = "CAST5";
        ASN1Sequence p = ASN1Sequence.getInstance(params);
        length = ASN1Integer.getInstance(p.getObjectAt(p.size() - 1)).intValueExact() / 8;
        if (p.size() == 2) {
          ivBytes = ASN1OctetString.getInstance(p.getObjectAt(0)).getOctets();
        }
      } else if (DES_EDE3_CBC.equals(oid) || IDEA_CBC.equals(oid)) {
        name = DES_EDE3_CBC.equals(oid) ? "DESede" : "IDEA";
        length = DES_EDE3_CBC.equals(oid) ? 24 : 16;
        ivBytes = ASN1OctetString.getInstance(params).getOctets();
      } else {
        throw new IOException("Unsupported file algorithm " + oid);
      }
      KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA1Digest());
      kdf.init(new KDFParameters(secret, null));
      byte[] k = new byte[length];
      kdf.generateBytes(k, 0, k.length);
      cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding", bc);
      key = new SecretKeySpec(k, name);
      iv = new IvParameterSpec(ivBytes);
    }

    byte[] run(int mode, byte[] data) throws Exception {
      cipher.init(mode, key, iv);
      return cipher.doFinal(data);
    }
  }

  private static boolean hasPolicy(X509Certificate cert, String policy) throws IOException {
    byte[] ext = cert.getExtensionValue("2.5.29.32");
    if (ext == null) {
      return false;
    }
    CertificatePolicies policies = CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets());
    for (PolicyInformation info : policies.getPolicyInformation()) {
      if (info.getPolicyIdentifier().getId().equals(policy)) {
        return true;
      }
    }
    return false;
  }

  /** RoamResult ::= SEQUENCE { resultCode INTEGER, errorCode INTEGER, resultMessage BMPString } */
  private static byte[] result(int code, int error, String message) {
    return der(new ASN1Integer(code), new ASN1Integer(error), new DERBMPString(message));
  }

  private static byte[] der(ASN1Encodable... items) {
    try {
      return new DERSequence(items).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String string(ASN1Encodable e) {
    return ((ASN1String) e).getString();
  }

  private static byte[] proof(byte label, byte[] secret) throws Exception {
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    sha1.update(label);
    return sha1.digest(secret);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  private static void send(OutputStream out, int op, int type, byte[] body) throws IOException {
    ByteArrayOutputStream frame = new ByteArrayOutputStream(12 + body.length);
    frame.write(SIGNATURE);
    frame.write(new byte[] { (byte) (op >>> 8), (byte) op });
    for (int v : new int[] { type, body.length }) {
      frame.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
    }
    frame.write(body);
    out.write(frame.toByteArray());
    out.flush();
  }

  /** A received message: operation code, message type and body. */
  private static final class Frame {
    int op;
    int type;
    byte[] body;

    static Frame read(InputStream in) throws IOException {
      DataInputStream data = new DataInputStream(in);
      byte[] header = new byte[12];
      try {
        data.readFully(header);
      } catch (EOFException e) {
        return null;
      }
      DataInputStream h = new DataInputStream(new ByteArrayInputStream(header, 2, 10));
      Frame f = new Frame();
      f.op = h.readUnsignedShort();
      f.type = h.readInt();
      int length = h.readInt();
      if (length < 0 || length > (16 << 20)) {
        throw new IOException("Invalid body length " + length);
      }
      f.body = new byte[length];
      data.readFully(f.body);
      return f;
    }
  }

  /**
   * Starts a server: {@code RoamingServer <port> <tls-port> <server-cert.pem> <server-key.pem>
   * <ca-cert.pem> [more CA certificates]} (the key in PKCS#8 PEM; the server certificate carries the
   * roaming server purpose and is issued by the first CA).
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 5) {
      System.err.println("usage: RoamingServer <port> <tls-port> <server-cert.pem> <server-key.pem> <ca-cert.pem> ...");
      System.exit(2);
    }
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    X509Certificate cert = (X509Certificate) cf.generateCertificate(Files.newInputStream(Paths.get(args[2])));
    X509Certificate[] cas = new X509Certificate[args.length - 4];
    for (int i = 4; i < args.length; i++) {
      cas[i - 4] = (X509Certificate) cf.generateCertificate(Files.newInputStream(Paths.get(args[i])));
    }
    String pem = new String(Files.readAllBytes(Paths.get(args[3])), "US-ASCII")
        .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    byte[] pkcs8 = Base64.getDecoder().decode(pem);
    String alg = cert.getPublicKey().getAlgorithm();
    PrivateKey key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    X509Certificate[] chain = new X509Certificate[] { cert, cas[0] };
    RoamingServer server = new RoamingServer(chain, key, cas);
    server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    System.out.println("Roaming server on 127.0.0.1:" + server.getPort() + " (TLS " + server.getTlsPort() + ")");
    Thread.currentThread().join();
  }
}
