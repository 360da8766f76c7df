package com.solrator.toolkit;

import java.io.File;

/**
 * Test helper: where the stand-in native libraries of stubs/native are. stubs/native/build.sh
 * builds them into target/native (the system property native.dir names another directory);
 * tests load them by path through {@link JniInitializer}.
 */
public final class NativeStandIns {

    private NativeStandIns() {
    }

    /** The absolute path of the library with the given name, for example "JNIPKCS11_64". */
    public static String library(String name) {
        // System.mapLibraryName adds the platform's prefix and suffix, for example
        // libJNIPKCS11_64.so on Linux; a relative native.dir resolves against the working
        // directory.
        File f = new File(System.getProperty("native.dir", "target/native"), System.mapLibraryName(name));
        if (!f.isFile()) {
            throw new IllegalStateException(f + " is missing: build it with 'sh stubs/native/build.sh'");
        }
        return f.getAbsolutePath();
    }
}
