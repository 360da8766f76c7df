package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteArrayTest {

    @Test
    public void convertsHexInBothDirections() {
        ByteArray bytes = new ByteArray();
        bytes.fromHexString("00ff7Fa0");
        assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0x7F, (byte) 0xA0 }, bytes.getArray());
        bytes.append(new ByteArray(0x0102030405060708L));
        assertEquals("00FF7FA00102030405060708", bytes.toHexString());
        assertTrue(bytes.isEqual(new byte[] { 0, -1, 127, -96, 1, 2, 3, 4, 5, 6, 7, 8 }));
    }

    @Test
    public void refusesMalformedHex() {
        for (String bad : new String[] { "abc", "0g" }) {
            try {
                new ByteArray().fromHexString(bad);
                fail(bad + " is no hex byte string");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
