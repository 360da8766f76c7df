package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class SecureStringBufferTest {

    @Test
    public void encodesAPasswordInEachCharset() throws Exception {
        // profiles are tried with each encoding in turn, so a non-ASCII password must differ
        SecureStringBuffer password = new SecureStringBuffer("p\u00e9");
        // é is C3 A9 in UTF-8 and E9 in ISO-8859-1; US-ASCII has no é, so it becomes '?'.
        assertArrayEquals(new byte[] { 'p', (byte) 0xC3, (byte) 0xA9 }, password.toUTF8ByteArray());
        assertArrayEquals(new byte[] { 'p', (byte) 0xE9 }, password.toISO88591ByteArray());
        assertArrayEquals(new byte[] { 'p', '?' }, password.toUSASCIIByteArray());
        assertArrayEquals(password.toUTF8ByteArray(), password.toByteArray("UTF8"));
        assertEquals("p\u00e9", password.toString());
    }

    @Test
    public void wipesOnlyItsOwnCharacters() {
        char[] chars = { 's', 'e', 'c' };
        // The test expects this array itself to be the storage, so wipe clears the caller's array
        // too.
        SecureStringBuffer handedOver = new SecureStringBuffer(chars, 2);
        // The copy has its own characters and keeps them after the original is wiped.
        SecureStringBuffer copy = new SecureStringBuffer(handedOver);
        handedOver.wipe();
        assertArrayEquals("the handed-over array is the storage", new char[3], chars);
        assertArrayEquals(new char[3], handedOver.toCharArray());
        assertEquals("sec", copy.toString());

        char[] kept = { 'a', 'b' };
        new SecureStringBuffer(kept, 1).wipe();
        assertArrayEquals("other modes copy", new char[] { 'a', 'b' }, kept);
    }
}
