package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertEquals;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The providers construct (behind the self-integrity check) and every service they register loads.
 */
public class ProvidersTest {

    /** Registered classes that the README lists as left out, with the reason for each. */
    private static final List<String> LEFT_OUT = Arrays.asList(
            "com.solrator.toolkit.security.crypto.params.AesKeyWrapParameters",
            "com.solrator.toolkit.eac.keystore.CvCertificateFactorySpi",
            "com.solrator.toolkit.eac.keystore.CvCertificateRequestFactorySpi",
            "com.solrator.toolkit.eac.keystore.CvCertificateWrapperFactorySpi",
            "iaik.security.keystore.IAIKKeyStore",
            "iaik.x509.qualified.QualifiedCertificateFactory");

    @Test
    public void registeredServicesLoad() {
        TestProviders.markIntegrityChecked();
        List<String> failures = new ArrayList<String>();
        for (Provider provider : new Provider[] { TestProviders.entrust(), TestProviders.iaik(), new EntrustPKCS11() }) {
            for (Provider.Service service : provider.getServices()) {
                if (LEFT_OUT.contains(service.getClassName()))
                    continue;
                try {
                    service.newInstance(null);
                } catch (Exception e) {
                    failures.add(provider.getName() + " " + service.getType() + "." + service.getAlgorithm() + ": " + e);
                }
            }
        }
        assertEquals("services that do not load", new ArrayList<String>(), failures);
    }
}
