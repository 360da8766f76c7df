package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * This class is used to deflate (compress) data when data is read
 * from it.
 */
class DeflaterInputStream
    extends FilterInputStream {
  /**
   * A reused one-byte array lets the single-byte read share the block read logic.
   */
  private byte[] singleByte = new byte[1];

  // the instance which performs the compression
  private Deflater deflater;

  // the temporary buffer used for storing the plain data read from the inner
  // stream prior to deflation.
  private byte[] inputBuffer;

  private final static int DEFAULT_BUFFER_SIZE = 2048;

  /**
   * Skips up to <code>count</code> bytes, but returns early if the end
   * of the stream is reached.
   */
  public long skip(long count)
      throws IOException {
    // Skipping reads and discards compressed output, since compressed data cannot be skipped
    // without producing it.
    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    long skipped = 0;
    while (skipped < count) {
      long rest = count - skipped;
      // The chunk is capped at the buffer length, e.g. skipping 5000 bytes reads 2048, 2048, then
      // 904.
      int minBufferSize =
          (rest < DEFAULT_BUFFER_SIZE) ? (int)rest : DEFAULT_BUFFER_SIZE;

      long read = read(buffer, 0, minBufferSize);
      if (read == -1) {
        return skipped;
      }
      skipped += read;
    }

    return skipped;
  }

  /**
   * Fills the input buffer with data read from the InputStream.
   */
  private int fillInputBuffer()
      throws IOException {
    // A read of 0 bytes feeds nothing to the deflater, so the read loop asks for input again.
    int read = in.read(inputBuffer, 0, inputBuffer.length);
    if (read > 0) {
      deflater.setInput(inputBuffer, 0, read);
    }
    return read;
  }

  /**
   * Reads data from the inner <code>InputStream</code> and deflates it.
   */
  public int read(byte[] buffer, int offset, int length)
      throws IOException {
    // A zero or negative length returns 0 at once, as InputStream.read requires for length 0.
    if (length <= 0) {
      return 0;
    }
    int bytesRead = 0;

    do {
      if (deflater.finished()) {
        return -1;
      }
      // at the end of the inner stream, tell the deflater to finish
      if (deflater.needsInput() && fillInputBuffer() == -1) {
        if (deflater.finished()) {
          return -1;
        }
        deflater.finish();
      }
      // Deflate may return 0 while it still buffers input, so the loop keeps feeding until it
      // produces output or finishes.
      if ((bytesRead = deflater.deflate(buffer, offset, length)) != 0) {
        return bytesRead;
      }
    } while (true);
  }

  /**
   * Returns the next compressed byte of data or -1 if no data are available.
   */
  public int read() throws IOException {
    int read = read(singleByte, 0, 1);
    // The byte is masked to 0 to 255 so a stored value of 0xFF is not mistaken for the
    // end-of-stream marker -1.
    read = ((read != -1) ? (0xff & singleByte[0]) : read);

    return read;
  }

  /**
   * Creates a new instance of this <code>DeflaterInputStream</code>.
   *
   * @param in the <code>InputStream</code> to read raw data from.
   * @param deflater the <code>Deflater</code> instance that is used for
   *   compression.
   * @param bufferSize the size of the temporary data buffer used for storing
   * raw data.
   */
  public DeflaterInputStream(InputStream in, Deflater deflater, int bufferSize) {
    super(in);
    this.deflater = deflater;
    // A non-positive size falls back to the 2048-byte default instead of failing.
    this.inputBuffer = (bufferSize > 0)
        ? new byte[bufferSize] : new byte[DEFAULT_BUFFER_SIZE];
  }

  /**
   * Creates a new instance of this <code>DeflaterInputStream</code>.
   *
   * @param in the <code>InputStream</code> to read raw data from.
   * @param deflater the <code>Deflater</code> instance that is used for
   *   compression.
   */
  public DeflaterInputStream(InputStream in, Deflater deflater) {
    this(in, deflater, DEFAULT_BUFFER_SIZE);
  }

  /**
   * Creates a new instance of this <code>DeflaterInputStream</code>.
   *
   * @param in the <code>InputStream</code> to read raw data from.
   */
  public DeflaterInputStream(InputStream in) {
    this(in, new Deflater());
  }
}
