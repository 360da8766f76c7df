package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.io.File;

/**
 * Encoded as the SEQUENCE { file, timestamp, flags [, details] }. decode accepts three or four
 * components, and toASN1Object writes details as the fourth component when it is set.
 */
class FileDirInfo implements ASN1Type
{
  /*
   * Field identifiers. The first four also give the positions of the
   * components in the encoded SEQUENCE.
   */
  static final int FIELD_0 = 0;

  static final int FIELD_1 = 1;

  static final int FIELD_2 = 2;

  static final int FIELD_3 = 3;

  static final int FIELD_4 = 4;

  static final int FIELD_5 = 5;

  static final int FIELD_6 = 6;

  static final int FIELD_7 = 7;

  static final int FIELD_8 = 8;

  /**
   * This filed storing the file location identifying the file that this
   * file reference represents.
   *
   */
  private FileLocation file = new FileLocation();

  /**
   * This field stores the timestamp for when the file identified by
   * this file reference was last modified.
   *
   */
  private FileTimestamp timestamp = new FileTimestamp();

  /**
   * This field stores the flag attributes for this file reference.
   *
   */
  private BIT_STRING flags = new BIT_STRING(new boolean[]
    { true, true, false, true, false, false, true, false, false });

  /**
   * This field stores the optional details for the file.
   *
   */
  private FileDetails details = null;

  public void decode(ASN1Object encoded) throws iaik.asn1.CodingException
  {
    try {
      SEQUENCE sequence = (SEQUENCE)encoded;
      try {
        // The optional FileDetails is created only when a fourth component is present. Otherwise
        // details keeps its earlier value, which is null on a fresh object.
        if (sequence.countComponents() < 3 || sequence.countComponents() > 4) {
          throw (new CodingException("Bad ASN.1 encoding for FileDirInfo: wrong number of components in the SEQUENCE"));
        }
        // Now retrieve the objects from the encoded container.
        file.decode(sequence.getComponentAt(FIELD_0));
        timestamp.decode(sequence.getComponentAt(FIELD_1));
        flags = (BIT_STRING)sequence.getComponentAt(FIELD_2);
        if (sequence.countComponents() == 4) {
          details = new FileDetails();
          details.decode(sequence.getComponentAt(FIELD_3));
        }
      } catch (ClassCastException ex2) {
        throw ex2;
      }
    } catch (ClassCastException ex2) {
      // Casting errors from the nested try are turned into a CodingException here.
      throw (new CodingException("Bad ASN.1 encoding for FileDirInfo: " + ex2.toString()));
    }
  }

  public ASN1Object toASN1Object() throws iaik.asn1.CodingException
  {
    SEQUENCE top = new SEQUENCE();
    // The order of the fields here is IMPORTANT; do not mess with it.
    top.addComponent(file.toASN1Object());
    top.addComponent(timestamp.toASN1Object());
    top.addComponent(flags);
    if (details != null) {
      top.addComponent(details.toASN1Object());
    }
    // Now return the encoding.
    return (top);
  }

  /**
   * Allows the file for this file reference to be set. At the same
   * time the timestamp for when the file was last changed is also set
   * to the value that is currently held against the supplied file.
   *
   * @param               file                A file to use to set the
   *                                          file entry details.
   */
  void setFile(File file)
  {
    this.file.setFile(file);
    // Update the timestamp for this file reference at the same time as
    // setting up the file details.
    timestamp.setLastModified(file.lastModified());
  }
}
