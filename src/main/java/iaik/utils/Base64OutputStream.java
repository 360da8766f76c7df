package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements a Base64-encoding out-stream.
 * Data written on this stream is encoded in Base64 when
 * written to the out-stream. 
 * If enabled, this stream breaks the lines to 64 chars
 * each by including CRLFs.
 */
public class Base64OutputStream extends FilterOutputStream {

  /**
   * buffer size for encoding
   */
  private final static int BUFFER_SIZE = 1024;
  
  /**
   * Reused by write(int). That method is synchronized, so calls never overlap on this array.
   */
  private byte[] singleByte = new byte[1];

  /**
   * The buffer for the block, which should be encoded.
   */
  private byte[] buffer;

  /**
   * The number of bytes in the buffer for the current chunk.
   */
  private int chunkLength;

  /**
   * The number of bytes which are buffered.
   */
  private int bufferedCount;

  /**
   * The state of the line, where the next output comes to.
   */
  private int lineState;
  
  /**
   * flag whether to write CRLF after a line
   */
  private boolean useCrlf;

  /**
   * The number of bytes which are written as line breaks, i.e. CRLFs.
   */
  private int crlfBytes;

  /**
   * Constructor for Base64OutputStream.
   * The encoded data is written to <code>out</code>, lines are separated by CRLF.
   * @param os the out-stream the encoded data is written to
   */
  public Base64OutputStream(OutputStream os) {
    this(os, true);
  } // Base64OutputStream
  

  /**
   * Constructor for Base64OutputStream.
   * The encoded data is written to <code>out</code>.
   * @param os the out-stream the encoded data is written to
   * @param useCrlf if <code>true</code> lines are separated by CRLF. Else no line breaks are written.
   */
  public Base64OutputStream(OutputStream os, boolean useCrlf) {
    super(os);
    this.buffer = new byte[BUFFER_SIZE];
    this.chunkLength = -1;
    this.bufferedCount = 0;
    this.lineState = 0;
    this.useCrlf = useCrlf;
  } // Base64OutputStream


  /**
   * The four helpers split three bytes into four 6-bit indices. Example: 0xFF 0x00 0x80 gives 63,
   * 48, 2, 0.
   */
  private final int firstIndex(byte[] source, int position) {
    return (source[ position ] & 0xFC) >> 2;
  } // firstIndex


  private final int secondIndex(byte[] source, int position) {
    return (source[ position ] & 0x03) << 4 | ((source[ position + 1 ] & 0xF0) >>> 4);
  } // secondIndex


  private final int thirdIndex(byte[] source, int position) {
    return (source[ position + 1 ] & 0x0F) << 2 | ((source[ position + 2 ] & 0xC0) >>> 6);
  } // thirdIndex


  private static final int fourthIndex(byte[] source, int position) {
    return source[ position + 2 ] & 0x3F;
  } // fourthIndex
  

  /**
   * Writes a single byte to the stream.
   * @param value the byte
   * @exception IOException if an I/O error occurs while the data is write
   */
  public synchronized void write(int value)
    throws IOException
  {
    singleByte[ 0 ] = (byte) value;
    encodeBytes(singleByte, 0, 1);
  } // write


  /**
   * Writes len bytes from the specified byte array starting at offset off to this stream.
   * @param data the array with the data
   * @param offset the among the array, where the data start
   * @param length the length of the data array which has to be encoded 
   * @exception IOException if an I/O error occurs while the data is write
   */
  public synchronized void write(byte[] data, int offset, int length)
    throws IOException
  {
    encodeBytes(data, offset, length);
  } // write


  /** 
   * Writes the buffered remainder of the data, padded with '=', to the encapsulated stream.
   */
  public synchronized void flush()
    throws IOException
  {
    // FilterOutputStream.close() calls this, so closing pads the 1 or 2 pending bytes. Calling it
    // mid-stream puts '=' padding inside the output. encodeBytes zeroed the unused buffer bytes,
    // so a missing byte reads as 0.
    switch (bufferedCount) {
      case 1: 
        writeQuad(encodeTable[ firstIndex(buffer, 0) ],
                  encodeTable[ secondIndex(buffer, 0) ],
                  '=',
                  '=');
        break;
      case 2:
        writeQuad(encodeTable[ firstIndex(buffer, 0) ],
                  encodeTable[ secondIndex(buffer, 0) ],
                  encodeTable[ thirdIndex(buffer, 0) ],
                  '=');
      default: ;
    } // switch
    bufferedCount = 0;
  } // flush


  /**
   * Encodes the data in this stream.
   * @param data the array with the data
   * @param offset the among the array, where the data start
   * @param length the length of the data array which has to be encoded 
   */
  void encodeBytes(byte[] data, int offset, int length)
    throws IOException
  {
    while (length > 0) { // still bytes to encode

      // copy data to buffer
      chunkLength = Math.min(BUFFER_SIZE - bufferedCount, length);
      System.arraycopy(data, offset, buffer, bufferedCount, chunkLength);
      length -= chunkLength;
      offset += chunkLength;
      // chunkLength now counts leftover plus new bytes. Example: 2 left over and 5 written gives
      // 7, encoded as two quads with 1 byte kept.
      chunkLength += bufferedCount;

      // encode buffer
      bufferedCount = 0;

      while (bufferedCount + 3 <= chunkLength) {
        writeQuad(
          encodeTable[ firstIndex(buffer, bufferedCount) ],
          encodeTable[ secondIndex(buffer, bufferedCount) ],
          encodeTable[ thirdIndex(buffer, bufferedCount) ],
          encodeTable[ fourthIndex(buffer, bufferedCount) ]);
        bufferedCount += 3;
      } // while
      // Moves the 0 to 2 trailing bytes to the front and zeroes the rest. flush relies on those
      // zeros for its padding.
      for (int i=0; i<3; i++) {
        buffer[ i ] = (i < (chunkLength-bufferedCount)) ? buffer[ bufferedCount+i ] : 0;
      }
      bufferedCount = chunkLength-bufferedCount;

    } // while
  } // encodeBytes


  /**
   * Writes a single encoded block of 4 characters.
   * @param o1 the first base64 char
   * @param o2 the second base64 char
   * @param o3 the third base64 char
   * @param o4 the fourth base64 char
   * @exception IOException if ther's an I/O error while the data is written
   */
  private void writeQuad(int o1, int o2, int o3, int o4)
    throws IOException
  {
    // lineState counts chars on the current line. A line holds 64, and the break goes where the
    // count would pass 64, never before the first line or after the last. Example: 48 input bytes
    // fill exactly one line with no CRLF.
    switch (lineState) {
      case 61: // 3 rest in this line
        out.write(o1);
        out.write(o2);
        out.write(o3);
        writeLineBreak();
        out.write(o4);
        lineState = 1;
        break;
      case 62: // 2 rest in this line
        out.write(o1);
        out.write(o2);
        writeLineBreak();
        out.write(o3);
        out.write(o4);
        lineState = 2;
        break;
      case 63: // 1 rest in this line
        out.write(o1);
        writeLineBreak();
        out.write(o2);
        out.write(o3);
        out.write(o4);
        lineState = 3;
        break;
      case 64: // start of a new line
        writeLineBreak();
        out.write(o1);
        out.write(o2);
        out.write(o3);
        out.write(o4);
        lineState = 4;
        break;
      default: // >4 rest in this line
        out.write(o1);
        out.write(o2);
        out.write(o3);
        out.write(o4);
        lineState += 4;
    } // switch
  } // writeQuad


  /**
   * Write a line break (CRLF) to the output stream, if enabled.
   */
  private void writeLineBreak()
    throws IOException
  {
    // With useCrlf false, lineState still wraps, but nothing is written, so the output is one
    // unbroken line.
    if (useCrlf) {
      out.write('\r');
      out.write('\n');
      // Only CRLFs actually written are counted, so output length is the encoded chars plus this
      // value. It is never reset.
      crlfBytes += 2;
    }
  } // writeLineBreak


  /**
   * Returns the number of line break bytes.
   * @return the number of CRLF bytes written
   */
  public int countCRLFBytesWritten() {
    return crlfBytes;
  } // countCRLFBytesWritten

  /**
   * Data to base64 string table.
   */
  static final byte[] encodeTable = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77,
                               78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
                               97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108,
                               109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
                               121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47,
                               61 };

} // Base64OutputStream
