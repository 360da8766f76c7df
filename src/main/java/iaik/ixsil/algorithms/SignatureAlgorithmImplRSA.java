/*
 * Produces and checks RSA signatures over the input stream held in the inherited
 * SignatureAlgorithm state, and writes its algorithm URI into an XML Signature SignatureMethod
 * element. A caller stores a private key with setSignerKey before sign, or a public key with
 * setVerifierKey before verify. Both operations read the whole input into memory and pass it to a
 * JCA Signature obtained by the name in RSA_JCA_ALGID_. The no-argument constructor keeps the
 * RSA-SHA1 URI, while the other constructor replaces both the URI and the JCA name with the
 * caller's values.
 */
package iaik.ixsil.algorithms;

import com.solrator.toolkit.util.SecureUtils;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureAlgorithmImplRSA extends SignatureAlgorithm 
{
  protected String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
  /**
   * JCA algorithm name passed to SecureUtils.getSignature on every sign and verify call; the
   * two-argument constructor overwrites it.
   */
  protected String RSA_JCA_ALGID_ = "SHA/RSA";
  
  /**
   * Filled only by setVerifierKey, which accepts RSA public keys alone; while null, verify throws
   * and verifierKeyUnknown returns true.
   */
  protected RSAPublicKey publicKey_;
  
  public SignatureAlgorithmImplRSA ()
  {
    try
    {
      setURI (new URI (DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e)
    {
      throw new IXSILRuntimeException ("IXSILRuntime.01", e);
    }
  }
  
  /**
   * A URI that fails to parse raises IXSILRuntime.01, and a JCA name for which getSignature throws
   * raises Algorithm.16, so no instance is built with a name that was rejected.
   */
  public SignatureAlgorithmImplRSA (String signatureAlgorithmURI, String signatureAlgorithmJCAName)
  {
    try
    {
      setURI (new URI (signatureAlgorithmURI));
      DEFAULT_ALGORITHM_URI_ = signatureAlgorithmURI;
      // test if algorithm is supported
      SecureUtils.getSignature (signatureAlgorithmJCAName);
      // Stored only after the probe call above returned normally.
      RSA_JCA_ALGID_ = signatureAlgorithmJCAName;
    }
    catch (URIException e)
    {
      throw new IXSILRuntimeException ("IXSILRuntime.01", e);
    }
    catch (Exception e)
    {
      throw new IXSILRuntimeException ("Algorithm.16", e);
    }
  }
  
  ////// ALGORITHM specific methods /////////////////////////////////
  
  public Element toElement (Document signatureDOMDoc) throws AlgorithmException
  {
    // argument checks
    Utils.checkArgForNull (signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null)
    {
      throw new AlgorithmException ("Algorithm.20");
    }
    // create SignatureMethod element
    Element signatureMethodElem = signatureDOMDoc.createElementNS (
      "http://www.w3.org/2000/09/xmldsig#",
      IXSILInit.getInitProperty ("namespacePrefix.XMLSignature") + "SignatureMethod");
    //
    signatureMethodElem.setAttributeNS (IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, 
                                        "Algorithm",
                                        uri_.toString ());
    return signatureMethodElem;
  }
  
  public InputStream sign () throws AlgorithmException
  {
    // argument checks
    if (privateKey_ == null)
    {
      throw new AlgorithmException ("Algorithm.15");
    }
    if (input_ == null)
    {
      throw new AlgorithmException ("Algorithm.16");
    }
    //
    try
    {
      // Each call obtains a fresh Signature object, so successive sign or verify calls share no
      // engine state.
      Signature s = SecureUtils.getSignature (RSA_JCA_ALGID_);
      s.initSign (privateKey_);
      // The whole input is read into memory and fed in a single update.
      s.update (Utils.readFromInputStream (input_));
      return new ByteArrayInputStream (s.sign ());
    }
    catch (InvalidKeyException e)
    {
      // A key the engine rejects gets its own code; every other signing failure falls to
      // Algorithm.17.
      throw new AlgorithmException ("Algorithm.104", e);
    }
    catch (Exception e)
    {
      throw new AlgorithmException ("Algorithm.17", e);
    }
  }
  
  public boolean verify (InputStream signature) throws AlgorithmException
  {
    // argument checks
    Utils.checkArgForNull (signature, "signature");
    if (publicKey_ == null)
    {
      throw new AlgorithmException ("Algorithm.18");
    }
    if (input_ == null)
    {
      throw new AlgorithmException ("Algorithm.16");
    }
    //
    try
    {
      Signature s = SecureUtils.getSignature (RSA_JCA_ALGID_);
      s.initVerify (publicKey_);
      s.initVerify (publicKey_);
      s.update (Utils.readFromInputStream (input_));
      // The signature stream is read fully; a false result means a mismatch, not an error.
      return s.verify (Utils.readFromInputStream (signature));
    }
    catch (Exception e)
    {
      // An AlgorithmException raised inside the block keeps its own code, and anything else is
      // wrapped as Algorithm.19.
      if (e instanceof AlgorithmException)
      {
        throw (AlgorithmException) e;
      }
      else
      {
        throw new AlgorithmException ("Algorithm.19", e);
      }
    }
  }
  
  
  ////// OTHER METHODS /////////////////////////////////////////////////
  
  /**
   * Set the RSA signing key. 
   * Don't forget to call this method before attempting a sign() operation.
   * @param signerKey the signing key.
   */
  public void setSignerKey (RSAPrivateKey signerKey)
  {
    // argument checks
    Utils.checkArgForNull (signerKey, "signerKey");
    //
    privateKey_ = signerKey;
  }
  
  public void setVerifierKey (Key verifierKey) throws AlgorithmException
  {
    // argument checks
    try
    {
      Utils.checkArgForNull (verifierKey, "verifierKey");
      // Keys of any other type are rejected with Algorithm.35 before the cast below, so that cast
      // cannot fail.
      if (!(verifierKey instanceof RSAPublicKey))
      {
        throw new AlgorithmException ("Algorithm.35");
      }
    }
    catch (AlgorithmException e)
    {
      throw e;
    }
    //
    publicKey_ = (RSAPublicKey) verifierKey;
  }
  
  public boolean verifierKeyUnknown ()
  {
    try
    {
      // Stays true until setVerifierKey has stored a key.
      return publicKey_ == null;
    }
    catch (IXSILRuntimeException e)
    {
      throw e;
    }
  }
}
