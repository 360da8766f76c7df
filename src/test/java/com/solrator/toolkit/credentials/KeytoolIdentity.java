package com.solrator.toolkit.credentials;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A user's PKCS #12 file made by the JDK's keytool in a temporary directory: a CA ("CN=Test CA",
 * basic constraints CA) issues the RSA key pair of "CN=Alice"; the file holds Alice's key with
 * the chain [Alice, CA] and the CA certificate, protected with {@link #PASSWORD}.
 */
public final class KeytoolIdentity {

    public static final String PASSWORD = "Alice-secret1";

    /** The temporary directory, which the tests may write more files to. */
    public final File dir;

    /** Alice's PKCS #12 file. */
    public final File p12;

    private KeytoolIdentity(File dir, File p12) {
        this.dir = dir;
        this.p12 = p12;
    }

    public static KeytoolIdentity make() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("identity").toFile();
        String ca = new File(dir, "ca.p12").getPath();
        String p12 = new File(dir, "alice.p12").getPath();
        String caPem = new File(dir, "ca.pem").getPath();
        String csr = new File(dir, "alice.csr").getPath();
        String cert = new File(dir, "alice.pem").getPath();
        // bc:c adds a critical basic-constraints CA extension; the key usage limits the CA key to
        // signing certificates and CRLs.
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA,O=Test",
                "-ext", "bc:c", "-ext", "ku:c=keyCertSign,cRLSign", "-validity", "30", "-keystore", ca, "-storepass", "ca-secret");
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", ca, "-storepass", "ca-secret", "-file", caPem);
        keytool("-genkeypair", "-alias", "alice", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Alice,O=Test",
                "-validity", "30", "-keystore", p12, "-storepass", PASSWORD);
        keytool("-certreq", "-alias", "alice", "-keystore", p12, "-storepass", PASSWORD, "-file", csr);
        // The CA signs Alice's request. A 30-day validity covers any test run.
        keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", ca, "-storepass", "ca-secret", "-validity", "30",
                "-infile", csr, "-outfile", cert);
        // The CA certificate goes in first so keytool can build the chain [Alice, CA] when the
        // reply is imported below. -noprompt skips the question about trusting a self-signed
        // certificate.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", caPem, "-keystore", p12, "-storepass", PASSWORD);
        // Uses the same alias as the key pair, so keytool takes this as the certificate reply and
        // replaces the self-signed certificate with the chain.
        keytool("-importcert", "-alias", "alice", "-file", cert, "-keystore", p12, "-storepass", PASSWORD);
        return new KeytoolIdentity(dir, new File(p12));
    }

    /**
     * Runs keytool and returns its output.
     */
    public static String keytool(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        // Uses the keytool of the JVM running the tests, not whatever keytool is on the PATH.
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // stderr is merged and all output is read before waitFor. A full pipe then cannot stall
        // keytool, and a failure message carries its errors.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        return out;
    }
}
