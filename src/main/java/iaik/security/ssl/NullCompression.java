package iaik.security.ssl;

import java.io.Serializable;

/**
 * Implements the NULL compression method.
 */
public class NullCompression
  extends CompressionMethod
  implements Serializable
{

  private static final String NAME = "NULL";

  private static final int CODE = 0;
  
// constructors ***************************************************************

  /**
   * Constructor.
   */
  NullCompression ()
  {
    // The code 0 is the value SSL/TLS assigns to the null compression method, so peers match it by
    // number, not by name.
    super (NAME, CODE);
  }

  /**
   * Constructor.
   *
   * @param name name of the compression method.  
   * @param code code of this compression method.  
   */
  NullCompression (String name, int code)
  {
    super (name, code);
  }

// public methods *************************************************************

  /**
   * The NULL compression method does not do any compression at all.
   *
   * @param input The input byte array holding the message to compress.
   * @param inOffset The first byte in the input byte array to compress.
   * @param inLen The length of the input message to compress.
   * @param output the output byte array holding the compressed message.  
   * @param outOffset The first byte in the output byte array holding the
   * compressed message.
   */
  @Override
  public int compress (byte[] input, int inOffset, int inLen, 
      byte[] output, int outOffset)
  {
      // No bytes are copied into output; returning inLen tells the caller the record length is
      // unchanged, so the caller must already use the input bytes as the result.
      return inLen; // we're done here
  }

  /**
   * The NULL method does not do anything at all.
   *
   * @param input The input byte array holding the compressed message.
   * @param inOffset The first byte in the input byte array to uncompress.
   * @param inLen The length of the compressed message.
   * @param output The output byte array holding the uncompressed message.  
   * @param outOffset The first byte in the output byte array holding the
   * uncompressed message.
   * 
   * @return the real length of the uncompressed message.
   */
  @Override
  public int decompress (byte[] input, int inOffset, int inLen, 
      byte[] output, int outOffset) 
  {
    // As with compress, output is left untouched and the returned length equals inLen, e.g. a
    // 100-byte record stays 100 bytes.
    return inLen; // we're done here
  }

}
