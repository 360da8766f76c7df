package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class IniFileTest {

    @Test
    public void writesAndReadsASettingsFile() throws Exception {
        // Long enough that writeStream splits it over continuation lines, as the assertion below
        // checks.
        String longValue = "ldap://directory.example:389/cn=a%20very%20long%20name,ou=people,o=example,c=us?userCertificate";
        IniFile ini = new IniFile();
        ini.putString("Root", "NumberOfCAs", "2");
        ini.putString("o=example", "Ldap", "ldap.example:389");
        ini.putString("o=example", "Url", longValue);
        File f = File.createTempFile("settings", ".ini");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            ini.writeStream(out);
        }
        assertTrue("long values are continued", new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("_continue_="));

        IniFile back = new IniFile(f.getPath());
        // Only Root and o=example were written.
        List<?> names = Collections.list((Enumeration<?>) back.getSectionNames());
        assertEquals(2, names.size());
        // Section and key names are matched without regard to case.
        assertEquals(2, back.getInt("ROOT", "numberofcas"));
        assertEquals("ldap.example:389", back.getString("o=example", "Ldap"));
        assertEquals(longValue, back.getString("o=example", "Url"));
        back.removeSection("O=Example");
        // A key in a removed section reads as the empty string, not null.
        assertEquals("", back.getString("o=example", "Ldap"));
    }

    @Test
    public void malformedAndMissingEntriesFallBack() {
        // A byte order mark, a comment line, a bad number followed by an inline comment, a line
        // without '=', an escaped semicolon and an unclosed section header.
        String text = "\ufeff; a comment\n[Main]\nCount = 12abc ; not a number\nnoequals\nName = a\\;b\n[broken\n";
        IniFile ini = new IniFile(new ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        // 12abc is not a number, so the default is returned.
        assertEquals(7, ini.getInt("Main", "Count", 7));
        assertEquals("dflt", ini.getString("Main", "missing", "dflt"));
        assertEquals("", ini.getString("Nowhere", "x"));
        // The escaped semicolon does not start a comment; the backslash stays in the value.
        assertEquals("a\\;b", ini.getString("Main", "Name"));
        // Count and Name only; the line without '=' is not kept.
        assertEquals(2, ini.getSection("Main").size());
        try {
            ini.writeStream(new ByteArrayOutputStream(), "no-such-charset");
            fail("an unknown encoding must be refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("no-such-charset"));
        }
    }
}
