package iaik.asn1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A self-signed EC certificate made by the JDK's keytool into a temporary directory, in DER and
 * in PEM form, for the tests.
 */
public final class KeytoolCertificate {

  /** The subject (and issuer) of the certificate, as RFC 2253 prints it. */
  public static final String DN = "CN=Test User+UID=tu,OU=Dev\\, QA,O=Example Corp,C=US";

  public final byte[] der;
  public final byte[] pem;

  private KeytoolCertificate(byte[] der, byte[] pem) {
    this.der = der;
    this.pem = pem;
  }

  /**
   * Runs keytool three times: it makes the key pair in a PKCS#12 store, then exports the
   * certificate once as DER and once with -rfc as PEM. All files are read before anything is
   * deleted.
   */
  public static KeytoolCertificate make() throws IOException, InterruptedException {
    File dir = Files.createTempDirectory("keytool").toFile();
    File ks = new File(dir, "ks.p12");
    File der = new File(dir, "cert.der");
    File pem = new File(dir, "cert.pem");
    keytool("-genkeypair", "-alias", "t", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", DN, "-ext", "san=dns:example.com,ip:127.0.0.1",
        "-keystore", ks.getPath(), "-storepass", "changeit", "-validity", "10");
    keytool("-exportcert", "-alias", "t", "-keystore", ks.getPath(), "-storepass", "changeit",
        "-file", der.getPath());
    keytool("-exportcert", "-rfc", "-alias", "t", "-keystore", ks.getPath(),
        "-storepass", "changeit", "-file", pem.getPath());
    KeytoolCertificate c = new KeytoolCertificate(Files.readAllBytes(der.toPath()),
        Files.readAllBytes(pem.toPath()));
    // The directory comes last because a directory is removed only once it is empty. The results
    // of delete are ignored.
    for (File f : new File[] { ks, der, pem, dir }) {
      f.delete();
    }
    return c;
  }

  private static void keytool(String... args) throws IOException, InterruptedException {
    String[] cmd = new String[args.length + 1];
    // Uses the keytool of the JDK that runs the tests.
    cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, cmd, 1, args.length);
    // Merging stderr into stdout lets one read drain all output before waitFor, so the process
    // cannot block on a full pipe. The text goes into the exception.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed: " + new String(out));
    }
  }
}
