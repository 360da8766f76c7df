/*
 * Loads the named class through this class's loader and returns its code source location, as an
 * action to run inside AccessController.doPrivileged; false skips static initialization.
 */
package com.solrator.toolkit.security.provider;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

final class CodeSourceLocator implements PrivilegedExceptionAction<URL> {
    
    CodeSourceLocator(String className) {
        this.className = className;
    }

    @Override
    public URL run() throws ClassNotFoundException {
        Class<?> clz = Class.forName(className, false, getClass().getClassLoader());
        java.security.CodeSource cs = clz.getProtectionDomain().getCodeSource();
        return cs.getLocation();
    }

    final String className;
}
