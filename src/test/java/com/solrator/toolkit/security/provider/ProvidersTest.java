package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The providers construct (behind the self-integrity check) and every symmetric cipher, digest,
 * MAC, key generator, key factory and parameters class they register loads.
 */
public class ProvidersTest {

    /** Registered names whose classes other parts still have to supply. */
    private static final List<String> PENDING = Arrays.asList(
            // need the CryptoAPI bridge (com.solrator.toolkit.capi)
            "SHA1CAPI", "SHA256CAPI", "SHA384CAPI", "SHA512CAPI", "MD5CAPI", "SSL3-SHAMD5CAPI",
            // CMS key wraps of RFC 3058 and RFC 2984, not written yet
            "IDEAWrapIDEA", "CAST128WrapCAST128", "CAST128Wrap");

    private static final String[] PACKAGES = {
            "com.solrator.toolkit.security.crypto.cipher.", "com.solrator.toolkit.security.crypto.digest.",
            "com.solrator.toolkit.security.crypto.mac.", "iaik.security.cipher.", "iaik.security.md.",
            "iaik.security.pbe." };

    @Test
    public void registeredSymmetricServicesLoad() {
        TestProviders.markIntegrityChecked();
        List<String> failures = new ArrayList<String>();
        int loaded = 0;
        for (Provider provider : new Provider[] { TestProviders.entrust(), TestProviders.iaik(), new EntrustPKCS11() }) {
            for (Provider.Service service : provider.getServices()) {
                if (!inPackages(service.getClassName()) || PENDING.contains(service.getAlgorithm()))
                    continue;
                try {
                    service.newInstance(null);
                    loaded++;
                } catch (Exception e) {
                    failures.add(provider.getName() + " " + service.getType() + "." + service.getAlgorithm() + ": " + e);
                }
            }
        }
        assertEquals("services that do not load", new ArrayList<String>(), failures);
        assertTrue("only " + loaded + " services checked", loaded > 80);
    }

    private static boolean inPackages(String className) {
        for (String prefix : PACKAGES)
            if (className.startsWith(prefix))
                return true;
        return false;
    }
}
