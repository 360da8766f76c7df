// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

/**
 * Static helpers: Base64 (on the JDK's codec), ISO-8859-1 text and octets, hex strings, arrays.
 */
public class Util {

  /** The name of the ISO-8859-1 character set. */
  public static final String ISO8859_1 = "ISO8859_1";

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  protected Util() {
  }

  /**
   * @return the Base64 encoding (RFC 2045: lines of 64 characters separated by CR LF)
   */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder(64, new byte[] { '\r', '\n' }).encode(data);
  }

  /**
   * Decodes Base64; line breaks and other characters outside the alphabet are skipped.
   * @exception Base64Exception if the data are malformed
   */
  public static byte[] Base64Decode(byte[] base64) throws Base64Exception {
    try {
      return Base64.getMimeDecoder().decode(base64);
    } catch (IllegalArgumentException e) {
      throw new Base64Exception("Invalid Base64 data: " + e.getMessage());
    }
  }

  /** @return the characters of the string as octets (ISO-8859-1) */
  public static byte[] toASCIIBytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** @return the octets as characters (ISO-8859-1) */
  public static String toASCIIString(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /** @return the name of the encoding of {@link #toASCIIBytes} and {@link #toASCIIString} */
  public static String getASCIIEncoding() {
    return ISO8859_1;
  }

  /** @return the octets in hex, separated by ':' (e.g. "0A:FF") */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length, ":");
  }

  /** @return len octets from off in hex, separated by ':' */
  public static String toString(byte[] b, int off, int len) {
    return toString(b, off, len, ":");
  }

  /** @return the octets in hex, separated by the given string */
  public static String toString(byte[] b, String separator) {
    return toString(b, 0, b.length, separator);
  }

  private static String toString(byte[] b, int off, int len, String separator) {
    StringBuilder s = new StringBuilder();
    for (int i = off; i < off + len; i++) {
      if (i > off) {
        s.append(separator);
      }
      s.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
    }
    return s.toString();
  }

  /** @return the four octets of the int in hex, big endian, separated by ':' */
  public static String toString(int value) {
    return toString(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
        (byte) (value >>> 8), (byte) value });
  }

  /**
   * @return the octets of a hex string; characters other than hex digits (':', '\', spaces)
   *         are skipped
   * @exception IllegalArgumentException for an odd number of hex digits
   */
  public static byte[] toByteArray(String hex) {
    byte[] out = new byte[hex.length() / 2];
    int n = 0;
    int high = -1;
    for (int i = 0; i < hex.length(); i++) {
      int d = Character.digit(hex.charAt(i), 16);
      if (d < 0) {
        continue;
      }
      if (high < 0) {
        high = d;
      } else {
        out[n++] = (byte) (high << 4 | d);
        high = -1;
      }
    }
    if (high >= 0) {
      throw new IllegalArgumentException("Odd number of hex digits: " + hex);
    }
    return Arrays.copyOf(out, n);
  }

  /** @return a hash code of the content of the array */
  public static int calculateHashCode(byte[] b) {
    return Arrays.hashCode(b);
  }

  /**
   * Reads exactly b.length octets into the array.
   * @exception EOFException if the stream ends first
   */
  public static void fillArray(byte[] b, InputStream in) throws IOException {
    int n = in.readNBytes(b, 0, b.length);
    if (n != b.length) {
      throw new EOFException("Stream ended after " + n + " of " + b.length + " octets");
    }
  }

  /**
   * @return a new array of the same component type and the given length, holding the first
   *         elements of the given one
   */
  public static Object resizeArray(Object array, int length) {
    Object r = Array.newInstance(array.getClass().getComponentType(), length);
    System.arraycopy(array, 0, r, 0, Math.min(length, Array.getLength(array)));
    return r;
  }

  /**
   * @return an array of the elements, its component type the most specific class they all share
   */
  public static Object toArray(Vector v) {
    Class<?> common = null;
    for (Object o : v) {
      Class<?> c = o.getClass();
      if (common == null) {
        common = c;
      } else {
        while (!common.isAssignableFrom(c)) {
          common = common.getSuperclass();
        }
      }
    }
    return toArray(v, common == null ? Object.class : common);
  }

  /** @return an array of the given component type holding the elements */
  public static Object toArray(Vector v, Class cls) {
    Object[] a = (Object[]) Array.newInstance(cls, v.size());
    v.copyInto(a);
    return a;
  }

  /** @return a Vector of the array's elements */
  public static Vector getVector(Object[] array) {
    return new Vector<>(Arrays.asList(array));
  }

  /**
   * Loads (and, if asked, initializes) a class, so that its static registrations are made.
   * @exception InternalErrorException if the class is not there
   */
  public static void loadClass(String name, boolean initialize) {
    try {
      Class.forName(name, initialize, Util.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new InternalErrorException("Class not found: " + name, e);
    }
  }

  /**
   * Whether file read/write permissions are to be checked before use: true, as no security
   * manager keeps this code from asking the file system (Java 17).
   */
  public static boolean doCheckWritePermission() {
    return true;
  }

  /**
   * @return the certificates as {@link iaik.x509.X509Certificate}s (parsed from their encoding
   *         where they are of another class)
   * @exception CertificateException if one cannot be parsed
   */
  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] certs)
      throws CertificateException {
    if (certs == null) {
      return null;
    }
    iaik.x509.X509Certificate[] r = new iaik.x509.X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      if (certs[i] instanceof iaik.x509.X509Certificate) {
        r[i] = (iaik.x509.X509Certificate) certs[i];
      } else {
        r[i] = new iaik.x509.X509Certificate(certs[i].getEncoded());
      }
    }
    return r;
  }
}
