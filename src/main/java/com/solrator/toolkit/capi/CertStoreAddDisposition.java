/*
 * Lists the actions addCertificateContextToStore can request when a matching certificate is
 * already in the store; CertStore passes the chosen instance straight to JniCapi.addCertToStore.
 */
package com.solrator.toolkit.capi;

/**
 * Enumerates the certificate store disposition flags used with
 * {@link CertStore#addCertificateContextToStore(CertContext, CertStoreAddDisposition)}
 * <p/>
 * An instance of this class represents a capi constant.
 */
public final class CertStoreAddDisposition extends CapiConstants {
    /**
     * Package-private; each constant keeps its plain integer from 1 to 7, with no shift or flags.
     */
    CertStoreAddDisposition(int value) {
        super(value);
    }
    public static final CertStoreAddDisposition CERT_STORE_ADD_NEW = new CertStoreAddDisposition(
            1);
    public static final CertStoreAddDisposition CERT_STORE_ADD_USE_EXISTING = new CertStoreAddDisposition(
            2);
    public static final CertStoreAddDisposition CERT_STORE_ADD_REPLACE_EXISTING = new CertStoreAddDisposition(
            3);
    public static final CertStoreAddDisposition CERT_STORE_ADD_ALWAYS = new CertStoreAddDisposition(
            4);

    /**
     * The two INHERIT_PROPERTIES variants, 5 and 7, follow the plain REPLACE_EXISTING and NEWER
     * values, 3 and 6.
     */
    public static final CertStoreAddDisposition CERT_STORE_ADD_REPLACE_EXISTING_INHERIT_PROPERTIES =
            new CertStoreAddDisposition(5);

    public static final CertStoreAddDisposition CERT_STORE_ADD_NEWER = new CertStoreAddDisposition(
            6);

    public static final CertStoreAddDisposition CERT_STORE_ADD_NEWER_INHERIT_PROPERTIES = new CertStoreAddDisposition(
            7);
}
