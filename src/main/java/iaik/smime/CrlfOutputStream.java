package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class converts single '\n's and single '\r's to '\r\n' pairs.
 * '\r' '\n' pairs will be translated to '\r\n'.
 * '\r \r' will be translated to '\r\n\r\n', the same holds for multiple '\r's.
 */
class CrlfOutputStream extends FilterOutputStream {
  /**
   * The last byte.
   */
  private int lastByte;

  /**
   * Whether an LF at the start of the next write has already been written.
   */
  private boolean skipNextLf = false;

  /**
   * Create a new CrlfOutputStream.
   *
   * @param stream the underlying OutputStream.
   */
  CrlfOutputStream(OutputStream stream) {
    super(stream);
  }

  /**
   * Write a byte to stream and perform conversion.
   *
   * @param b the byte to write.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void write(int b) throws IOException {
    // An LF directly after a CR we already expanded to CRLF is dropped, so "\r\n" stays "\r\n"
    // across separate write calls.
    if (b == '\n' && skipNextLf) {
        skipNextLf = false;
      return;
    }

    if (b == '\n') {
      skipNextLf = false;
      // A bare LF becomes CRLF; if the previous byte was CR, the LF is swallowed as already
      // written.
      if (lastByte != '\r') {
        out.write('\r');
        out.write(b);
        lastByte = b;
      }
      return;
    }

    // reset skipNextLf
    skipNextLf = false;
    out.write(b);
    if (b == '\r') {
      out.write('\n');
      // we just wrote an LF --> skipNextLf should be true
      skipNextLf = true;

      // lastByte should be "\n" before b to avoid "\n" "\n" ---> "\n" "\r" "\n" transformation
      lastByte = '\n';
    } else {
      lastByte = b;
    }

  }

  /**
   * Write a part of a byte array to stream and perform conversion.
   *
   * @param b The buffer to be written.
   * @param off The offset of the first byte to write.
   * @param len The number of bytes to write.
   * @throws IOException If an I/O error has occurred.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    int lastTransmit = 0;
    int currentByte;
    for(int i=0; i<len; i++){
      currentByte = b[off+i];
      if (currentByte == '\n') {
        // Only the first byte of a buffer can match an LF pending from the previous call; later
        // pairs are handled by the CR branch.
        if (i==0 && lastByte == '\n' && skipNextLf) {
          // skip the line break
          lastTransmit += 1;
          skipNextLf = false;
        }else{
          // reset this because we know that we have something else different than \n or \r
          skipNextLf = false;
          if (i>0)
            lastByte = b[off+i-1];

          // either this is the first line break or we are not in the case above
          if (lastByte != '\r'){
            // Bytes up to the LF are flushed and a CR is inserted; the LF itself goes out with the
            // next flush because lastTransmit points at it.
            out.write(b, off + lastTransmit, i - lastTransmit);
            out.write('\r');
            lastTransmit = i;
          }
        }
      }else if (currentByte == '\r'){
        int lfWritten = 0;
        // reset skipNextLf
        skipNextLf = false;

        // write all the bytes until (not including) b[i]
        out.write(b, off + lastTransmit, i - lastTransmit);

        // we write a new line break here
        out.write('\r');
        lastByte = '\n';
        // Looks ahead one byte: if it is LF it is kept and emitted by the next flush, otherwise LF
        // is written here and i is stepped back so the byte is processed normally.
        if (++i<len){
          if (b[off+i] != '\n') {
            // no LF follows, write it here and process the next byte normally
            out.write('\n');
            --i;
            lfWritten = 1;
          }
        }else{
          // the next call to write() may start with a line break
          out.write('\n');
          skipNextLf = true;
        }
        lastTransmit = i + lfWritten;
      }
    }

    out.write(b, off + lastTransmit, len - lastTransmit);
    // While an LF is pending lastByte must stay LF for the first-byte check in the next call.
    if (!skipNextLf && len > 0)
      lastByte = b[off + len - 1];
  }
}
