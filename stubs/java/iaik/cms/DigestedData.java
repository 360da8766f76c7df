// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DigestedData (RFC 5652, 7):
 * <pre>
 * DigestedData ::= SEQUENCE {
 *   version CMSVersion,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   encapContentInfo EncapsulatedContentInfo,
 *   digest Digest }
 * </pre>
 */
public class DigestedData implements Content {

  private int version;
  private AlgorithmID digestAlgorithm;
  private EncapsulatedContentInfo encapContentInfo;
  private byte[] digest;
  private int blockSize = -1;

  public DigestedData() {
  }

  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException e) {
      throw new CMSParsingException(e.getMessage(), e);
    }
  }

  public void decode(InputStream is) throws IOException, CMSParsingException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    DerInputStream seq = der.readSequence();
    version = seq.readInteger().intValue();
    digestAlgorithm = new AlgorithmID(seq);
    encapContentInfo = new EncapsulatedContentInfo(seq);
    digest = seq.readOctetString().readAllBytes();
    seq.nextTag();
  }

  public ObjectID getContentType() {
    return ObjectID.cms_digestedData;
  }

  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version));
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(encapContentInfo.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return seq;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  public String toString(boolean detailed) {
    return "Version: " + version + "\ndigestAlgorithm: " + digestAlgorithm + "\n"
        + (encapContentInfo == null ? "" : encapContentInfo.toString(detailed));
  }

  public String toString() {
    return toString(false);
  }
}
