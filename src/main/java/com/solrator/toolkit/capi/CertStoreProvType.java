package com.solrator.toolkit.capi;

/**
 * Enumerates the provider store types for CertOpenStore
 * <p/>
 * An instance of this class represents a capi constant.
 */
public final class CertStoreProvType extends CapiConstants
{

	/**
	 * The constructor is package-private, so callers can use only the provider types declared
	 * here.
	 */
	CertStoreProvType(int i)
        {
            super(i);
        }


        /**
         * The values are not consecutive, and there is no lookup from an int, so instances are
         * compared only as these constants.
         */
        public static final CertStoreProvType CERT_STORE_PROV_MSG = new CertStoreProvType(1);

        /**
         * Uses an in-memory store.
         *
         */
        public static final CertStoreProvType CERT_STORE_PROV_MEMORY = new CertStoreProvType(2);

        /**
         * Uses the specified file as the store.
         * pvPara points to a null-terminated file name string.
         * <p/>
         * This provider supports read and write access.
         * Every add, delete, ... writes the entire store to the file.
         */
        public static final CertStoreProvType CERT_STORE_PROV_FILE = new CertStoreProvType(3);

        public static final CertStoreProvType CERT_STORE_PROV_REG = new CertStoreProvType(4);

        public static final CertStoreProvType CERT_STORE_PROV_PKCS7 = new CertStoreProvType(5);

        public static final CertStoreProvType CERT_STORE_PROV_SERIALIZED = new CertStoreProvType(6);

        public static final CertStoreProvType CERT_STORE_PROV_FILENAME = new CertStoreProvType(8);

        /**
         * Uses the CAPI system store provider.
         * <p/>
         * Primarily for opening for MY stores.
         */
        public static final CertStoreProvType CERT_STORE_PROV_SYSTEM = new CertStoreProvType(10);

        public static final CertStoreProvType CERT_STORE_PROV_COLLECTION = new CertStoreProvType(11);

        public static final CertStoreProvType CERT_STORE_PROV_SYSTEM_REGISTRY = new CertStoreProvType(13);

        public static final CertStoreProvType CERT_STORE_PROV_PHYSICAL = new CertStoreProvType(14);

        public static final CertStoreProvType CERT_STORE_PROV_SMART_CARD = new CertStoreProvType(15);

        public static final CertStoreProvType CERT_STORE_PROV_LDAP = new CertStoreProvType(16);


}
