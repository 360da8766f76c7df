// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

/**
 * A record compression method of SSL/TLS, known by its name and its code in the protocol.
 */
public abstract class CompressionMethod {

  private final String name;

  private final int code;

  protected CompressionMethod(String name, int code) {
    this.name = name;
    this.code = code;
  }

  /**
   * Compresses inLen bytes of input at inOffset into output at outOffset.
   *
   * @return the length of the compressed data
   */
  public abstract int compress(byte[] input, int inOffset, int inLen, byte[] output, int outOffset);

  /**
   * Decompresses inLen bytes of input at inOffset into output at outOffset.
   *
   * @return the length of the decompressed data
   */
  public abstract int decompress(byte[] input, int inOffset, int inLen, byte[] output, int outOffset);

  public String toString() {
    return name + " (" + code + ")";
  }
}
