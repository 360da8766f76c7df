package iaik.security.dh;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * An <tt>AlgorithmParametersSpi</tt> implementation for ESDH key encryption
 * key (KEK) parameters.
 * <p>
 * Parameters are encoded by the ASN.1 syntax:
 * 
 * <pre>
 *      OtherInfo::=SEQUENCE{
 *          keyInfo KeySpecificInfo,
 *          partyAInfo [0] OCTET STRING OPTIONAL,
 *          suppPubInfo [2] OCTET STRING
 *      }
 * 
 *      KeySpecificInfo ::= SEQUENCE{
 *          algorithm OBJECT IDENTIFIER,
 *          counter OCTET STRING
 *      }
 * </pre>
 * </p>
 * 
 */
public class ESDHKEKParameters extends AlgorithmParametersSpi {

  /**
   * The parameter spec.
   */
  ESDHKEKParameterSpec parameterSpec;

  /**
   * Creates this AlgorithmParametersSpi.
   */
  public ESDHKEKParameters() {
  }

  /**
   * Create an ESDHKEK parameters object from ESDHKEKParameterSpec
   * 
   * @param parameterSpec
   *          the parameter specification structure from which to create the
   *          ASN.1 encoded parameters.
   */
  ESDHKEKParameters(ESDHKEKParameterSpec parameterSpec) {
    if (parameterSpec == null) {
      // A null spec is rejected here so that every later method can dereference parameterSpec
      // without a check.
      throw new IllegalArgumentException(
          "Need ESDHKEKParameterSpec for initialization!");
    }
    // The spec is stored by reference, so later counter changes through this object are seen by
    // the caller's spec as well.
    this.parameterSpec = parameterSpec;
  }

  /**
   * Returns the parameters encoded in ASN.1
   * 
   * @return the parameters encoded in ASN.1
   */
  protected byte[] engineGetEncoded() throws IOException {
    // encode partyAInfo and suppPubInfo as explicit (!)

    SEQUENCE params = new SEQUENCE();

    // KeySpecificInfo is always written first and holds the wrap algorithm OID followed by the
    // counter as an OCTET STRING, matching the order engineInit reads back.
    SEQUENCE keyInfo = new SEQUENCE();
    keyInfo.addComponent(parameterSpec.getCekWrapAlgorithm());
    keyInfo.addComponent(new OCTET_STRING(parameterSpec.getCounter()));
    params.addComponent(keyInfo);

    byte[] partyAInfo = parameterSpec.getPartyAInfo();
    // partyAInfo is optional: when null, no [0] element is written and the sequence holds two
    // components instead of three.
    if (partyAInfo != null) {
      CON_SPEC tmp = new CON_SPEC(0, new OCTET_STRING(partyAInfo));
      params.addComponent(tmp);
    }

    // suppPubInfo is written unconditionally under tag [2]; engineInit rejects any encoding whose
    // last tagged element is not tag 2.
    params.addComponent(new CON_SPEC(2, new OCTET_STRING(parameterSpec
        .getSuppPubInfo())));

    return DerCoder.encode(params);
  }

  /**
   * Returns a specified format of parameters encoded in ASN.1.
   * 
   * @param format
   *          the name of the desired format. The ESDHKEK parameter
   *          implementation does not support any specific formats, so the
   *          format argument is ignored.
   * @return the parameters encoded using the specified scheme
   */
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  /**
   * Returns a (transparent) specification of this parameters object.
   * <code>paramSpec</code> identifies the specification class in which the
   * parameters should be returned.
   * 
   * @param paramSpec
   *          the the specification class in which the parameters should be
   *          returned.
   * @return the specification class.
   * @exception InvalidParameterSpecException
   *              if the requested parameter spec is not supported.
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
      throws InvalidParameterSpecException {
    // A clone is returned so callers cannot change the counter or other fields of the spec held
    // here.
    ESDHKEKParameterSpec result = (ESDHKEKParameterSpec) parameterSpec.clone();
    // The check succeeds when paramSpec is the spec's own class or a class or interface it
    // extends or implements, such as AlgorithmParameterSpec.
    if (paramSpec.isAssignableFrom(result.getClass())) {
      return result;
    } else {
      throw new InvalidParameterSpecException("Can not convert to class "
          + paramSpec.getName());
    }
  }

  /**
   * Initializes this parameters object using the parameters specified in
   * <code>paramSpec</code>.
   * 
   * @param paramSpec
   *          the parameter specification.
   * @exception InvalidParameterSpecException
   *              if the given parameter specification is inappropriate for the
   *              initialization of this parameters object.
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    if (paramSpec instanceof ESDHKEKParameterSpec) {
      // The spec is kept by reference, not copied, so incrementCounter and resetCounter also act
      // on the caller's object.
      this.parameterSpec = (ESDHKEKParameterSpec) paramSpec;
    } else {
      throw new InvalidParameterSpecException(
          "Parameter must be ESDHKEKParameterSpec.");
    }
  }

  /**
   * Imports the specified parameters and decodes them according to the
   * primary decoding format for parameters.
   * 
   * @param params
   *          the encoded parameters.
   * @exception IOException
   *              on decoding errors.
   */
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Object encodedObject = (ASN1Object) DerCoder.decode(params);

      // Component 0 must be the KeySpecificInfo sequence; its OID and counter are read before the
      // component count is checked.
      ASN1Object keyInfo = (ASN1Object) encodedObject.getComponentAt(0);
      ObjectID algorithm = (ObjectID) keyInfo.getComponentAt(0);
      byte[] counter = (byte[]) keyInfo.getComponentAt(1).getValue();

      int countComponents = encodedObject.countComponents();
      // OtherInfo has at most keyInfo, [0] partyAInfo and [2] suppPubInfo, so more than three
      // components is rejected.
      if (countComponents > 3) {
        throw new IOException("Invalid number of components for OtherInfo: "
            + countComponents);

      }

      // Component 1 is either [0] partyAInfo or, when that is absent, [2] suppPubInfo; the tag
      // tells them apart.
      CON_SPEC next = (CON_SPEC) encodedObject.getComponentAt(1);
      // partyAInfo is optional
      byte[] partyAInfo = null;

      int tagValue = next.getAsnType().getTag();
      if (tagValue == 0) {
        partyAInfo = (byte[]) ((OCTET_STRING) (next.getValue())).getValue();
        // When partyAInfo is present, suppPubInfo must follow at index 2.
        next = (CON_SPEC) encodedObject.getComponentAt(2);
        tagValue = next.getAsnType().getTag();
      }

      // Only tag 2 is accepted here, so an encoding that has tag 0 but lacks a tagged element
      // after it fails in the index-2 lookup instead.
      if (tagValue != 2) {
        throw new IOException(
            "Unexpected context specific tag number: " + tagValue);
      }

      byte[] suppPubInfo = (byte[]) ((OCTET_STRING) (next.getValue()))
          .getValue();
      try {
        // The spec is rebuilt in full, so fields from an earlier init do not carry over.
        parameterSpec = new ESDHKEKParameterSpec(algorithm, suppPubInfo);
        if (partyAInfo != null) {
          parameterSpec.setPartyAInfo(partyAInfo);
        }
        // The counter is set last so the decoded value overrides whatever the constructor set.
        parameterSpec.setCounter(counter);
      } catch (IllegalArgumentException e) {
        // Argument errors from the spec setters are reported as IOException, which is the only
        // checked exception this method declares.
        throw new IOException("Cannot decode OtherInfo: " + e.getMessage());
      }
    } catch (CodingException e) {
      throw new IOException("Decoding error. " + e.toString());
    }

  }

  /**
   * Imports the parameters from <code>params</code> and decodes them
   * according to the specified decoding scheme. The ESDHKEK parameter
   * implementation does not support any specific formats, so the
   * <code>format</code> argument is ignored.
   * 
   * @param params
   *          the encoded parameters.
   * @param format
   *          the name of the decoding scheme.
   * @exception IOException
   *              on decoding errors.
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  /**
   * Resets the counter of the underlying parameter spec.
   */
  public void resetCounter() {
    parameterSpec.resetCounter();
  }

  /**
   * Increments the counter of the underlying parameter spec.
   */
  public void incrementCounter() {
    parameterSpec.incrementCounter();
  }

  /**
   * Returns a formatted string describing the ESDHKEK parameters.
   * 
   * @return a formatted string describing the parameters.
   */
  protected String engineToString() {
    StringBuffer result = new StringBuffer();
    // No spec yet gives an empty string instead of a NullPointerException.
    if (parameterSpec != null) {
      result.append(parameterSpec);
    }
    return result.toString();
  }

}
