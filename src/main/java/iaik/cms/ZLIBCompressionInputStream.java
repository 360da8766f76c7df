package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class is an implementation of the InputStreamCompressEngine
 * interface for the ZLIB compression scheme. It provides a transparent
 * compression/decompression which is performed on the fly when reading data
 * from an InputStream.
 */
public class ZLIBCompressionInputStream implements InputStreamCompressEngine {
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
  public ZLIBCompressionInputStream(InputStream innerDataStream,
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
        // Only mode 0 compresses and mode 1 decompresses; any other value is rejected even when
        // the source is null is not the case.
        throw new IllegalArgumentException(
            "Invalid compression mode (" + compressionMode + ")." +
            " Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
      }
    }
  }
}
