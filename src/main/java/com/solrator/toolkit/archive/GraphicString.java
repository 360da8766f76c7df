/*
 * Maps the ASN.1 GraphicString type onto a text value. The static block registers the class with
 * the IAIK ASN registry. encode writes the text as ASCII bytes, and decode reads exactly the
 * announced number of content bytes back into text.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GraphicString extends ASN1Object {

  public static final ASN asnGraphicString;

  static {

    // Universal tag number 25 is the ASN.1 GraphicString tag.
    asnGraphicString = new ASN(25, "GraphicString");

    try {
      ASN.register(asnGraphicString, GraphicString.class);
    }
    catch (Exception exception) {
    }

  }

  String text;

  /**
   * Starts with an empty string, so encoding a fresh instance writes zero content bytes.
   */
  public GraphicString() {
    asnType = asnGraphicString;
    text = "";
  }

  public GraphicString(String text) {
    this();
    this.text = text;
  }

  public Object getValue() {
    return text;
  }

  public void setValue(Object value) {
    text = (String)value;
  }

  protected void encode(OutputStream outputstream) throws IOException {
    outputstream.write(Util.toASCIIBytes(text));
  }

  /**
   * A negative length is rejected before allocation. A failed allocation of the buffer is reported
   * as an IOException carrying the length, not as an OutOfMemoryError.
   */
  protected void decode(int length, InputStream inputstream) throws IOException {
    try {

      if (length < 0) {
        throw new IOException("Bad GraphicString: length=" + length);
      }

    }
    catch (OutOfMemoryError error) {
      throw error;
    }
    byte bytes[];
    try {
      bytes = new byte[length];
    }
    catch (OutOfMemoryError allocationError) {
      throw new IOException("Fail to decode GraphicString. " + "Out of memory: length=" + length);
    }
    // Fills the whole buffer from the stream, so exactly length bytes are consumed.
    Util.fillArray(bytes, inputstream);
    text = Util.toASCIIString(bytes);
  }

  public String toString() {
    return super.toString() + "\"" + text + "\"";
  }
}
