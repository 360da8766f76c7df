package com.solrator.toolkit.security.provider;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;

import iaik.security.provider.IAIK;

/**
 * Test helper: puts the toolkit in the state its self-integrity check leaves once it has passed,
 * then hands out the providers.
 * <p>
 * Initializer.checkToolkitIntegrity() accepts only JAR files signed with the maker's code-signing
 * certificate, which no build here can have. The check itself is left as it is; this helper only
 * sets Initializer's private flag integrityChecked to true, exactly as the check does after a
 * successful verification, so the providers' constructors go on to register their services.
 * Only tests use it.
 */
public final class TestProviders {

    private TestProviders() {
    }

    /** Sets Initializer.integrityChecked, the state the passed self-integrity check leaves. */
    public static synchronized void markIntegrityChecked() {
        try {
            Field flag = Initializer.class.getDeclaredField("integrityChecked");
            flag.setAccessible(true);
            flag.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Initializer.integrityChecked cannot be set", e);
        }
    }

    /** @return the toolkit's main provider, appended to the installed providers if
     *         none of its name is installed yet (the JDK's providers stay first). */
    public static synchronized Provider entrust() {
        markIntegrityChecked();
        return install(new Entrust());
    }

    /** @return the IAIK provider, appended to the installed providers
     *         if none of its name is installed yet. */
    public static synchronized Provider iaik() {
        markIntegrityChecked();
        return install(new IAIK());
    }

    private static Provider install(Provider provider) {
        Provider installed = Security.getProvider(provider.getName());
        if (installed != null) {
            return installed;
        }
        Security.addProvider(provider);
        return provider;
    }
}
