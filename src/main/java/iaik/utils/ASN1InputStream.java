package iaik.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This InputStream is used to read arbitrary input data (DER or BER encoded)
 * from a stream. If there is no asn1 data contained in this stream, it
 * is decoded using the Base64InputStream until asn1 data starts.
 * If armored data is detected, the input is then decoded automatically.
 */
public class ASN1InputStream extends Base64InputStream {

  boolean armored;
  boolean inPemBlock;

  public ASN1InputStream(InputStream in)
    throws IOException
  {
    // The buffered wrapper supplies the mark/reset used below to peek at the first byte and to
    // look ahead in available().
    super(new BufferedInputStream(in, 100), true);
    this.decoding[ '-' ] = -3;
    lineBuffer = new StringBuffer();

    this.in.mark(1);
    // determine whether stream contains plain ASN1 data or armored data ("-----BEGIN ..." or Base64-Data)
    int b = this.in.read();
    try {
      this.in.reset();
      // Only the first byte decides the mode for the whole stream. A DER SEQUENCE starts with 0x30
      // ('0'), which is outside these ranges, so it reads as plain. An empty stream (-1) is also
      // plain.
      if (b == '-' || (b >= 'A' && b <= 'M') || (b >= 'g' && b <= 'z')) {
        armored = true;
      } else {
        armored = false;
      }
    } catch (IOException ioEx) {
      throw ioEx;
    } // try
  } // ASN1InputStream


  private StringBuffer lineBuffer;

  @Override
  protected void notify(byte[] buffer)
    throws IOException
  {
    // Four dashes are prefixed, so the PEM state changes only when the rest of the line starts
    // with "-BEGIN" or "-END", in any letter case.
    lineBuffer.setLength(0);
    lineBuffer.append("----");
    do {
      // Reads through the first CR, LF or end of stream, and that terminator is consumed too.
      int b = in.read();
      lineBuffer.append((char)b);
      if (b == '\n' || b == '\r' || b == -1) {
        break;
      }
    } while (true);

    String line = lineBuffer.toString();
    if (line.toUpperCase().startsWith("-----BEGIN")) {
      inPemBlock = true;
    } else if (line.toUpperCase().startsWith("-----END")) {
      inPemBlock = false;
    }
  } // notify

  
  @Override
  public int read()
    throws IOException
  {
    if (!armored) {
      return in.read();
    }
    return super.read();
  } // read

  
  @Override
  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    if (!armored) {
      return in.read(buf, off, len);
    }
    return super.read(buf, off, len);
  } // read

  
  /**
   * Return the available bytes of the underlying stream.
   * Inside a PEM block, a following "-" line ends the block
   * and is skipped before counting.
   * @return available bytes of the underlying stream
   */
  @Override
  public int available()
    throws IOException
  {
    if (!armored) {
      return this.in.available();
    }
    if (inPemBlock) {
      // Line breaks read while looking ahead are consumed. Any other byte rewinds to this mark, so
      // the mark limit must cover all of them.
      in.mark(80);
      // checks for following line end
      while (true) {
        int nextB = in.read();
        if ((nextB != '\n') && (nextB != '\r')) {
          // A dash after the line breaks is taken as the END line: the line is skipped and the
          // block closed without going through notify.
          if (nextB == '-') { // fail safe for broken PEM stream
            // read up to line end
            int skipped;
            while ((skipped = in.read()) != '\n' && skipped != -1);
            int avail = in.available();
            in.mark(-1);
            inPemBlock = false;
            return avail;
          }
          in.reset();
          break;
        }
      } // while

    }
    return in.available();
  } // available

} // ASN1InputStream
