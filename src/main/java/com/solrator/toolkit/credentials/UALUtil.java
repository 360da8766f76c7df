package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The unattended login (UAL) file: a user's password bound to the machine, so that a server
 * can log the user in without anyone typing it. The file is an INI file with a 'UAL' section:
 * 'Version' (1), 'Salt' and 'Password', both Base64 on one line; 'Password' is a 12-byte IV followed by the
 * AES-256-GCM encryption of the UTF-8 password, under the SHA-256 hash of the machine's binding
 * secret followed by the salt.
 * <p>
 * The native library of {@link NativeUtils} supplies the binding secret ({@code randomBytes()},
 * the same bytes on every call on one machine) and the random salt and IV
 * ({@code randomBytesOfLength(n)}). A file of an older version is read and reported as needing an
 * update, so it is written again in the current version.
 */
public final class UALUtil {

    /**
     * Written as the INI section name and read back under the same name, so a change makes
     * existing files unreadable.
     */
    private static final String SECTION = "UAL";

    private static final int VERSION = 1;

    private UALUtil() {
    }

    /**
     * Reads the password from a UAL stream.
     *
     * @exception UserFatalException if the stream is no UAL file of this machine
     */
    public static ExtractedUALData extractPassword(InputStream input) throws UserFatalException, IOException {
        IniFile ini = new IniFile(input);
        int version = ini.getInt(SECTION, "Version", 0);
        String salt = ini.getString(SECTION, "Salt");
        String password = ini.getString(SECTION, "Password");
        // A missing 'Version' reads as 0 and is rejected like a newer version; an empty salt or
        // password also means "not a UAL file".
        if (version < 1 || version > VERSION || salt.length() == 0 || password.length() == 0) {
            throw new UserFatalException("Not a valid unattended login file");
        }
        byte[] key = null;
        byte[] plain = null;
        try {
            byte[] saltBytes = Util.Base64Decode(Util.toASCIIBytes(salt));
            byte[] enc = Util.Base64Decode(Util.toASCIIBytes(password));
            key = key(saltBytes);
            Cipher cipher = SecureUtils.getCipher("AES/GCM/NoPadding");
            // The first 12 bytes of 'Password' are the IV and the GCM tag is 128 bits. Both must
            // match what bind writes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, enc, 0, 12));
            // The ciphertext and tag follow the IV. A different machine's secret gives a different
            // key, so the tag check fails and a GeneralSecurityException reaches the "cannot be
            // read on this machine" error.
            plain = cipher.doFinal(enc, 12, enc.length - 12);
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            char[] pw = new char[chars.remaining()];
            chars.get(pw);
            // clear() resets the position to 0 and the limit to the capacity, so the loop
            // overwrites every decoded char after the copy into pw.
            chars.clear();
            while (chars.hasRemaining()) {
                chars.put('\0');
            }
            return new ExtractedUALData(new SecureStringBuffer(pw, 2), version < VERSION);
        } catch (Base64Exception | GeneralSecurityException e) {
            throw new UserFatalException("The unattended login file cannot be read on this machine", e);
        } finally {
            SecureUtils.wipe(key);
            SecureUtils.wipe(plain);
        }
    }

    /**
     * Writes the password as a UAL file of this machine.
     */
    public static void bind(SecureStringBuffer password, OutputStream output) throws UserFatalException {
        byte[] key = null;
        byte[] plain = null;
        try {
            // A fresh 16-byte salt per file gives every file its own key, even on one machine.
            byte[] salt = NativeUtils.randomBytesOfLength(16);
            byte[] iv = NativeUtils.randomBytesOfLength(12);
            key = key(salt);
            plain = password.toUTF8ByteArray();
            Cipher cipher = SecureUtils.getCipher("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(plain);
            // Layout is IV, then ciphertext, then tag. For example, a 10-byte password gives 12 +
            // 10 + 16 = 38 bytes, which is 52 Base64 characters.
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            IniFile ini = new IniFile();
            ini.putInt(SECTION, "Version", VERSION);
            ini.putString(SECTION, "Salt", java.util.Base64.getEncoder().encodeToString(salt));
            ini.putString(SECTION, "Password", java.util.Base64.getEncoder().encodeToString(out));
            ini.writeStream(output);
            output.close();
        } catch (GeneralSecurityException | IOException e) {
            throw new UserFatalException("The unattended login file cannot be written", e);
        } finally {
            SecureUtils.wipe(key);
            SecureUtils.wipe(plain);
        }
    }

    /**
     * SHA-256 of the binding secret followed by the salt is 32 bytes, exactly an AES-256 key.
     */
    private static byte[] key(byte[] salt) throws GeneralSecurityException {
        byte[] secret = NativeUtils.randomBytes();
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(secret);
            sha256.update(salt);
            return sha256.digest();
        } finally {
            SecureUtils.wipe(secret);
        }
    }
}
