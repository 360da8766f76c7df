package com.solrator.toolkit.security.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * Opens the toolkit JAR file a URL names, running as a privileged action. The URL has the form the
 * Initializer stores, a jar: URL addressing the root of the archive (jar:file:/lib/x.jar!/).
 */
final class JarFileOpener implements PrivilegedExceptionAction<JarFile> {

    JarFileOpener(URL url) {
        this.url = url;
    }

    @Override
    public JarFile run() throws Exception {
        // The cast throws ClassCastException for a URL that is not a jar: URL.
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        // A cached JarFile may be shared with other users of the URL, so each call opens its own.
        connection.setUseCaches(false);
        // Since caching is off, this JarFile belongs to the caller, who has to close it.
        return connection.getJarFile();
    }

    final URL url;
}
