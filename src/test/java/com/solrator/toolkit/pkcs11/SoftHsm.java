package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.NativeStandIns;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Test helper: a connection to SoftHSM2 (Debian's softhsm2 package), a software PKCS#11 token.
 * <p>
 * SoftHSM reads its configuration from the file the environment variable SOFTHSM2_CONF names
 * (the build sets it); this helper writes that file before the library is initialised, with a
 * token directory beside it, so the tokens the tests make stay in the build directory.
 */
public final class SoftHsm {

    private static final String[] LIBRARIES = {
        "/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so",
        "/usr/lib/aarch64-linux-gnu/softhsm/libsofthsm2.so" };

    /**
     * Guarded by the class lock of connect. It is set only after the file is written and JNI is
     * initialised, so a failure before that repeats the whole setup on the next call.
     */
    private static boolean configured;

    private SoftHsm() {
    }

    /** Opens a connection to SoftHSM (the configuration is written on the first call). */
    public static synchronized PKCS11LibraryConnection connect() throws Exception {
        if (!configured) {
            String conf = System.getenv("SOFTHSM2_CONF");
            if (conf == null) {
                throw new IllegalStateException("Set SOFTHSM2_CONF to the SoftHSM configuration file the tests write");
            }
            // The token directory sits beside the configuration file; for example,
            // build/softhsm2.conf gives build/softhsm2-tokens.
            File tokens = new File(new File(conf).getAbsoluteFile().getParentFile(), "softhsm2-tokens");
            if (!tokens.isDirectory() && !tokens.mkdirs()) {
                throw new IOException("Cannot make " + tokens);
            }
            // The file is rewritten once per run, but the token directory is never emptied, so
            // tokens from earlier runs remain.
            try (Writer w = new FileWriter(conf)) {
                w.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\nlog.level = ERROR\n");
            }
            JniInitializer.initializePkcs11(NativeStandIns.library("JNIPKCS11_64"));
            configured = true;
        }
        // This runs on every call. The first path in list order that exists is used.
        for (String library : LIBRARIES) {
            if (new File(library).exists()) {
                return new PKCS11LibraryConnection(library);
            }
        }
        throw new IllegalStateException("SoftHSM2 is not installed (apt-get install softhsm2)");
    }

    /** A slot whose token is not initialised yet; SoftHSM always has one. */
    public static long freeSlot(PKCS11LibraryConnection connection) throws Exception {
        PKCS11Information info = new PKCS11Information(connection);
        // Returns the first slot in list order whose token is not initialised.
        for (long slot : info.getSlotList(true).getSlotIDs()) {
            if (!info.getTokenInfo(slot).isFlagSet(TokenInfo.CKF_TOKEN_INITIALIZED)) {
                return slot;
            }
        }
        throw new IllegalStateException("SoftHSM has no free slot");
    }
}
