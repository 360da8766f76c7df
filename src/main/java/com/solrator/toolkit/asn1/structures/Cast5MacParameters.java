/*
 * Supplies algorithm parameters for the Cast5 keyed MAC through the JCA service interface.
 * engineInit with a Cast5MacParameterSpec copies its two lengths into this object, and
 * engineGetEncoded writes them out as a SEQUENCE. The byte-array engineInit variants leave the
 * state untouched, so only the spec route fills it.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class represents the parameters used with the
 * Cast5 keyed mac.
 *
 */
 
public class Cast5MacParameters
  extends AlgorithmParametersSpi {

  /**
   * Kept so that engineGetParameterSpec can hand the same spec object back; it stays null until
   * engineInit has assigned it.
   */
  Cast5MacParameterSpec parameterSpec;

  private INTEGER macLength;
  private INTEGER keyLength;


  public Cast5MacParameters() {
  }

  public void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    try {

      if( !(paramSpec instanceof Cast5MacParameterSpec) )
        throw new InvalidParameterSpecException("Wrong parameter spec!");

      // we store the parameterSpec here
      parameterSpec = (Cast5MacParameterSpec)paramSpec;
      macLength = parameterSpec.getMacLength();
      keyLength = parameterSpec.getKeyLength();

      // Both lengths are required because engineGetEncoded places each one in the encoded
      // SEQUENCE.
      if( macLength==null || keyLength==null ) {
        throw new InvalidParameterSpecException("Not all of the parameters are set!");
      }
    } catch (InvalidParameterSpecException ipse) {
      throw ipse;
    }
  }

  public void engineInit(byte[] params) throws IOException {
    // nothing to do for this class
  }

  public void engineInit(byte[] params, String format) throws IOException {
    // nothing to do
  }

  public AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    return parameterSpec;
  }

  /**
   * Encodes SEQUENCE { macLength, keyLength } in that order; for example, lengths 32 and 16 yield
   * two INTEGERs, 32 then 16. A CodingException from building the ASN1 is rethrown as an
   * IOException carrying the same message.
   */
  public byte[] engineGetEncoded() throws IOException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(macLength);
    seq.addComponent(keyLength);

    ASN1 asn1 = null;
    try {
      asn1 = new ASN1(seq);
    } catch (CodingException ce) {
      throw new java.io.IOException(ce.getMessage());
    }

    return asn1.toByteArray();
  }

  public byte[] engineGetEncoded(String type) throws IOException {
    return new byte[0];
  }

  public String engineToString() {
    return "";
  }

}
