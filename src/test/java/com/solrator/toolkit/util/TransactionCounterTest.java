package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.solrator.toolkit.PKCS7EncodeStream;
import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;

import iaik.cms.TestCerts;

/**
 * The TransactionCounter observes the components' counters: a login and a PKCS#7 signature are
 * counted while counting is on, and nothing is counted while it is off.
 */
public class TransactionCounterTest {

    @Test
    public void aLoginAndASignatureAreCountedWhileCountingIsOn() throws Exception {
        TestCerts.providers();
        TestCerts.Entity ca = TestCerts.ca("Counter CA");
        TestCerts.Entity alice = TestCerts.entity("Counter User", ca);
        char[] password = "Counter-secret1".toCharArray();
        byte[] file = TestCerts.pkcs12(alice, ca, password);

        // The counter is one shared instance, so it is reset first and switched off again in
        // finally, keeping other tests out of the counts.
        TransactionCounter counter = TransactionCounter.getInstance();
        counter.reset();
        counter.setCountingMode(true);
        User user = new User();
        try {
            user.login(new PKCS12Reader(new ByteArrayInputStream(file)),
                new SecureStringBuffer(new String(password)));
            PKCS7EncodeStream p7 = new PKCS7EncodeStream(user, new ByteArrayOutputStream(), PKCS7EncodeStream.SIGN_ONLY);
            p7.write(new byte[] { 1, 2, 3 });
            p7.close();
            // The second signature is made with counting off and must not be counted.
            counter.setCountingMode(false);
            p7 = new PKCS7EncodeStream(user, new ByteArrayOutputStream(), PKCS7EncodeStream.SIGN_ONLY);
            p7.write(new byte[] { 1, 2, 3 });
            p7.close();
        } finally {
            counter.setCountingMode(false);
            user.logout();
        }
        // Read after logout: one login and one signature, and no encryption, so that count stays
        // 0.
        assertEquals(1, counter.getCount(TransactionCounter.LOGIN));
        assertEquals(1, counter.getCount(TransactionCounter.PKCS7_SIGNING));
        assertEquals(0, counter.getCount(TransactionCounter.PKCS7_ENCRYPTION));
    }
}
