/*
 * Read access to an open PKCS#11 session: library connection and JNI wrapper, session and slot
 * handles, public-certificate flags, key info and profile version.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.util.List;

interface SessionContext {
    PKCS11LibraryConnection getP11LibConn();

    JNIPKCS11 getJNIP11();

    long getSessionHandle();

    long getSlotId();

    boolean isPublicUserCerts();

    boolean isPublicCACerts();

    List getAPFKeyInfo();

    int getEntrustProfileVersion();
}
