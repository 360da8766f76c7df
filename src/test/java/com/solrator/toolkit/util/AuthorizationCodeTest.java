package com.solrator.toolkit.util;

import static org.junit.Assert.*;

import com.solrator.toolkit.exceptions.AuthorizationCodeException;

import org.junit.Test;

public class AuthorizationCodeTest {

    @Test
    public void validatesAndHandsOutCopies() throws Exception {
        AuthorizationCode code = new AuthorizationCode(new SecureStringBuffer("abcd-EFGH 12"));
        SecureStringBuffer first = code.getValidatedAuthorizationCode();
        assertEquals("ABCDEFGH12", first.toString());
        first.wipe();
        assertEquals("a caller wiping its copy leaves the code", "ABCDEFGH12",
                     code.getValidatedAuthorizationCode().toString());
        for (String bad : new String[] { "AB*C", " - " }) {
            try {
                new AuthorizationCode(new SecureStringBuffer(bad));
                fail("'" + bad + "' is no authorization code");
            } catch (AuthorizationCodeException expected) {
            }
        }
    }
}
