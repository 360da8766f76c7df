package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.lang.ref.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * An instance of this class represents a reference to a CAPI Certificate store.
 */
public class CertStore extends CapiHandle {
  /**
   * This set is shared by all stores. A store is added on construction and removed only after the
   * native close succeeds.
   */
  private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();

  /**
   * This prints the stores still present in openHandles.
   */
  static void printDebugInfo(boolean printTrace) {
    printHandles(printTrace, openHandles, "CertStore");
  }

  public static final String PERSONAL = "MY";

  public static final String TRUSTED_ROOT = "ROOT";

  public static final String INTERMEDIATE = "CA";

  /**
   * Returns a handle to the certificate store given by the store name and the store provider type.
   *
   * @param storeProvType (input) Specifies the store provider type (see CertStoreProvType)
   * @param certEncodingType (input) Specifies the certificate encoding type.
   * @param cryptProvider (input) Specifies the provider that can be used as needed by the store provider.
   *                      This provider is only used within the scope of the CertOpenStore call.
   *                      The CertStore remains the owner of this provider
   * @param storeFlags (input) A combination of the store location flags together with the logical OR operator
   *                   See Constants.
   * @param storeName  (input) String referencing the name of the store
   *
   * @return A CertStore object
   *
   * @throws com.solrator.toolkit.exceptions.CapiException If the call to CertOpenStore failed
   * @see CertStoreProvType
   */
  public static CertStore openStore(CertStoreProvType storeProvType,
                                    int certEncodingType,
                                    CryptProvider cryptProvider,
                                    int storeFlags,
                                    String storeName) throws CapiException {
    return JniCapi.openStoreByStringParameter(storeProvType, certEncodingType, cryptProvider, storeFlags, storeName);
  }

  public static CertStore openSystemStore(CryptProvider provider, String storeName) throws CapiException {
    return JniCapi.openSystemStore(provider, storeName);
  }

  /**
   * Every store built from a native handle is tracked until it is successfully closed.
   */
  CertStore(long handle) {
    super(handle);
    registerHandle(openHandles, this);
  }

  /**
   * Closes this CertStore.
   * <p/>
   * Errors reported while closing the native store are ignored.
   */
  @Override
  public void close() {
    // Flags 0 requests a plain close.
    closeStore(0);
  }

  private void closeStore(int flags) {
    // A zero handle means there is nothing to close, so the native call is skipped.
    if (0L != getHandle()) {
      try {
        JniCapi.closeStore(this, flags);
        // Unregistering happens only after a successful close. On CapiException the store stays in
        // openHandles and the error is dropped.
        unregisterHandle(openHandles, this, true);
      } catch (CapiException exp) {
        //NOTHING TO DO
      }
    }
  }

  /**
   * Retrieves the next certificate in a certificate store.
   *
   * @param previousCertContext a preceding certificate context in the store. If set to null, retrieves
   *                            the first certificate in the store. If not null, this parameter must be
   *                            a pointer to the previous certificate returned by a CertEnumCertificatesInStore call.
   *
   * @return (output) The next certificate context in the store or null
   *
   * @throws CapiException If the call to Crypt32::CertEnumCertificatesInStore failed.
   */
  public CertContext enumCertificatesInStore(CertContext previousCertContext)
    throws CapiException {
    return JniCapi.enumCertsInStore(this, previousCertContext);
  }

  /**
   * Adds a certificate context to a store
   *
   * @param certContext      (input) The certificate context to add to this store
   * @param addDispositionInt (input) Specifies the action to take if a matching certificate exists in the store
   *                          See WinCrypt.h
   *
   * @throws CapiException If the call to Crypt32::CertAddCertificateContextToStore failed.
   */
  public void addCertificateContextToStore(CertContext certContext,
                                           CertStoreAddDisposition addDispositionInt)
    throws CapiException {
    JniCapi.addCertToStore(this,
      certContext,
      addDispositionInt);
  }

  /**
   * Finds the certificate in this store whose SHA1 hash property matches
   * the one of the given certContext.
   */
  public CertContext findCertificateInStore(CertContext certContext) throws CapiException {
    // The property value is cast to byte[], and a null certContext fails here. The search passes
    // flags 0 and a null start context, so it begins at the first certificate in the store.
    byte[] ahash = (byte[]) certContext.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID);
    // This passes the same leading 1 as the general overload below.
    return JniCapi.findCertInStore(this,
      1,
      0,
      CertFindType.CERT_FIND_SHA1_HASH,
      ahash,
      null);
  }

  /**
   * Finds an existing certificate
   *
   * @param flags Specifies how the match occurs. The values that can be assigned to the
   *              LPARAM value of this flag are enumerated. See Constants, clause D "Find Criteria Flags".
   * @param certFindType The type of search to perform. Only {@link CertFindType#CERT_FIND_SHA1_HASH} and
   *                     {@link CertFindType#CERT_FIND_PROPERTY} are currently supported.
   *
   * @param findValue The value to be used in performing the find operation. It must be a byte array.
   * @param certContext The certificate context that is the starting point for the find operation. If set to null,
   *                    the search starts at the beginning. Otherwise, this parameter must be the previous certificate context.
   *                    Typically this is the previously returned certificate context, though it doesn't have to be.
   *
   * @throws CapiException If the find type is not supported, the find value is not a byte array, or the call to
   *                       Crypt32::CertFindCertificateInstore returned with a functional failure
   */
  public CertContext findCertificateInStore(int flags,
                                            CertFindType certFindType,
                                            Object findValue,
                                            CertContext certContext) throws CapiException {
    // The comparison is by identity, so the alias CERT_FIND_HASH also passes. Any other type is
    // rejected before any native call.
    if (certFindType != CertFindType.CERT_FIND_SHA1_HASH
      && certFindType != CertFindType.CERT_FIND_PROPERTY) {
      //The other find types are not supported yet
      throw new CapiException("The given find type is not currently supported");
    }
    // A null findValue fails instanceof and is rejected here as well.
    if (!(findValue instanceof byte[])) {
      throw new CapiException("The parameter for the given property must be a byte array");
    }
    return JniCapi.findCertInStore(this,
      1,
      flags,
      certFindType,
      findValue,
      certContext);
  }
}
