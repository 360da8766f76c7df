package com.solrator.toolkit.asn1;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class Asn1EncodingConverterTest {

    @Test
    public void everyEnclosingLengthIsRecomputedAndLongFormLengthsKeepTheirValue() throws Exception {
        // SEQUENCE { SEQUENCE { SEQUENCE (indefinite) { OCTET STRING, length in two octets { AA BB } } } }
        byte[] ber = { 0x30, 0x0C, 0x30, 0x0A, 0x30, (byte) 0x80, 0x04, (byte) 0x82, 0x00, 0x02,
                       (byte) 0xAA, (byte) 0xBB, 0x00, 0x00 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each enclosing length shrinks by the two end-of-contents octets: 0x0C to 0x0A, 0x0A to
        // 0x08, the indefinite 0x80 to 0x06, while 82 00 02 keeps its long form.
        Asn1EncodingConverter.convertEncoding(new ByteArrayInputStream(ber), new ByteArrayInputStream(ber), out);
        assertArrayEquals(new byte[] { 0x30, 0x0A, 0x30, 0x08, 0x30, 0x06, 0x04, (byte) 0x82, 0x00, 0x02,
                                       (byte) 0xAA, (byte) 0xBB }, out.toByteArray());
    }
}
