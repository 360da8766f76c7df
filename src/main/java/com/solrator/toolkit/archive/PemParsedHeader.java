package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The header of an archive as {@link PemHeader} writes it, read back: the options (from
 * Proc-Type, DEK-Info, MIC-Info and Compress-Info), the content cipher's parameters, the originator
 * certificates, the signature and the wrapped content key of each recipient.
 * <p>
 * The header is read from its stream when {@link #parse()} is first called, up to the length given
 * at construction. With a binary length every byte counts and the body is binary; otherwise the
 * archive is text: line breaks do not count, so an archive whose line ends were converted still
 * reads, and the body is Base64 encoded.
 * <p>
 * The recipient key info maps a key id to the wrapped content key. A key id is the issuer of the
 * recipient's certificate, its DER encoding as an ASCII string, a comma and the decimal serial
 * number of the certificate.
 */
public class PemParsedHeader {
    private InputStream headerStream;
    private int headerLength;
    private boolean useBinaryLength;
    private boolean parsed;

    private PemOptions options;
    private AlgorithmParameterSpec params;
    private X509Certificate verificationCertificate;
    private byte[] signature;
    /**
     * Key id (String) to wrapped content key (byte[]); a repeated key id replaces the earlier key.
     */
    private Map recipientKeyInfo = new HashMap();

    public PemParsedHeader(InputStream headerStream, int headerLength) {
        this.headerStream = headerStream;
        this.headerLength = headerLength;
    }

    /**
     * Whether the header length counts every byte (true) or all but the line breaks (false).
     */
    public void setUseBinaryLength(boolean useBinaryLength) {
        this.useBinaryLength = useBinaryLength;
    }

    /**
     * Reads and parses the header; later calls do nothing.
     *
     * @throws ArchiveException if the header cannot be read or is not a valid archive header
     */
    public void parse() throws ArchiveException {
        // parsed is set only after a header passes every check below.
        if (parsed) {
            return;
        }
        String text;
        try {
            // Reads at most headerLength counted bytes; in text mode line breaks are read but not
            // counted.
            BoundedInputStream in = new BoundedInputStream(headerStream, headerLength, !useBinaryLength);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) >= 0) {
                bytes.write(buffer, 0, n);
            }
            text = Util.toASCIIString(bytes.toByteArray());
        } catch (IOException e) {
            throw new ArchiveException("Could not read the archive header", e);
        }

        options = new PemOptions();
        // a text archive, whose header length leaves out the line breaks, carries its body in Base64
        options.setBase64Encoded(!useBinaryLength);
        // Signed and compressed stay false unless MIC-Info or Compress-Info sets them; only
        // Proc-Type sets encrypted.
        options.setSigned(false);
        options.setCompressed(false);
        boolean procType = false;
        // the certificate last read, and the recipient id whose Key-Info is to follow
        X509Certificate originator = null;
        String recipient = null;

        // CRLF, CR and LF endings split alike. The first empty line ends the header, and anything
        // after it is not read.
        String[] lines = text.split("\r\n|\r|\n");
        int i = 0;
        while (i < lines.length && lines[i].length() > 0) {
            String line = lines[i++];
            int colon = line.indexOf(':');
            // Only the first line can get here without a colon, since later colon-less lines are
            // taken as continuations.
            if (colon < 0) {
                throw new ArchiveException("Bad archive header line: " + line);
            }
            String field = line.substring(0, colon).trim();
            // the value goes on over the following lines that hold no field
            StringBuffer value = new StringBuffer(line.substring(colon + 1).trim());
            // A continuation line that holds a colon would start a new field. Base64 and hex
            // values hold none.
            while (i < lines.length && lines[i].length() > 0 && lines[i].indexOf(':') < 0) {
                // Pieces are trimmed and joined with nothing between, e.g. "AB" and "CD" give
                // "ABCD".
                value.append(lines[i++].trim());
            }
            String v = value.toString();

            if (field.equalsIgnoreCase("Proc-Type")) {
                // Matched exactly: case and spaces in the value count.
                if (v.equals("4,ENCRYPTED")) {
                    options.setEncrypted(true);
                } else if (v.equals("4,MIC-ONLY")) {
                    options.setEncrypted(false);
                } else {
                    throw new ArchiveException("Unsupported archive type: " + v);
                }
                procType = true;
            } else if (field.equalsIgnoreCase("DEK-Info")) {
                parseDekInfo(v);
            } else if (field.equalsIgnoreCase("Originator-Certificate")) {
                try {
                    originator = new X509Certificate(decode(v));
                } catch (Exception e) {
                    throw new ArchiveException("Bad originator certificate in the archive header", e);
                }
                // A Key-Info that follows now belongs to this certificate, not to an earlier
                // recipient.
                recipient = null;
            } else if (field.equalsIgnoreCase("Recipient-ID-Asymmetric")) {
                recipient = keyId(v);
                // A MIC-Info after this line fails, since it needs an originator certificate that
                // no Recipient-ID has followed.
                originator = null;
            } else if (field.equalsIgnoreCase("Key-Info")) {
                int comma = v.indexOf(',');
                // Only RSA-wrapped content keys are read; the wrapped key is what follows the
                // first comma.
                if (comma < 0 || !v.substring(0, comma).trim().equalsIgnoreCase("RSA")) {
                    throw new ArchiveAlgorithmException("Unsupported key protection: " + v);
                }
                byte[] wrappedKey = decode(v.substring(comma + 1));
                if (recipient != null) {
                    recipientKeyInfo.put(recipient, wrappedKey);
                } else if (originator != null) {
                    // the key wrapped for the originator follows the originator's encryption certificate
                    recipientKeyInfo.put(keyId(new X509CertificateWrapper(originator).getHistoryName()), wrappedKey);
                } else {
                    throw new ArchiveException("Key-Info without a certificate or recipient");
                }
            } else if (field.equalsIgnoreCase("MIC-Info")) {
                // MIC-Info: SHA1, <signature algorithm>, <signature>
                String[] parts = v.split(",", 3);
                if (parts.length != 3 || !parts[0].trim().equalsIgnoreCase("SHA1")) {
                    throw new ArchiveAlgorithmException("Unsupported signature: " + v);
                }
                // The signer is the originator certificate read last before this line.
                if (originator == null) {
                    throw new ArchiveException("MIC-Info without an originator certificate");
                }
                verificationCertificate = originator;
                // For an encrypted archive this stays encrypted until decryptSignature is called.
                signature = decode(parts[2]);
                options.setSigned(true);
            } else if (field.equalsIgnoreCase("Compress-Info")) {
                if (!v.equals("CM-1")) {
                    throw new ArchiveAlgorithmException("Unsupported compression: " + v);
                }
                options.setCompressed(true);
            }
            // Content-Domain and the file version need nothing
        }

        if (!procType) {
            throw new ArchiveException("Not an archive header: Proc-Type is missing");
        }
        // An encrypted archive needs a DEK-Info and at least one Key-Info; a MIC-ONLY one needs
        // neither.
        if (options.isEncrypted() && (params == null || recipientKeyInfo.isEmpty())) {
            throw new ArchiveException("The encrypted archive header lacks DEK-Info or Key-Info");
        }
        parsed = true;
    }

    /**
     * DEK-Info: the algorithm, then the IV in hex and, by algorithm, the key length and block size;
     * for RC2 the Base64 of the encoded parameters.
     */
    private void parseDekInfo(String v) throws ArchiveException {
        String[] parts = v.split(",");
        String name = parts[0].trim();
        try {
            // RC2 is read this way only with exactly two parts. RC2-CBC with more parts falls
            // through and is rejected as an unknown algorithm.
            if (name.equals("RC2-CBC") && parts.length == 2) {
                AlgorithmParameters rc2 = AlgorithmParameters.getInstance("RC2");
                rc2.init(decode(parts[1]));
                RC2ParameterSpec spec = rc2.getParameterSpec(RC2ParameterSpec.class);
                // The key length is the effective key bits carried in the RC2 parameters.
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.rc2CBC, spec.getEffectiveKeyBits());
                params = spec;
                return;
            }
            if (parts.length < 2) {
                throw new ArchiveException("Bad DEK-Info in the archive header: " + v);
            }
            ByteArray iv = new ByteArray();
            // The IV is given in hex: 16 hex digits give an 8-byte IV.
            iv.fromHexString(parts[1].trim());
            params = new IvParameterSpec(iv.getArray());
            // A missing key length reads as 0; one that is not a number fails as a bad DEK-Info.
            int keyLength = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
            if (name.equals("AES-CBC")) {
                // 128 and 192 pick those AES variants. Any other length, including 0 when it is
                // missing, picks AES-256 while the given length is kept.
                options.setEncryptionAlgorithm(keyLength == 128 ? AlgorithmID.CipherAlgs.id_aes128_CBC
                        : keyLength == 192 ? AlgorithmID.CipherAlgs.id_aes192_CBC
                        : AlgorithmID.CipherAlgs.id_aes256_CBC, keyLength);
            } else if (name.equals("CAST5-CBC")) {
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.cast5CBC, keyLength);
            } else if (name.equals("CAST3-CBC")) {
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.cast3CBC, keyLength);
            } else if (name.equals("IDEA-CBC")) {
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.ideaCBC, keyLength);
            } else if (name.equals("DES-EDE3-CBC")) {
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.des_EDE3_CBC, keyLength);
            } else if (name.equals("DES-CBC")) {
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.desCBC, keyLength);
            } else {
                throw new ArchiveAlgorithmException("Unknown encryption algorithm: " + name);
            }
        } catch (IOException e) {
            // ArchiveExceptions from above, including ArchiveAlgorithmException, pass through
            // unchanged; other I/O errors are wrapped.
            if (e instanceof ArchiveException) {
                throw (ArchiveException) e;
            }
            throw new ArchiveException("Bad DEK-Info in the archive header: " + v, e);
        } catch (GeneralSecurityException e) {
            throw new ArchiveException("Bad DEK-Info in the archive header: " + v, e);
        } catch (RuntimeException e) {
            throw new ArchiveException("Bad DEK-Info in the archive header: " + v, e);
        }
    }

    /**
     * The key id of a recipient id "Base64 of the issuer's DER encoding,serial number".
     */
    private static String keyId(String recipientId) throws ArchiveException {
        // The serial number follows the last comma, because the Base64 issuer part holds none. A
        // null id is rejected as bad.
        int comma = recipientId == null ? -1 : recipientId.lastIndexOf(',');
        if (comma < 0) {
            throw new ArchiveException("Bad recipient id in the archive header: " + recipientId);
        }
        // The comma stays in the key id: "<Base64 issuer>,1234" becomes the issuer's DER as ASCII
        // followed by ",1234".
        return Util.toASCIIString(decode(recipientId.substring(0, comma))) + recipientId.substring(comma);
    }

    private static byte[] decode(String base64) throws ArchiveException {
        try {
            // Surrounding whitespace is trimmed before decoding.
            return Util.Base64Decode(Util.toASCIIBytes(base64.trim()));
        } catch (IOException e) {
            throw new ArchiveException("Bad Base64 data in the archive header", e);
        }
    }

    /**
     * Decrypts the signature with the content cipher, initialized for decryption.
     */
    void decryptSignature(Cipher cipher) throws GeneralSecurityException {
        // The decrypted bytes replace the stored signature.
        signature = cipher.doFinal(signature);
    }

    public PemOptions getOptions() {
        return options;
    }

    /**
     * @return the parameters of the content cipher (its IV, or the RC2 parameters)
     */
    public AlgorithmParameterSpec getParams() {
        return params;
    }

    /**
     * @return key id to wrapped content key (byte[]), for the originator and each recipient
     */
    public Map getRecipientKeyInfo() {
        return recipientKeyInfo;
    }

    /**
     * @return the signature over the archive content, decrypted once the stream set up decryption
     */
    public byte[] getSignature() {
        return signature;
    }

    public X509Certificate getVerificationCertificate() {
        return verificationCertificate;
    }
}
