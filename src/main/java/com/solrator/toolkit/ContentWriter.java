package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.PKCS7Exception;

import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used by the PKCS7EncodeStream class to run the thread
 * that encodes and writes signed data content.
 */
class ContentWriter implements Runnable {

  private InputStream input;
  private ContentInfoStream contentInfo;
  private OutputStream output;
  private PKCS7EncodeStream.ConsumerInputStream consumer;
  final PKCS7EncodeStream encodeStream;


  /**
   * Constructor
   *
   * @param encodeStream the outer enclosing PKCS7EncodeStream
   */
  ContentWriter(
    PKCS7EncodeStream encodeStream,
    ContentStream content,
    PKCS7EncodeStream.ConsumerInputStream consumer,
    OutputStream output,
    InputStream retainedContent) {

    this.encodeStream = encodeStream;
    this.contentInfo = new ContentInfoStream(content);
    this.input = retainedContent;
    this.output = output;
    this.consumer = consumer;
  }

  /**
   * This method encodes the data content, then writes the encoded data to
   * the encoding stream's output stream.
   */
  @Override
  public void run() {
    // Holds the consumer's monitor for the whole encode, so code that synchronizes on the consumer
    // waits until this run ends.
    synchronized (this.consumer) {
      try {
        // read and discard any retained content first
        if (input != null) {
          byte [] tmp_bytes = new byte[1024];
          try {
            // Reads the retained content to its end, where read returns -1, before any encoded
            // output is written.
            while (this.input.read(tmp_bytes) >= 0) {
              // skip until no more input is read (end of internal stream)
            }
          } catch (IOException e) {
            throw e;
          }
        }
        // then write the encoded content to the encoding
        // stream's output stream
        this.contentInfo.writeTo(this.output);
      } catch (IOException e) {
        // run() cannot throw checked exceptions, so the failure is passed to the consumer instead.
        // Other exceptions are wrapped in a PKCS7Exception.
        this.consumer.close();
        this.consumer.setException(e);
      } catch (Exception e) {
        this.consumer.setException(new PKCS7Exception("internal error", e));
        this.consumer.close();
      }
    }
  }
}
