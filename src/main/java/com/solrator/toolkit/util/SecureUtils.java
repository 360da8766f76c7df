package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.EntrustProviderMissingException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * Helpers for handling secrets: wiping arrays, converting characters to bytes without building
 * Strings, and getting JCA engines.
 * <p>
 * The engine getters take the implementation from the toolkit's provider (looked up by its
 * registered name, PROVIDER_NAME) when it is installed and offers the algorithm; otherwise from any
 * installed provider, in the usual JCA order. {@link #getEntrustMessageDigest(String)} takes it
 * only from the toolkit's provider.
 */
public final class SecureUtils {

    /** The name the toolkit's provider is registered under. */
    private static final String PROVIDER_NAME = "Entrust";

    /**
     * This class only has static helpers, so it is never instantiated.
     */
    private SecureUtils() {
    }

    /**
     * Overwrites the array with zeros. A null array is ignored.
     */
    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Overwrites the array with zeros. A null array is ignored.
     */
    public static void wipe(char[] data) {
        if (data != null) {
            Arrays.fill(data, '\0');
        }
    }

    /**
     * Encodes <code>len</code> characters of <code>chars</code>, starting at <code>off</code>, in
     * the given encoding. The whole of <code>chars</code> is wiped afterwards, so callers pass an
     * array they no longer need (a copy). Characters the encoding cannot represent become the
     * encoding's replacement byte, as with String.getBytes.
     *
     * @exception UnsupportedEncodingException if the encoding is not supported
     */
    public static byte[] charToByte(char[] chars, String encoding, int off, int len)
            throws UnsupportedEncodingException {
        CharsetEncoder encoder;
        try {
            // Charset.forName throws unchecked exceptions for malformed or unknown names. They
            // become the checked UnsupportedEncodingException that this method declares.
            encoder = Charset.forName(encoding).newEncoder();
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            // The input is wiped on this path too, so the caller's copy is cleared whatever the
            // outcome.
            wipe(chars);
            throw new UnsupportedEncodingException(encoding);
        }
        // REPLACE means the encoder never fails on content. An unpaired surrogate or an unmappable
        // character becomes the replacement bytes, such as '?' for US-ASCII and ISO-8859-1.
        encoder.onMalformedInput(CodingErrorAction.REPLACE)
               .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = null;
        try {
            // wrap views chars without copying them. An off or len out of range throws here, and
            // the finally block still wipes chars.
            bytes = encoder.encode(CharBuffer.wrap(chars, off, len));
            // Only the remaining() bytes are copied out. For example, "abc" in UTF-8 gives a
            // three-byte result.
            byte[] result = new byte[bytes.remaining()];
            bytes.get(result);
            return result;
        } catch (CharacterCodingException e) {
            // not reached: every error is replaced
            throw new IllegalStateException(e);
        } finally {
            // This runs on every exit, so the input array is cleared on success, on failure and on
            // bad bounds.
            wipe(chars);
            if (bytes != null && bytes.hasArray()) {
                // The encoder's buffer holds the same bytes as the result. Clearing it leaves the
                // returned array as the only copy.
                wipe(bytes.array());
            }
        }
    }

    /**
     * @exception NoSuchAlgorithmException if no installed provider implements the algorithm
     * @exception NoSuchPaddingException if the padding of the transformation is not available
     */
    public static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The provider is looked up on every call, so a provider installed or removed at run time
        // affects the next call.
        Provider toolkit = Security.getProvider(PROVIDER_NAME);
        if (toolkit != null) {
            try {
                // Failing to get the algorithm from the toolkit's provider is not an error. The
                // search goes on below.
                return Cipher.getInstance(transformation, toolkit);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                // fall back to the other providers
            }
        }
        // With no provider given, JCA takes the first installed provider in preference order that
        // offers the algorithm.
        return Cipher.getInstance(transformation);
    }

    /**
     * @exception NoSuchAlgorithmException if no installed provider implements the algorithm
     */
    public static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        Provider toolkit = Security.getProvider(PROVIDER_NAME);
        if (toolkit != null) {
            try {
                return Mac.getInstance(algorithm, toolkit);
            } catch (NoSuchAlgorithmException e) {
                // fall back to the other providers
            }
        }
        return Mac.getInstance(algorithm);
    }

    /**
     * @exception NoSuchAlgorithmException if no installed provider implements the algorithm
     */
    public static MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        Provider toolkit = Security.getProvider(PROVIDER_NAME);
        if (toolkit != null) {
            try {
                return MessageDigest.getInstance(algorithm, toolkit);
            } catch (NoSuchAlgorithmException e) {
                // fall back to the other providers
            }
        }
        return MessageDigest.getInstance(algorithm);
    }

    /**
     * @exception NoSuchAlgorithmException if no installed provider implements the algorithm
     */
    public static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        Provider toolkit = Security.getProvider(PROVIDER_NAME);
        if (toolkit != null) {
            try {
                return Signature.getInstance(algorithm, toolkit);
            } catch (NoSuchAlgorithmException e) {
                // fall back to the other providers
            }
        }
        return Signature.getInstance(algorithm);
    }

    /**
     * Returns the toolkit provider's own implementation, such as the MS-CAPI digests "SHA1CAPI".
     *
     * @exception NoSuchAlgorithmException if the toolkit's provider does not implement it
     * @exception EntrustProviderMissingException if the toolkit's provider is not installed
     */
    public static MessageDigest getEntrustMessageDigest(String algorithm)
            throws NoSuchAlgorithmException {
        try {
            // The provider is passed by name, so a missing provider shows up as
            // NoSuchProviderException and is mapped to the toolkit's exception. There is no
            // fallback to other providers.
            return MessageDigest.getInstance(algorithm, PROVIDER_NAME);
        } catch (NoSuchProviderException e) {
            throw new EntrustProviderMissingException();
        }
    }
}
