package com.solrator.toolkit.credentials;

import static org.junit.Assert.*;

import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.MessageDigest;

import org.junit.Test;

public class PasswordHistoryTest {

    @Test
    public void storesTheStretchedDigestOfEachPassword() throws Exception {
        // The history starts with this password and the same one is added again, giving two
        // digests.
        PasswordHistory history = new PasswordHistory(new SecureStringBuffer("p\u00e9ss"));
        history.addPassword(new SecureStringBuffer("p\u00e9ss"));

        // SHA-1(SHA-1(UTF-8 bytes || 00 00 00 00)): the first 20-byte block, two iterations
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("p\u00e9ss".getBytes("UTF-8"));
        sha1.update(new byte[4]);
        byte[] expected = sha1.digest(sha1.digest());

        // Read back from its encoding, so encode and the parsing constructor are checked together.
        byte[][] digests = new PasswordHistory(history.encode()).getDigests();
        assertEquals(2, digests.length);
        assertArrayEquals(expected, digests[0]);
        assertArrayEquals("the same password gives the same digest", expected, digests[1]);
    }
}
