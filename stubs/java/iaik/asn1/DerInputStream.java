// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Reads a BER/DER encoding as a stream, element by element, without holding constructed values in
 * memory: readSequence(), readSet() and readContextSpecific() return a stream over the content of
 * that element, positioned in this stream. Such a content stream must be read to its end before
 * this stream goes on; a stream of indefinite length ends where {@link #nextTag()} meets its
 * end-of-contents octets. The stream reads no octet ahead beyond the identifier it peeks at.
 */
public class DerInputStream extends InputStream {

  private final InputStream in;
  /** Content octets left in a definite length element; -1 if not limited. */
  private long remaining = -1;
  /** Whether this is the content of an indefinite length element. */
  private boolean indefinite;
  /** Whether the end-of-contents octets of this (indefinite length) content were read. */
  private boolean ended;
  /** Octets read ahead while peeking at the next identifier. */
  private final byte[] peeked = new byte[8];
  private int peekedLen;
  private int peekedPos;

  public DerInputStream(InputStream in) {
    this.in = in;
  }

  private DerInputStream(InputStream in, long length) {
    this.in = in;
    if (length < 0) {
      indefinite = true;
    } else {
      remaining = length;
    }
  }

  // ---------------------------------------------------------------- raw octets

  private int rawRead() throws IOException {
    if (remaining == 0 || ended) {
      return -1;
    }
    int b = in.read();
    if (b >= 0 && remaining > 0) {
      remaining--;
    }
    return b;
  }

  public int read() throws IOException {
    if (peekedPos < peekedLen) {
      int b = peeked[peekedPos++] & 0xFF;
      if (peekedPos == peekedLen) {
        peekedPos = peekedLen = 0;
      }
      return b;
    }
    return rawRead();
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int n = 0;
    while (peekedPos < peekedLen && n < len) {
      buf[off + n++] = (byte) read();
    }
    if (n == len || remaining == 0 || ended) {
      return n == 0 ? -1 : n;
    }
    int max = len - n;
    if (remaining > 0 && remaining < max) {
      max = (int) remaining;
    }
    int r = in.read(buf, off + n, max);
    if (r > 0) {
      if (remaining > 0) {
        remaining -= r;
      }
      n += r;
    }
    return n == 0 ? -1 : n;
  }

  public int available() throws IOException {
    long a = (peekedLen - peekedPos) + (ended ? 0 : in.available());
    if (remaining >= 0) {
      a = Math.min(a, remaining + (peekedLen - peekedPos));
    }
    return (int) a;
  }

  private int readOrFail() throws IOException {
    int b = read();
    if (b < 0) {
      throw new IOException("Unexpected end of DER stream");
    }
    return b;
  }

  /** Reads ahead the identifier octets of the next element into the peek buffer. */
  private boolean peekIdentifier() throws IOException {
    if (peekedLen > 0) {
      return true;
    }
    int b = rawRead();
    if (b < 0) {
      return false;
    }
    peeked[peekedLen++] = (byte) b;
    if ((b & 0x1F) == 0x1F) {
      do {
        b = rawRead();
        if (b < 0 || peekedLen == peeked.length) {
          throw new IOException("Invalid identifier octets");
        }
        peeked[peekedLen++] = (byte) b;
      } while ((b & 0x80) != 0);
    }
    return true;
  }

  private int peekedTagNumber() {
    if ((peeked[0] & 0x1F) != 0x1F) {
      return peeked[0] & 0x1F;
    }
    int tag = 0;
    for (int i = 1; i < peekedLen; i++) {
      tag = (tag << 7) | (peeked[i] & 0x7F);
    }
    return tag;
  }

  // ---------------------------------------------------------------- elements

  /**
   * The tag number of the next element, or -1 at the end of this stream (at the end of the
   * content, or at the end-of-contents octets of an indefinite length content, which are read).
   */
  public int nextTag() throws IOException {
    if (ended || (remaining == 0 && peekedLen == 0)) {
      return -1;
    }
    if (!peekIdentifier()) {
      return -1;
    }
    if (peeked[0] == 0 && peekedLen == 1) {
      // end-of-contents octets
      int l = rawRead();
      if (l != 0) {
        throw new IOException("Invalid end-of-contents octets");
      }
      peekedLen = peekedPos = 0;
      ended = true;
      return -1;
    }
    return peekedTagNumber();
  }

  /** @return whether the next element has a context-specific tag */
  public boolean nextIsContextSpecific() throws IOException {
    return nextTag() >= 0 && (peeked[peekedPos] & 0xC0) == ASN.CONTEXT_SPECIFIC;
  }

  /** Reads identifier and length; checks class, tag and form. @return the length, -1 indefinite */
  private long readHeader(int tagClass, int tag, Boolean constructed) throws IOException {
    if (nextTag() < 0) {
      throw new IOException("No more elements");
    }
    int id = peeked[0] & 0xFF;
    int number = peekedTagNumber();
    peekedLen = peekedPos = 0;
    if ((id & 0xC0) != tagClass || (tag >= 0 && number != tag)
        || (constructed != null && constructed != ((id & ASN.CONSTRUCTED) != 0))) {
      throw new IOException("Unexpected tag " + number + " (identifier 0x"
          + Integer.toHexString(id) + ")");
    }
    lastTag = number;
    lastConstructed = (id & ASN.CONSTRUCTED) != 0;
    int b = readOrFail();
    if (b < 0x80) {
      return b;
    }
    if (b == 0x80) {
      if (!lastConstructed) {
        throw new IOException("Indefinite length for a primitive encoding");
      }
      return -1;
    }
    int n = b & 0x7F;
    if (n > 7) {
      throw new IOException("Length too large");
    }
    long length = 0;
    for (int i = 0; i < n; i++) {
      length = (length << 8) | readOrFail();
    }
    return length;
  }

  private int lastTag;
  private boolean lastConstructed;

  private byte[] readContent(long length) throws IOException {
    if (length > Integer.MAX_VALUE - 8) {
      throw new IOException("Length too large");
    }
    byte[] b = readNBytes((int) length);
    if (b.length != length) {
      throw new IOException("Unexpected end of DER stream");
    }
    return b;
  }

  /** Reads the header of a SEQUENCE. @return a stream over its content */
  public DerInputStream readSequence() throws IOException {
    return new DerInputStream(this, readHeader(ASN.UNIVERSAL, 16, Boolean.TRUE));
  }

  /** Reads the header of a SET. @return a stream over its content */
  public DerInputStream readSet() throws IOException {
    return new DerInputStream(this, readHeader(ASN.UNIVERSAL, 17, Boolean.TRUE));
  }

  /** Reads the header of an explicitly tagged [n]. @return a stream over its content */
  public DerInputStream readContextSpecific() throws IOException {
    return new DerInputStream(this, readHeader(ASN.CONTEXT_SPECIFIC, -1, Boolean.TRUE));
  }

  /**
   * Takes the next, implicitly tagged, element as one of the given universal tag: its identifier
   * is replaced so that the next read (e.g. {@link DerCoder#decode(InputStream)}) sees that tag.
   * @param universalTag the universal tag number of the element's type
   * @return the context-specific tag number
   */
  public int readContextSpecific(int universalTag) throws IOException {
    if (!nextIsContextSpecific()) {
      throw new IOException("Next element is not context-specific");
    }
    int number = peekedTagNumber();
    int constructedBit = peeked[0] & ASN.CONSTRUCTED;
    peekedPos = 0;
    peekedLen = 1;
    peeked[0] = (byte) (constructedBit | universalTag);
    return number;
  }

  /** Reads an INTEGER. */
  public BigInteger readInteger() throws IOException {
    long length = readHeader(ASN.UNIVERSAL, 2, Boolean.FALSE);
    if (length == 0) {
      throw new IOException("INTEGER without content octets");
    }
    return new BigInteger(readContent(length));
  }

  /** Reads an OBJECT IDENTIFIER. */
  public ObjectID readObjectID() throws IOException {
    long length = readHeader(ASN.UNIVERSAL, 6, Boolean.FALSE);
    try {
      return (ObjectID) ASN.create(ASN.ObjectID, readContent(length));
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Reads the header of an OCTET STRING.
   * @return a stream over its octets (the segments of a constructed encoding joined)
   */
  public InputStream readOctetString() throws IOException {
    long length = readHeader(ASN.UNIVERSAL, 4, null);
    final DerInputStream content = new DerInputStream(this, length);
    if (!lastConstructed) {
      return content;
    }
    return new InputStream() {
      private InputStream segment;

      private boolean nextSegment() throws IOException {
        while (segment == null) {
          if (content.nextTag() < 0) {
            return false;
          }
          long l = content.readHeader(ASN.UNIVERSAL, 4, null);
          DerInputStream s = new DerInputStream(content, l);
          // nested constructed segments are joined as well
          segment = content.lastConstructed ? flatten(s) : s;
        }
        return true;
      }

      private InputStream flatten(DerInputStream s) throws IOException {
        try {
          return new java.io.ByteArrayInputStream(DerCoder.joinSegments(readAll(s)));
        } catch (CodingException e) {
          throw new IOException(e.getMessage(), e);
        }
      }

      public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        while (nextSegment()) {
          int n = segment.read(b, off, len);
          if (n > 0) {
            return n;
          }
          segment = null;
        }
        return -1;
      }
    };
  }

  private static java.util.Vector<ASN1Object> readAll(DerInputStream s) throws IOException {
    java.util.Vector<ASN1Object> v = new java.util.Vector<>();
    try {
      while (s.nextTag() >= 0) {
        v.add(DerCoder.decode(s));
      }
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
    return v;
  }
}
