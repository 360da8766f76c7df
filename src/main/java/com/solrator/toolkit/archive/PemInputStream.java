package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.security.crypto.CipherInputStream;
import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64InputStream;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

/**
 * This stream reads the Entrust Archive file format. Depending on the header options the data is base 64 decoded,
 * decrypted and decompressed while it is read.
 * 
 * If the archive is signed, the signature is verified when the stream is closed; the result is available from
 * {@link #isSignatureValid()} afterwards.
 */
public class PemInputStream extends FilterInputStream {
    private KeyAndCertificateSource keySource;
    private PemParsedHeader header;
    private Signature signature;

    private PrivateKey privateKey;
    private String keyId;
    private Cipher cipher;
    private boolean streamsReady;
    private boolean closed;
    private boolean headerParsed;
    private boolean signatureValid;

    private SignatureException signatureException;

    /**
     * Creates a PEM stream from the source data in <code>stream</code>, with the
     * header read from <code>headerStream</code>, of length
     * <code>headerLength</code> bytes. Decryption keys are taken from
     * <code>keySource</code>.
     */
    public PemInputStream(KeyAndCertificateSource keySource, InputStream stream, boolean useBinaryLength,
            InputStream headerStream, int headerLength) {
        super(stream);
        // Only the header object is created here; parsing waits until the first read or getHeader.
        header = new PemParsedHeader(headerStream, headerLength);
        header.setUseBinaryLength(useBinaryLength);
        this.keySource = keySource;
    }

    /**
     * Creates a PEM stream from the source data in <code>stream</code>, with the
     * header read from <code>headerStream</code>, of length
     * <code>headerLength</code> bytes.
     * <p>
     * No key source is used; for encrypted archives the decryption key must be
     * supplied with {@link #setDecryptionKey(PrivateKey, String)}.
     */
    public PemInputStream(InputStream stream, boolean useBinaryLength, InputStream headerStream, int headerLength) {
        super(stream);
        header = new PemParsedHeader(headerStream, headerLength);
        header.setUseBinaryLength(useBinaryLength);
    }

    /**
     * The header stays null until setHeader is called, and read, close and getHeader all rely on
     * it.
     */
    PemInputStream(KeyAndCertificateSource keySource, InputStream stream) {
        super(stream);
        this.keySource = keySource;
    }

    @Override
    public int read() throws IOException {
        ensureOpen();
        // The stream chain is built lazily, so setDecryptionKey still takes effect if called
        // before the first read.
        if (!streamsReady) {
            prepareStreams();
        }
        int b = in.read();
        // in has been replaced by the decode, decrypt and inflate chain, so the signature covers
        // the final output bytes, not the stored ones.
        if (b >= 0 && header.getOptions().isSigned()) {
            try {
                signature.update((byte) (b & 0xff));
            } catch (SignatureException se) {
                throw new ArchiveException("Could not calculate signature on protected message", se);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        if (!streamsReady) {
            prepareStreams();
        }
        int n = in.read(b, off, len);
        // End of stream (-1) and empty reads add nothing to the signature.
        if (n > 0 && header.getOptions().isSigned()) {
            try {
                signature.update(b, off, n);
            } catch (SignatureException se) {
                throw new ArchiveException("Could not calculate signature on Entrust Archive", se);
            }
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        if (in == null || closed) {
            return 0;
        } else {
            return in.available() > 0 ? 1 : 0;
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Closing in closes the whole wrapper chain down to the source stream.
        in.close();
        // Set before verification, so a second close returns at once even if verifier setup throws
        // below.
        this.closed = true;

        try {
            if (header.getOptions().isSigned()) {
                // The signature covers only bytes read before close. If nothing was read, the
                // verifier is created here and checks an empty input.
                if (signature == null) {
                    initSignatureVerifier();
                }
                // A mismatch gives false. A SignatureException is kept for getSignatureException
                // instead of being thrown.
                signatureValid = signature.verify(header.getSignature());
            }
        } catch (SignatureException se) {
            signatureException = se;
            signatureValid = false;
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        // no mark support for PEM streams
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Marks the header as parsed so prepareStreams and loadHeader do not parse it again.
     */
    void setHeader(PemParsedHeader header) {
        this.header = header;
        this.headerParsed = true;
    }

    // sets up the chain of streams: decode, decrypt, decompress
    private void prepareStreams() throws IOException {
        if (!headerParsed) {
            header.parse();
        }
        if (streamsReady) {
            return;
        }

        PemOptions options = header.getOptions();
        if (options.isSigned()) {
            initSignatureVerifier();
        }

        // The wrapping order fixes the read order: base 64 decoding first, then decryption, then
        // inflation. The stored data must have been produced in the reverse order.
        if (options.isBase64Encoded()) {
            in = new Base64InputStream(in);
        }
        if (options.isEncrypted()) {
            initDecryption();
            in = new CipherInputStream(in, cipher);
        }
        if (options.isCompressed()) {
            in = new InflaterInputStream(in);
        }
        streamsReady = true;
    }

    // parses the header if that has not been done yet
    private void loadHeader() throws ArchiveException {
        if (!headerParsed) {
            header.parse();
        }
        headerParsed = true;
    }

    /**
     * A key source takes precedence; the key set by setDecryptionKey is used only when no key
     * source exists.
     */
    private void initDecryption() throws ArchiveException {
        PrivateKey decryptionKey = null;
        byte[] encryptedKey;
        if (keySource != null) {
            // we have a source, we're in 'conventional' decryption mode
            String keyIDString = null;

            Iterator keys = header.getRecipientKeyInfo().keySet().iterator();
            while (keys.hasNext()) {
                keyIDString = (String) keys.next();
                
                // Entries are split at the last comma, so a subject name containing commas stays
                // whole. For example, "CN=A,O=B,12345" gives subject "CN=A,O=B" and serial
                // "12345".
                int i = keyIDString.lastIndexOf(',');
                String subjectID = keyIDString.substring(0, i);
                String algSerialNo = keyIDString.substring(i + 1);
                
                byte[] subjectBytes = Util.toASCIIBytes(subjectID);
                try {
                    Name name;
                    name = new Name(subjectBytes);
                    BigInteger certSerialNo = new BigInteger(algSerialNo);
                    decryptionKey = keySource.getDecryptionKey(name, certSerialNo);                     
                } catch (CodingException e) {
                } catch (NumberFormatException e) {                    
                }
                
                if (decryptionKey != null)
                    break;
            }

            if (decryptionKey == null) {
                throw new ArchiveException("Cannot decrypt archive: not on recipient list");
            }

            // The loop stops at the first entry the key source has a key for, so keyIDString names
            // that matched entry here.
            encryptedKey = (byte[]) header.getRecipientKeyInfo().get(keyIDString);
        } else if (privateKey != null && keyId != null) {
            // we have a decryption key, we're in immediate decryption mode            
            decryptionKey = privateKey;
            // The key id must equal a recipient key info entry exactly.
            encryptedKey = (byte[]) header.getRecipientKeyInfo().get(this.keyId);
            if (encryptedKey == null) {
                throw new ArchiveException("Cannot find decryption key matching key id");
            }
        } else {
            throw new ArchiveException("Cannot decrypt stream, no decryption key available");
        }

        try {
            // The content key is RSA-wrapped with PKCS#1 padding, so the recipient private key
            // must be an RSA key.
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, decryptionKey);
            ByteArray contentKey = new ByteArray(rsaCipher.doFinal(encryptedKey));

            // the content encryption algorithm from the header options
            AlgorithmID AlgA = header.getOptions().getEncryptionAlgorithm();
            SecretKey jcaKey = new SecretKey(contentKey.getArray(), AlgA.getJCAKeyName());
            // Clears the ByteArray holding the unwrapped key once the SecretKey has been built
            // from it.
            contentKey.wipe();

            cipher = AlgA.getCipherInstance();
            cipher.init(Cipher.DECRYPT_MODE, jcaKey, header.getParams(), null);

            if (header.getOptions().isSigned()) {
                // the header uses this cipher, so a fresh one is set up for the stream
                header.decryptSignature(cipher); 
                // It is re-initialised with the same key and header parameters, so stream
                // decryption starts from the initial state.
                cipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
                cipher.init(Cipher.DECRYPT_MODE, jcaKey, header.getParams(), null);
            }
        } catch (GeneralSecurityException e) {
            throw new ArchiveException("Could not decrypt symmetric key: " + e.getMessage(), e);
        }
    }

    /**
     * The digest is always SHA-1. The RSA, DSA or ECDSA variant is picked from the verification
     * certificate's key algorithm.
     */
    private void initSignatureVerifier() throws ArchiveException {
        String algorithm = header.getVerificationCertificate().getPublicKey().getAlgorithm();
        try {
            if (algorithm.equalsIgnoreCase("RSA")) {
                signature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
            } else if (algorithm.equalsIgnoreCase("DSA")) {
                signature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
            } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
                signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
            }
            if (signature != null) {
                signature.initVerify(header.getVerificationCertificate().getPublicKey());
            }
        } catch (Exception gse) {
            throw new ArchiveException("Entrust Archive signature verification setup failed", gse);
        }
        // This check is outside the try block, so an unsupported algorithm surfaces as
        // ArchiveAlgorithmException rather than wrapped in ArchiveException.
        if (signature == null) {
            throw new ArchiveAlgorithmException("Entrust Archive signature verification seup failed, the signature algorithm " + algorithm + " is not supported");
        }
    }

    private void ensureOpen() throws ArchiveException {
        if (in == null || closed) {
            throw new ArchiveException("Cannot perform stream operations, stream has been closed.");
        }
    }

    /**
     * Returns <code>true</code> if the Entrust Archive signature check was successful, or <code>false</code> if the check
     * failed or could not be performed. Updated when the stream is closed.
     * 
     */
    public boolean isSignatureValid() {
        // Stays false until close has run verification.
        return signatureValid;
    }

    /**
     * Returns any signature algorithm exception that caused the signature verification to fail.
     */
    public SignatureException getSignatureException() {
        return signatureException;
    }

    /**
     * Returns the parsed header of an Entrust Archive.
     */
    public PemParsedHeader getHeader() throws ArchiveException {
        // Throws once the stream is closed; the header must be fetched before close.
        ensureOpen();
        loadHeader();
        return header;
    }

    /**
     * Set the decryption key and key id for the recipient of this archive to use if the PEM stream is encrypted
     * and no key source is available.
     * <p>
     * The key id must match an entry in the recipient key info of the header.
     * 
     * @param key private key used to decrypt the symmetric key of the archive
     * @param keyId id of the key, must match the recipient key info
     */
    public void setDecryptionKey(PrivateKey key, String keyId) {
        // Only used when there is no key source, and it must be set before the first read.
        this.privateKey = key;
        this.keyId = keyId;
    }
}
