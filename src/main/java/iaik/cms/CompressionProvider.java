package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Extends AlgorithmID only to host the compression identifier; compression is dispatched by
 * equality on that ID.
 */
public class CompressionProvider extends AlgorithmID {

  /**
   * AlgorithmID of the ZLIB compression algorithm.
   */
  public static AlgorithmID zlib_compress;

  /**
   * Static initializer.
   */
  static {
    zlib_compress = new AlgorithmID("1.2.840.113549.1.9.16.3.8", 
						"ZLIB-COMPRESS", "ZLIB-COMPRESS");
  }


  /**
   * Creates and returns an InputStream including a compression engine. 
   * 
   * @param algorithm The compression algorithm used.
   * @param inputStream The InputStream serves as input of the compression.
   * @param compressionLevel The compression level.
   * @param bufferSize The compression buffer size.
   * @return Returns InputStreamCompressEngine for transparent compression 
   * @exception NoSuchAlgorithmException If the compression algorithm is not available.
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(AlgorithmID algorithm,
                                                                InputStream inputStream, 
                                                                int compressionLevel,
                                                                int bufferSize) 
    throws NoSuchAlgorithmException {
    // Only zlib is supported; any other algorithm ends in NoSuchAlgorithmException.
    if (algorithm.equals(zlib_compress)) {
      return (new ZLIBCompressionInputStream(inputStream, compressionLevel, bufferSize));
    }

    throw new NoSuchAlgorithmException("Algorithm "+algorithm.getAlgorithm().getName()+" not available!");
  }

  public byte[] compress(AlgorithmID algorithm, byte[] data, int compressionLevel) throws IOException, NoSuchAlgorithmException {
    byte[] compressedData = null;
    // Null input returns null instead of throwing or producing an empty compressed stream.
    if (data != null) {
        InputStreamCompressEngine engine = getInputStreamCompressEngine(algorithm, 
                                                        new ByteArrayInputStream(data), 
                                                        compressionLevel,
                                                        1024);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();              
        // The whole compressed output is buffered in memory; the 1024 buffer size only affects
        // engine chunking.
        Utils.copyStream(engine.getInputStream(), baos, null);
        compressedData = baos.toByteArray(); 
    }
    return compressedData;
  }
}
