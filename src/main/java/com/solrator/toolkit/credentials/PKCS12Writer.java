package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

/**
 * Exports credentials (private-keys and certificates) in PKCS#12 format.
 *
 */
public class PKCS12Writer extends CredentialWriter {

  /**
   * Key export mode: the signing key.
   *
   * @see PKCS12Writer#PKCS12Writer(OutputStream, int, int)
   */
  public static final int SIGNING_KEY = 0;

  /**
   * Key export mode: the decryption key.
   *
   * @see PKCS12Writer#PKCS12Writer(OutputStream, int, int)
   */
  public static final int DECRYPTION_KEY = 1;

  /**
   * Key export mode: the signing and decryption keys.
   *
   * @see PKCS12Writer#PKCS12Writer(OutputStream, int, int)
   */
  public static final int SIGNING_AND_DECRYPTION_KEYS = 2;

  /**
   * Key export mode: all latest keys.  This is the mode used by
   * {@link #PKCS12Writer(OutputStream, int)}.
   *
   * @see PKCS12Writer#PKCS12Writer(OutputStream, int, int)
   * @see PKCS12Writer#PKCS12Writer(OutputStream, int)
   */
  public static final int ALL_LATEST_KEYS = 3;

  /**
   * Key export mode: all keys.
   *
   * @see PKCS12Writer#PKCS12Writer(OutputStream, int, int)
   */
  public static final int ALL_KEYS = 4;

  /**
   * This is the same object as handler. The setters below configure the exporter that the write
   * uses.
   */
  private Pkcs12Exporter delegate;


  /**
   * Initializes this object to write the set of keys specified by keyExportMode to the
   * specified output stream.
   *
   * @param outStream The stream to where the credential is to be written.
   * @param keyExportMode Identifies which keys to export. Must be one of SIGNING_KEY, DECRYPTION_KEY,
   *                      SIGNING_AND_DECRYPTION_KEYS, ALL_LATEST_KEYS or ALL_KEYS.
   * @param keyGenMode The key generation mode.
   *
   * @throws IllegalArgumentException if keyExportMode is not one of the modes above.
   */
  public PKCS12Writer(OutputStream outStream, int keyExportMode, int keyGenMode) {
    super();

    // Only modes 0 to 4 are accepted. For example, -1 or 5 is rejected before any exporter is
    // created. keyGenMode is not checked.
    if ((keyExportMode < SIGNING_KEY) || (keyExportMode > ALL_KEYS)) {
      throw new IllegalArgumentException("Invalid key export mode specified.");
    }

    this.delegate = new Pkcs12Exporter(outStream, keyExportMode, keyGenMode);
    this.handler = delegate;
  }

  /**
   * Initializes this object to write all latest keys to the specified output stream.
   *
   * @param outStream The stream to where the credential is to be written.
   * @param mode The key generation mode.
   *
   * @see #PKCS12Writer(OutputStream, int, int)
   */
  public PKCS12Writer(OutputStream outStream, int mode) {
    super();

    // No range check is needed here, because the export mode is fixed to ALL_LATEST_KEYS.
    this.delegate = new Pkcs12Exporter(outStream, ALL_LATEST_KEYS, mode);
    this.handler = delegate;
  }

  /*-
   * Announce what type of writer this is:
   */

  @Override
  public String getType() {
    return "PKCS12Writer";
  }

  /**
   * Selects which of the certificates in the credential may be written to the PKCS#12 file.
   *
   * @param certificateSet The set of certificates to be written along with the keys.
   */
  public void setCertificatesToExport(CertificateSet certificateSet) {
    // certificateSet is dereferenced, so a null set throws rather than clearing the selection.
    this.delegate.setCertificates(certificateSet.getCertificates());
  }


  /**
   * Sets whether EC private keys are written in the legacy format.
   *
   * @param useLegacyFormat <code>true</code> to use the legacy EC key format.
   */
  public void setUseLegacyEcKeyFormat(boolean useLegacyFormat) {
    this.delegate.setUseLegacyEcKeyFormat(useLegacyFormat);
  }

  /**
   * Sets whether the CA certificates are exported.
   *
   * @param exportCaCertificates <code>true</code> to export the CA certificates.
   */
  public void setExportCaCertificates(boolean exportCaCertificates) {
    this.delegate.setExportCaCertificates(exportCaCertificates);
  }

  /**
   * Sets the friendly name used for the exported entries.
   *
   * @param friendlyName
   *            The friendly name to set.
   * @param force
   *            Whether the friendly name is forced.
   */
  public void setFriendlyName(String friendlyName, boolean force) {
    // The name and the force flag are set separately, so the flag is recorded even when
    // friendlyName is null.
    this.delegate.setFriendlyName(friendlyName);

    this.delegate.setForceFriendlyName(force);
  }
}
