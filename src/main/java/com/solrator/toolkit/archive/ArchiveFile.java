package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * One archive entry, encoded as the SEQUENCE { name, description, version INTEGER, cryptoOp BIT
 * STRING }. decode and toASN1Object must keep this order.
 */
class ArchiveFile implements ASN1Type
{
  /**
   * This filed storing the name of this file in the archive.
   *
   */
  private GraphicString name = new GraphicString();

  /**
   * This filed storing a description of the file it is for.
   *
   */
  private GraphicString description = new GraphicString();

  /**
   * This field stores the version of the file.
   *
   */
  private int version = 0;

  /**
   * This field is used to signify what cryptographic operation applies
   * to the archive file. It holds one of three two-bit values,
   * corresponding to the constants {@link #CRYPTO_OP_0 },
   * {@link #CRYPTO_OP_1 } and {@link #CRYPTO_OP_2 }.
   *
   */
  private BIT_STRING cryptoOp = new BIT_STRING(new boolean[]
    { false, false });

  /**
   * Crypto operation identifier 0, encoded as the bits 10.
   *
   */
  static final int CRYPTO_OP_0 = 0;

  /**
   * Crypto operation identifier 1, encoded as the bits 01.
   *
   */
  static final int CRYPTO_OP_1 = 1;

  /**
   * Crypto operation identifier 2, encoded as the bits 11.
   *
   */
  static final int CRYPTO_OP_2 = 2;

  public void decode(ASN1Object encoded) throws iaik.asn1.CodingException
  {
    try {
      SEQUENCE tmp = (SEQUENCE)encoded;
      if (tmp.countComponents() != 4) {
        // Both too many and too few components end up here, whatever the message says.
        throw (new CodingException("Bad ASN.1 encoding for ArchiveFile: too many components in the SEQUENCE"));
      }
      // Retrieve the contents for the name and description.
      name = (GraphicString)tmp.getComponentAt(0);
      description = (GraphicString)tmp.getComponentAt(1);
      // Retrieve the crypto op string.
      cryptoOp = (BIT_STRING)tmp.getComponentAt(3);
      // Retrieve the version from the ASN.1 representation of the files
      // version.
      version = ((BigInteger)((INTEGER)tmp.getComponentAt(2)).getValue()).intValue();
    } catch (ClassCastException ex1) {
      throw (new CodingException("Bad ASN.1 encoding for ArchiveFile: " + ex1.toString()));
    }
  }

  public iaik.asn1.ASN1Object toASN1Object() throws iaik.asn1.CodingException
  {
    SEQUENCE top = new SEQUENCE();
    // Just add the name and the description straight away.
    top.addComponent(name);
    top.addComponent(description);
    // Create an ASN.1 representation of the version that has been
    // stored and add it to the top.
    top.addComponent(new INTEGER(version));
    // Ok, just add the crypto op string.
    top.addComponent(cryptoOp);
    // Return the encoded version, all done, easy.
    return (top);
  }

  /**
   * Returns the name of the file this entry is for.
   *
   * @return                              This entries file as it is to
   *                                      appear in the archive.
   */
  String getName()
  {
    return ((String)name.getValue());
  }

  /**
   * Returns the file description.
   *
   * @return                              The description of the file.
   */
  String getDescription()
  {
    return ((String)description.getValue());
  }

  /**
   * Returns the version of the file.
   *
   * @return                              This entries version.
   */
  int getVersion()
  {
    return (version);
  }

  /**
   * Returns the allotted crypto operation for this file.
   *
   * @return                              A non-negative value
   *                                      signifying the allotted crypto
   *                                      operation for this file.
   *                                      These return values correspond
   *                                      to the values of
   *                                      {@link #CRYPTO_OP_0 },
   *                                      {@link #CRYPTO_OP_1 } and
   *                                      {@link #CRYPTO_OP_2 }.
   */
  int getCryptoOp() throws ArchiveException
  {
    // Ok, got to figure out what crypto op this entry represents. This
    // is best done by looking at the bits of the entry.
    byte[] bits = (byte[])cryptoOp.getValue();
    // The two bits sit at the top of the first byte. Bits 10 give 0x80, which is -128 as a byte;
    // bits 01 give 0x40; bits 11 give 0xC0, which is -64. A pattern of 00, or an empty value,
    // gives no match or an exception.
    if ((byte)(1 << 7) == bits[0]) {
      return (CRYPTO_OP_0);
    }
    if (1 << 6 == bits[0]) {
      return (CRYPTO_OP_1);
    }
    if (-1 << 6 == bits[0]) {
      return (CRYPTO_OP_2);
    }
    throw (new ArchiveException("Bad file crypto op"));
  }

  /**
   * Allows the file name for this entry to be set.
   *
   * @param               name                A file name for this entry.
   */
  void setName(String name)
  {
    this.name.setValue(name);
  }

  /**
   * Allows a free-form description to be set on this entry.
   *
   * @param               description         A description of the
   *                                          file this entry is for.
   */
  void setDescription(String description)
  {
    this.description.setValue(description);
  }

  /**
   * Sets the version for the file that this entry is to record.
   *
   * @param               version             The latest version of the
   *                                          file this entry is to
   *                                          store.
   */
  void setVersion(int version)
  {
    this.version = version;
  }

  /**
   * Sets the allotted crypto operation for this file.
   *
   * @param               cryptoOp            The new allotted crypto
   *                                          operation for the file this
   *                                          entry is to store.
   */
  void setCryptoOp(int cryptoOp) throws ArchiveException
  {
    // The bit patterns chosen here must match those tested in getCryptoOp. The default pattern 00
    // matches none of them.
    if (cryptoOp == CRYPTO_OP_0) {
      this.cryptoOp = new BIT_STRING(new boolean[]
        { true, false });
      return;
    }
    if (cryptoOp == CRYPTO_OP_1) {
      this.cryptoOp = new BIT_STRING(new boolean[]
        { false, true });
      return;
    }
    if (cryptoOp == CRYPTO_OP_2) {
      this.cryptoOp = new BIT_STRING(new boolean[]
        { true, true });
      return;
    }
    throw (new ArchiveException("Bad crypto op"));
  }
}
