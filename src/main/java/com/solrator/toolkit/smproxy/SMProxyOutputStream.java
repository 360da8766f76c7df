package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Outgoing data is buffered. Each chunk is wrapped and sent as the body of its own HTTP POST to
 * the proxy.
 */
public class SMProxyOutputStream extends FilterOutputStream {

  private SMProxyWrapper wrapper;
  private byte[] buffer;
  private int count = 0;
  // Maximum buffer size to consider
  public static int MAX_BUF_SIZE = 64 * 1024;

  // The buffer size of the content
  private int bufferSize = 32 * 1024;

  static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.smproxy.SMProxyOutputStream",
      "SMProxyOutputStream");

  /**
   * Create a SMProxyOutputStream. The buffer size only changes from its default
   * when the provided size is negative or above MAX_BUF_SIZE.
   */
  public SMProxyOutputStream(OutputStream out, SMProxyWrapper wrapper,
                             int providedBufferSize) {
    super(out);
    this.wrapper = wrapper;
    // Sizes between 0 and MAX_BUF_SIZE keep the 32 KiB default. Negative sizes become 128, and
    // larger sizes become MAX_BUF_SIZE.
    if (providedBufferSize < 0)
      bufferSize = 128;
    if (providedBufferSize > MAX_BUF_SIZE)
      bufferSize = MAX_BUF_SIZE;
    // The buffer holds bufferSize - 1 bytes. write(int) sends it once full.
    buffer = new byte[bufferSize - 1];
  }

  /**
   * Create an SMProxyStream
   */
  public SMProxyOutputStream(OutputStream out, SMProxyWrapper wrapper) {
    this(out, wrapper, 8 * 1024);
  }

  @Override
  public void write(int b) throws IOException {
    if (count == bufferSize - 1) {
      log.trace("OutputStream buffer size exceeded", TraceLevel.BASIC);
      // The buffer is sent before the new byte is stored, so it never overflows. Unlike flush,
      // this does not flush the underlying stream.
      byte[] dataToBeWrapped = new byte[count];
      System.arraycopy(buffer, 0, dataToBeWrapped, 0, count);
      byte[] wrappedData = wrapper.wrap(dataToBeWrapped);
      // The header length is the wrapped length, not the plain length. The header must be sent
      // before the body.
      super.out.write(getHeader(wrappedData.length).getBytes("US-ASCII"));
      super.out.write(wrappedData);
      count = 0;
    }
    buffer[count++] = (byte) b;
  }

  /**
   * Create an HTTP header based on the Content Length (size)
   * sent with the content
   */
  public String getHeader(int contentLen) {
    HttpHeaderBuilder headerBuilder = new HttpHeaderBuilder();
    headerBuilder.setRequestLine("POST / Entrust-Tunnel HTTP/1.1");
    headerBuilder.addHeader("Host", wrapper.getSMProxyHost());
    headerBuilder.addHeader("Content-Length", String.valueOf(contentLen));

    headerBuilder.addHeader("User-Agent", "Entrust");
    headerBuilder.addHeader("Content-Type", "application/binary");
    headerBuilder.addHeader("Connection", "Keep-Alive");
    return headerBuilder.toString();
  }

  @Override
  public void flush() throws IOException {
    if (count > 0) {
      byte[] dataToBeWrapped = new byte[count];
      System.arraycopy(buffer, 0, dataToBeWrapped, 0, count);
      byte[] wrappedData = wrapper.wrap(dataToBeWrapped);
      log.trace("Proxy header:\n" + getHeader(wrappedData.length),
                TraceLevel.FINEST);
      // Headers are ASCII text, so US-ASCII encoding is used for them.
      super.out.write(getHeader(wrappedData.length).getBytes(
        "US-ASCII"));
      super.out.write(wrappedData);
      super.out.flush();
      count = 0;
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    try {
      // Data that would fill the buffer is written byte by byte, so each full buffer is sent
      // as its own chunk.
      if (len + count >= buffer.length) {
        for (int i = 0; i < len; i++) {
          write(b[off + i]);
        }
        return;
      }
    } catch (IOException e) {
      throw e;
    }
    System.arraycopy(b, off, buffer, count, len);
    count += len;
  }

  @Override
  public void close() throws IOException {
    // Flushing first sends any buffered data before the stream closes.
    this.flush();
    super.close();
  }
}
