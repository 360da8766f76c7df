package iaik.smime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * This class contains some parameters that are used by the S/MIME package.
 */
public class SMimeParameters {
  /**
   * Use the new content-types (application/pkcs7-mime) or the old ones
   * (application/x-pkcs7-mime).
   */
  static boolean newContentTypes = true;

  /**
   * Use default names for the pkcs7_mime names in the content-type header.
   */
  static String pkcs7MimeType = "pkcs7-mime";

  /**
   * Use default names for the pkcs7_signatur names in the content-type header.
   */
  static String pkcs7SignatureType = "application/pkcs7-signature";

  /**
   * Use default names for the pkcs10 names in the content-type header.
   */
  static String pkcs10Type = "pkcs10";

  /**
   * The canonicalizer used to canonicalize InternetHeaders and MimeBodyParts.
   */
  static Canonicalizer canonicalizer = new DefaultCanonicalizer();

  /**
   * The canonicalizers registered for single threads.
   */
  private static final Map canonicalizers = new Hashtable();

  /**
   * Inhibit instantiation of this class.
   */
  SMimeParameters() {
  }

  /**
   * Configures S/MIME to use the new or the old content-types for pkcs7 and
   * pkcs10. This default is to use the new content-type of application
   * (application/pkcs7-mime, application/pkcs7-signature, application/pkcs10).
   *
   * @param newContentTypes
   *          Use new content-types instead of old ones.
   */
  public static void useNewContentTypes(boolean newContentTypes) {
    // The flag and the three type names change together, so readers of any of them see one
    // consistent convention; the names are global, not per thread.
    SMimeParameters.newContentTypes = newContentTypes;
    if (newContentTypes) {
      pkcs7MimeType = "pkcs7-mime";
      pkcs7SignatureType = "application/pkcs7-signature";
      pkcs10Type = "pkcs10";
    } else {
      pkcs7MimeType = "x-pkcs7-mime";
      pkcs7SignatureType = "application/x-pkcs7-signature";
      pkcs10Type = "x-pkcs10";
    }
  }

  /**
   * Return true, if the new content-types for pkcs7 and pkcs10 are used.
   *
   * @return boolean true, if the new content-types are used, false
   *         otherwise.
   */
  public static boolean getNewContentTypes() {
    return newContentTypes;
  }

  /**
   * Set the default canonicalizer that should be used to canonicalize the
   * InternetHeaders and MimeBodyParts.
   */
  public static void setCanonicalizer(Canonicalizer canonicalizer) {
    // A null argument is ignored, so the default canonicalizer can never become null.
    if (canonicalizer != null)
      SMimeParameters.canonicalizer = canonicalizer;
  }

  /**
   * Registers a Canonicalizer for the current thread. The registered
   * Canonicalizers may deviate from the global one.
   *
   * @param canonicalizer
   *          The Canonicalizer to be registered.
   */
  public static void registerCanonicalizer(Canonicalizer canonicalizer) {
    if (canonicalizer == null)
      return;

    // Keyed by Thread object in a synchronized Hashtable; an entry stays until
    // deregisterCanonicalizer runs on the same thread.
    canonicalizers.put(Thread.currentThread(), canonicalizer);
  }

  /**
   * Deregisters the current thread's Canonicalizer.
   */
  public static void deregisterCanonicalizer() {
    canonicalizers.remove(Thread.currentThread());
  }

  /**
   * Retrieves SMimeContentType information contained in the DataHandler. It is
   * assumed that a SMimeContentType instance is contained in the ContentObject
   * of the DataHandler.
   *
   * @param handler
   *          The DataHandler to be examined.
   */
  static SMimeContentType extractContent(DataHandler handler) {
    Object contentObject = null;

    SMimeContentType contentType = null;
    if (handler != null) {
      // Matching is by substring on the lowercased header, so parameters such as smime-type do not
      // prevent a match; a null content type throws here.
      String mimeType = handler.getContentType().toLowerCase();
      // Which pkcs7 name is matched depends on useNewContentTypes, so old-style x-pkcs7-mime parts
      // are only found while old types are configured.
      if (mimeType.indexOf(pkcs7MimeType) != -1
          || mimeType.indexOf("multipart/signed") != -1) {
        // we only extract CMS objects

        try {
          // extract the MimeContentType
          contentObject = handler.getContent();
          // Any other content object, including a raw stream, yields null rather than an
          // exception.
          if (contentObject instanceof SMimeContentType) {
            // we found the SMimeContentType object
            contentType = (SMimeContentType) contentObject;
          }
        } catch (Throwable e) {
          // the content could not be read, no SMimeContentType is returned
        } finally {
          // closes all opened streams of the datahandler
          if (contentObject != null && contentObject instanceof InputStream) {
            // Streams returned by getContent are closed here because the caller never receives
            // them.
            try {
              ((InputStream) contentObject).close();
            } catch (IOException e) {}
          }
        }
      }
    }

    return contentType;
  }

  /**
   * @return the Canonicalizer registered for the current thread, or the default
   *         Canonicalizer.
   */
  static Canonicalizer getCanonicalizer() {
    // A thread-registered canonicalizer takes precedence over the global default.
    Object object = canonicalizers.get(Thread.currentThread());
    if (object == null)
      return canonicalizer;
    else
      return (Canonicalizer) object;
  }
}
