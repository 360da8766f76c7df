package com.solrator.toolkit.security.smime;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A received message whose Content-Type name and Content-Disposition filename contain spaces
 * without quotes is read with the values quoted, so JavaMail gives the whole names.
 */
public class EntrustMimeMessageTest {

    @Test
    public void unquotedNamesWithSpacesAreQuoted() throws Exception {
        String mail = "Subject: report\r\n"
            + "Content-Type: application/octet-stream; name=annual report.pdf\r\n"
            + "Content-Disposition: attachment; filename=annual report.pdf\r\n"
            + "\r\n"
            + "data\r\n";
        EntrustMimeMessage msg = new EntrustMimeMessage(null,
            new ByteArrayInputStream(mail.getBytes(StandardCharsets.US_ASCII)));

        assertEquals("application/octet-stream; name=\"annual report.pdf\"", msg.getContentType());
        assertEquals("annual report.pdf", msg.getFileName());
    }
}
