package iaik.cms;

import iaik.asn1.structures.PolicyInformation;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * This class holds some static methods that are
 * used by more than one class in this package.
 */
public class Utils {
  /**
   * The default buffer size for copying streams
   */
  public static final int STREAM_BUFFER = 4096;

  /**
   * The constructor is private.
   */
  private Utils() {}

  /**
   * Create a SigningCertificate attribute.
   * For constructor details, please refer to the
   * {@link iaik.smime.ess.SigningCertificate SigningCertificate} class documentation.
   *
   * @param certificates an array of certificates to create the SigningCertificate attribute from.
   * @param policies an array of policies information, may be null.
   * @param useSha1 the boolean option passed on to the SigningCertificate constructor.
   * @return the created SigningCertificate attribute.
   * @exception CMSException if the SigningCertificate cannot be created.
   */
  public static SigningCertificate makeSigningCertificate(
      Certificate[] certificates,
      PolicyInformation[] policies, boolean useSha1) throws CMSException {
    try {
      // Any failure, including bad certificates or an unavailable hash algorithm, is rewrapped as
      // a CMSException carrying only the message, not the cause.
      SigningCertificate sc = new SigningCertificate(certificates, useSha1);
      sc.setPolicies(policies);
      return sc;
    } catch (Exception ex) {
      throw new CMSException(
          "Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  }

  /**
   * Create a SigningCertificate attribute.
   * For constructor details, please refer to the
   * {@link iaik.smime.ess.SigningCertificate SigningCertificate} class documentation.
   *
   * @param certIDs an array of ESSCertIDs.
   * @param policies an array of policies information, may be null.
   * @return the created SigningCertificate attribute.
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] certIDs,
      PolicyInformation[] policies) {
    // Unlike the certificate variant, no exception is caught here, so errors from the constructor
    // propagate unchanged.
    SigningCertificate signCert = new SigningCertificate(certIDs);
    signCert.setPolicies(policies);
    return signCert;
  }

  /**
   * Tries to read from source and writes to the given destination
   * <CODE>OutputStream</CODE> until there is no more data. If <code>buffer</code>
   * is <code>null</code>, this method allocates a new buffer of 4096 bytes.
   * If <code>destination</code> is <code>null</code>, no data is actually copied,
   * but the source is still read to its end.
   *
   * @param source the <CODE>InputStream</CODE> to get all data from.
   * @param destination the (optional) <CODE>OutputStream</CODE> to write the data to.
   * @param buffer an optional temporary buffer to store data.
   * @exception IOException if there are I/O errors reading from the input streams or
   * writing to the output stream.
   */
  public static void copyStream(InputStream source, OutputStream destination, byte[] buffer)
    throws IOException  {
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }
    // A caller-supplied buffer lets repeated copies avoid reallocating; its length sets the chunk
    // size.
    if (buffer == null) {
      buffer = new byte[STREAM_BUFFER];
    }
    int read;
    if (destination != null) {
      // Reading continues until read returns -1; a read of 0 bytes simply loops again.
      while ((read = source.read(buffer)) >= 0) {
        destination.write(buffer, 0, read);
      }
    } else {
      // With no destination the source is still drained to its end, so anything reading from or
      // hashing the stream sees all data.
      while (source.read(buffer) >= 0) {}
    }
  }

}
