package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class is an implementation of the <code>InputStreamCompressEngine</code>
 * interface for the compression scheme via the ZLIB algorithm. It provides a transparent
 * compression/decompression which is performed on the fly when reading data
 * from an InputStream.
 * <p>
 * The ZLIB compression scheme is described in RFC 1950
 * (<a href="http://www.ietf.org/rfc/rfc1950.txt">http://www.ietf.org/rfc/rfc1950.txt</a>).
 */
class ZLIBCompressionEngine
    implements InputStreamCompressEngine {
  /**
   * The InputStream instance used to compress/decompress data.
   */
  private InputStream inputStream;

  /**
   * Returns the InputStream representing the compressed or decompressed data
   * depending on current compression mode.
   *
   * @return an InputStream instance, or null if no InputStream was specified.
   */
  public InputStream getInputStream() {
    return this.inputStream;
  }

  /**
   * Construct a new instance of this InputStreamCompressEngine implementation.
   *
   * @param innerDataStream the InputStream providing the data to
   * be compressed or decompressed.
   * @param compressionMode the compression mode for this implementation.
   * This may be either 0 (COMPRESS) or 1 (DECOMPRESS).
   * @param bufferSize the required buffer size to use.
   */
  public ZLIBCompressionEngine(InputStream innerDataStream,
      int compressionMode, int bufferSize) {

    // A null source leaves inputStream null, which getInputStream then returns.
    if (innerDataStream != null) {
      if (compressionMode == 0) {
        this.inputStream = new DeflaterInputStream(innerDataStream,
            new Deflater(), bufferSize);
      } else if (compressionMode == 1) {
        // A non-positive buffer size falls back to the default InflaterInputStream buffer, as the
        // constructor with a size rejects it.
        this.inputStream = (bufferSize > 0)
            ? (InputStream)new InflaterInputStream(innerDataStream,
            new Inflater(), bufferSize)
            : new InflaterInputStream(innerDataStream);
      } else {
        // Only mode 0 compresses and mode 1 decompresses; other values are rejected with an
        // exception.
        throw new IllegalArgumentException(
            "Invalid compression mode (" + compressionMode + ")." +
            " Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
      }
    }
  }
}
