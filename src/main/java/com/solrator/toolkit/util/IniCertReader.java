package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

/**
 * Reads the trusted certificates listed in an INI file (such as the CA certificates that secure
 * LDAP connections are checked against).
 * <p>
 * They are the entries of the section <code>[Trusted Certificates]</code>, one certificate per
 * entry, whatever the entry names: each value is the Base64 of the DER certificate in the single
 * line form of {@link PEMString} (long values continue over several lines, see IniFile), or the
 * same with the <code>-----BEGIN CERTIFICATE-----</code> armour.
 */
public final class IniCertReader {

    /** The section that lists the certificates. */
    static final String SECTION = "Trusted Certificates";

    private static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.util.IniCertReader", "IniCertReader");

    private IniCertReader() {
    }

    /**
     * Entries that are not a certificate, or whose encoding is longer than maxLength bytes, are
     * left out (and traced).
     *
     * @param iniFile the INI file
     * @param maxLength the largest certificate encoding accepted, in bytes
     * @return the certificates in the order of the entries, or null if there are none
     */
    public static X509Certificate[] readPEMCerts(IniFile iniFile, int maxLength) {
        // Each entry is read as "name=value".
        Vector entries = iniFile.getSection(SECTION);
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new IllegalStateException("No X.509 certificate factory is installed", e);
        }
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            // The first '=' ends the name, so Base64 padding '=' stays in the value.
            int eq = entry.indexOf('=');
            String name = entry.substring(0, eq);
            String value = entry.substring(eq + 1).trim();
            try {
                byte[] encoding;
                // Armoured text is passed to the X.509 factory as it is. The length limit then
                // counts the armoured characters, not the DER bytes.
                if (value.startsWith("-----BEGIN")) {
                    encoding = value.getBytes(StandardCharsets.US_ASCII);
                } else {
                    // The MIME decoder skips characters outside the Base64 alphabet, such as line
                    // breaks left by continued lines.
                    encoding = Base64.getMimeDecoder().decode(new PEMString(value).getPemString());
                }
                if (encoding.length > maxLength) {
                    log.trace("Certificate '" + name + "' in [" + SECTION + "] is longer than "
                            + maxLength + " bytes; left out");
                    continue;
                }
                certs.add((X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(encoding)));
            } catch (CertificateException | IllegalArgumentException e) {
                log.trace("Entry '" + name + "' in [" + SECTION + "] is no certificate; left out", e);
            }
        }
        // An empty result gives null, not an empty array.
        return certs.isEmpty() ? null : certs.toArray(new X509Certificate[certs.size()]);
    }
}
