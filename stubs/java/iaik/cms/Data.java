// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data content type (RFC 5652, 4): Data ::= OCTET STRING.
 */
public class Data implements Content {

  private byte[] data;
  private int blockSize = -1;

  public Data() {
  }

  public void decode(InputStream is) throws IOException, CMSParsingException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    data = der.readOctetString().readAllBytes();
  }

  public void decode(ASN1Object obj) throws CMSParsingException {
    if (!obj.isA(ASN.OCTET_STRING)) {
      throw new CMSParsingException("Data must be an OCTET STRING");
    }
    data = (byte[]) obj.getValue();
  }

  public ObjectID getContentType() {
    return ObjectID.cms_data;
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(data);
  }

  public int getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public String toString(boolean detailed) {
    return "Data: " + (data == null ? "none" : data.length + " octets");
  }

  public String toString() {
    return toString(false);
  }
}
