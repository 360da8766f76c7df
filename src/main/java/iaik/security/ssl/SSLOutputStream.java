package iaik.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

/** 
 *  This OutputStream wraps the OutputStream from SSLTransport, which handles
 *  encryption of messages and blocks sending of further messages, if
 *  connection is closed. This is to guard against sending of messages, after
 *  a fatal error occurs.
 */
public class SSLOutputStream
 extends OutputStream
{
  private SSLTransport transport;
  private OutputStream out;

  /**
   * On by default, so each write is pushed out at once unless a caller turns this off.
   */
  private boolean autoFlush = true;
 
  SSLOutputStream(SSLTransport socket) throws IOException
  {
    transport = socket;
    // Writes go straight to the transport stream, which encrypts them; setOutput may later swap
    // it.
    out = transport.getTransportOutputStream ();
  }
  
  void setOutput(OutputStream out) 
  {
    this.out = out;
  }

  private void flushIfAutoFlush () throws IOException
  {
    try {
      if (autoFlush) {
        out.flush ();
      }     
    } catch (IOException x) {
      // Rethrown unchanged, so the caller sees the original flush failure.
      throw x;
    }
  }
  
  /**
   * Enable or disable output flushing.
   * <code>true</code> indicates to do a flush after each write.
   * @param state The new state.
   */
  public void setAutoFlush (boolean state) {
    autoFlush = state;
  }
  
  /** 
   * Indicates whether or not output flushing is enabled. 
   *
   * @return The current auto-flush state.
   */
  public boolean getAutoFlush () {
    return autoFlush;
  }
 
  /**
   * Writes the specified byte to this output stream.
   *
   * @param b the byte.
   *
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void write (int b) throws IOException {
    // Locking on the current stream object serializes writers sharing it; if setOutput replaces
    // it, later writers lock the new object.
    synchronized(out) {
      // Once the transport output is closed, writes are dropped silently rather than failing, so
      // no data is sent after a fatal error.
      if (transport.isOutputClosed()) {
        return;
      }
      out.write (b);
      flushIfAutoFlush ();
    }
  }
  
  /**
   * Writes the specified byte array to this output stream.
   *
   * @param buffer the data.
   *
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void write (byte[] buffer) throws IOException {
    write (buffer, 0, buffer.length);
  }
 
  /**
   * Writes the specified byte array to this output stream.
   *
   * @param buffer the data.
   * @param offset the start offset of the data.
   * @param length the number of bytes to write.
   *
   * @exception IOException if an I/O error occurs.
   */ 
  @Override
  public void write (byte[] buffer, int offset, int length)
   throws IOException
  {
    // The closed check and the write happen under one lock so a write cannot slip in while another
    // thread is closing output.
    synchronized(out) {
      if (transport.isOutputClosed()) {
        return;
      }
      // Checked after the closed test, so bad indices on a closed stream return quietly instead of
      // throwing. The sum offset+length can overflow int for very large values.
      if (offset < 0 || length < 0 || offset+length > buffer.length) {
        throw new ArrayIndexOutOfBoundsException(
          "Input buffer indices out of bounds: " + "n=" + buffer.length +
            ", o=" + offset + ", l=" + length);
      }
      out.write (buffer, offset, length);
      flushIfAutoFlush ();

    }
  }
  
  /**
   * Flushes this output stream and forces any buffered output bytes to be
   * written out.
   *
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void flush () throws IOException
  {
    // A flush on a closed transport is ignored for the same reason as writes.
    synchronized(out) {
      if (transport.isOutputClosed()) {
        return;
      }
      out.flush ();
    }
  }

  /**
   * Closes this output stream and releases any system resources associated
   * with the stream.
   *
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void close () throws IOException
  {
    synchronized(out) {
      // Closing this stream closes the whole transport, not only the output side.
      transport.close ();
    }
  }
}
