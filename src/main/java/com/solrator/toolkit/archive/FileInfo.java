/*
 * Describes how one file is stored in an archive and converts it to and from an ASN.1 SEQUENCE of
 * five or six components. The components are a version, the file's FileDirInfo, a mode, an index,
 * a one-bit encoding flag and optional X.509 extensions. Callers fill it through setFile,
 * setArchiveFile and setEncodingOp before toASN1Object, or call decode and read it back through
 * the getters. getEncodingOp turns the bit string into RAW_ENCODED or BASE64_ENCODED.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.File;
import java.math.BigInteger;
import java.util.Set;

/**
The ASN.1 structure for moving files in and out of an archive is:
<pre>
FileInfo ::= SEQUENCE
{
    version             INTEGER,
    archivedFile        FileDirInfo,
    mode                INTEGER,
    index               INTEGER,
    fileEncoding        BIT STRING,
    extensions          Extensions OPTIONAL
}
</pre>

<p>The fileEncoding bit tells whether the file data is stored raw
or base64 encoded. Extensions marked critical are rejected on decoding.
*/

class FileInfo implements ASN1Type {

  /**
   * These are the only values setEncodingOp accepts and getEncodingOp returns; any other int makes
   * setEncodingOp throw.
   */
  public static final int RAW_ENCODED = 0;
  public static final int BASE64_ENCODED = 1;

  private INTEGER version = new INTEGER(0);
  private FileDirInfo archiveFile = new FileDirInfo();
  private INTEGER mode = new INTEGER(0);
  private INTEGER index = new INTEGER(-1);
  /**
   * The default is a single cleared bit, which getEncodingOp reads as RAW_ENCODED.
   */
  private BIT_STRING encodingOp = new BIT_STRING(new boolean[]{false});
  /**
   * Null means no extensions, and toASN1Object then emits only five components.
   */
  private X509Extensions extensions = null;

  public void decode(ASN1Object o) throws CodingException {
    try {
      SEQUENCE s = (SEQUENCE)o;
      try {
        if((s.countComponents() == 5) || (s.countComponents() == 6)) {
          version = (INTEGER)s.getComponentAt(0);
          // Decodes into the FileDirInfo already held rather than replacing it, so an instance
          // passed earlier to setArchiveFile is overwritten in place.
          archiveFile.decode((SEQUENCE)s.getComponentAt(1));
          mode = (INTEGER)s.getComponentAt(2);
          index = (INTEGER)s.getComponentAt(3);
          encodingOp = (BIT_STRING)s.getComponentAt(4);
          try {
            if (s.countComponents() == 6) {
              extensions = new X509Extensions(s.getComponentAt(5));
              // This is important, in case we find a critical extension in the BER that
              // is neither known nor supported:
              Set criOIDs = extensions.getCriticalExtensionOIDs();
              // Any critical extension, known or not, rejects the whole structure; non-critical
              // ones are kept and returned by getExtensions.
              if (criOIDs.size() != 0) {
                throw new CodingException("Cannot decode FileInfo, unknown critical extension present");
              }
            }
          }
          catch (X509ExtensionException e) {
            throw new CodingException("Error decoding X509 extensions in FileInfo: "+e.toString());
          }
        } else {
          throw new CodingException("Bad ASN.1 encoding for FileInfo: wrong number of components in the SEQUENCE");
        }
      } catch(ClassCastException e) {
        throw e;
      }
    } catch(ClassCastException e) {
      throw new CodingException("Bad ASN.1 encoding for ArchiveFile: "+e.toString());
    }
  }


  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    try {
      s.addComponent(version);
      s.addComponent(archiveFile.toASN1Object());
      s.addComponent(mode);
      s.addComponent(index);
      s.addComponent(encodingOp);
      if (extensions == null)
        return s;
      try {
        s.addComponent(extensions.toASN1Object());
      } catch(X509ExtensionException e) {
        throw new CodingException("Could not encode optional extensions: "+e.toString());
      }
    } catch(CodingException e) {
      throw e;
    }
    return s;
  }


  FileDirInfo getArchiveFile() { return archiveFile; }
  int getVersion() {
    // BigInteger.intValue keeps only the low 32 bits, so a version outside the int range comes
    // back changed.
    return (((BigInteger)version.getValue()).intValue());
  }
  X509Extensions getExtensions() { return extensions; }

  int getEncodingOp() throws ArchiveException {
    // Only the first byte is inspected. 0x80 and 0xC0 have the top bit set and map to base64,
    // while 0x40 and 0x00 have it clear and map to raw. Any other first byte throws, and an empty
    // value counts as raw.
    byte[] enc = (byte[])encodingOp.getValue();
    if(0 == enc.length)
      return RAW_ENCODED;
    if(((-128 == enc[0]) || (-64 == enc[0])))
      return BASE64_ENCODED;
    else if((64 == enc[0]) || (0 == enc[0]))
      return RAW_ENCODED;
    else
      throw new ArchiveException("Bad file encoding op");
  }

  void setArchiveFile(FileDirInfo f) { archiveFile = f; }

  void setEncodingOp(int op) throws ArchiveException {
    if(RAW_ENCODED == op)
      encodingOp = new BIT_STRING(new boolean[]{false});
    else if (BASE64_ENCODED == op)
      encodingOp = new BIT_STRING(new boolean[]{true});
    else
      throw new ArchiveException("Bad file encoding op");
  }


  /**
   * Changes the FileDirInfo currently held, so a later setArchiveFile discards the name set here.
   */
  void setFile(File f) {
    archiveFile.setFile(f);
  }

}
