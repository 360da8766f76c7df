package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Vector;

/**
 * An archive, encoded as the SEQUENCE { version INTEGER, SEQUENCE OF ArchiveFile }. The order of
 * entries is kept in both directions.
 */
class Archive implements ASN1Type
{
  /**
   * This field stores the version of the archive.
   *
   */
  private INTEGER version = new INTEGER(0);

  /**
   * This field is used to store the files that will be placed into the
   * archive, in the order in which they will appear in the archive.
   *
   */
  private Vector entries = new Vector();

  public void decode(ASN1Object encoded) throws iaik.asn1.CodingException
  {
    try {
      SEQUENCE tmp = (SEQUENCE)encoded;
      // Both too many and too few components end up here, whatever the message says.
      if (tmp.countComponents() != 2) {
        throw (new CodingException("Bad ASN.1 encoding for Archive: too many components in the SEQUENCE"));
      }
      // Decodes the version.
      version = (INTEGER)tmp.getComponentAt(0);
      // Decodes all the individual file entries.
      SEQUENCE files = (SEQUENCE)tmp.getComponentAt(1);
      // The entries are replaced rather than added to, so decoding over an existing object keeps
      // no old entries.
      entries = new Vector();
      for (int i = 0; i < files.countComponents(); i++) {
        SEQUENCE next = (SEQUENCE)files.getComponentAt(i);
        ArchiveFile archiveFile = new ArchiveFile();
        // A CodingException from a bad entry passes through to the caller. A ClassCastException
        // from a non-SEQUENCE entry becomes the CodingException below.
        archiveFile.decode(next);
        entries.add(archiveFile);
      }
    } catch (ClassCastException ex1) {
      throw (new CodingException("Bad ASN.1 encoding for Archive: " + ex1.toString()));
    }
  }

  public iaik.asn1.ASN1Object toASN1Object() throws iaik.asn1.CodingException
  {
    SEQUENCE top = new SEQUENCE();
    // Always add the version first.
    top.addComponent(version);
    // Next, add a SEQUENCE for the individual archive files.
    SEQUENCE entriesASN1 = new SEQUENCE();
    for (int i = 0; i < entries.size(); i++) {
      try {
        entriesASN1.addComponent(((ArchiveFile)entries.elementAt(i)).toASN1Object());
      } catch (CodingException ex1) {
        throw ex1;
      }
    }
    top.addComponent(entriesASN1);
    return (top);
  }

  /**
   * Returns the version of the archive being read.
   *
   * @return                                 The version of this
   *                                         archive.
   */
  int getVersion()
  {
    // Versions outside the int range wrap around.
    return (((BigInteger)version.getValue()).intValue());
  }

  /**
   * Adds a new entry to the abstract representation of this archive.
   *
   * @param               file                The archive file to add to
   *                                          the archive.
   */
  void addEntry(ArchiveFile file)
  {
    entries.add(file);
  }

  /**
   * Returns the list of file entries that define the contents of an
   * archive as an array.
   *
   * @return                              An array of ArchiveFile
   *                                      entries that make up the
   *                                      currently set archive entries.
   */
  ArchiveFile[] getEntries()
  {
    // The array is a fresh snapshot. Entries added later do not appear in it, but the ArchiveFile
    // objects are shared.
    ArchiveFile[] files = new ArchiveFile[entries.size()];
    for (int i = 0; i < files.length; i++) {
      try {
        files[i] = (ArchiveFile)entries.elementAt(i);
      } catch (ClassCastException ex1) {
        throw ex1;
      }
    }
    return (files);
  }
}
