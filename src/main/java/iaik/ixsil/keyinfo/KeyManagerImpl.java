package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides public methods for determining the key to be used for verification/signing.
 * It is possible to combine several KeyProviders in one KeyManager.
 */

public class KeyManagerImpl implements VerifierKeyManager, SignerKeyManager
{
  /** The id of the keyInfo for this KeyManager. */
  protected String id_;

  /** The Vector containing the KeyProviders. */
  protected Vector keyProviders_;

  /** The Document containing the signature. */
  protected Document signatureDOMDoc_;

  protected URIResolverParameters uRIResolverParameters_;

  /** this is the last KeyProvider that was asked for a key with getVerifierKey */
  private KeyProviderInterface lastKeyProvider;

  /**
   * This constructor creates a new KeyManager for a XMLSignature Document.
   *
   */
  public KeyManagerImpl()
  {
    lastKeyProvider = null;
    keyProviders_ = new Vector();
  }

  /**
   * This constructor creates a new KeyManager for a XMLSignature Document.
   *
   * @param signatureDOMDoc the XMLSignature Document the KeyManager is used for
   */
  public KeyManagerImpl(Document signatureDOMDoc)
  {
    this();
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;
  }

  /**
   * Sets the id of the KeyInfo node for which the KeyManager provides the key information or
   * the key.
   *
   * @param id the String containing its id
   *
   */
  public void setId(String id)
  {
    id_ = id;
  }

  /**
   * Returns the id of the KeyInfo node for which the KeyManager provides the key information or
   * the key.
   *
   * @return id the String containing its id
   *
   */
  @Override
  public String getId()
  {
    return id_;
  }

  /**
   * Returns the key which should be used for verification.
   *
   * @return the verifier key
   *
   * @throws KeyManagerException if a problem with the determination of a key occurs
   *
   */
  @Override
  public Key getVerifierKey()
    throws KeyManagerException
  {
    // With no providers, KeyManager.03 is thrown instead of the general failure KeyManager.04.
    if (keyProviders_.size() == 0)
      throw new KeyManagerException("KeyManager.03");
    KeyProviderException lastKeyProviderException = null;
    // Providers are asked in order of addition and the first key returned wins; null counts as a
    // result.
    for (int i=0; i<keyProviders_.size(); i++)
    {
      try
      {
        KeyProviderInterface kpi = (KeyProviderInterface)keyProviders_.get(i);
        // The provider is recorded before it is asked, so after a total failure getKeyProvider
        // returns the last provider that failed.
        lastKeyProvider = kpi;
        return kpi.getVerifierKey();
      }
      catch (Exception e)
      {
        // Each later failure wraps the earlier ones, so the outermost cause belongs to the last
        // provider tried.
        if (lastKeyProviderException == null)
          lastKeyProviderException = new KeyProviderException(e);
        else
          lastKeyProviderException = new KeyProviderException(e.getMessage(), lastKeyProviderException);
      }
    }
    if (lastKeyProviderException == null)
      throw new KeyManagerException("KeyManager.04");
    throw new KeyManagerException("KeyManager.04", lastKeyProviderException);
  }

  /**
   * Creates the KeyInfo element for the signer of a XMLSignature and returns it.
   * Add the id of the KeyManager (if available) and the KeyInfo data of all the added KeyProvider to the created KeyInfo element.
   * Note: The returned element must be manually added to the required Document.
   * @return the KeyInfo element, or null if it has no child elements
   *
   * @throws KeyManagerException if a problem with the creation of the KeyInfo occurs
   *
   */
  @Override
  public Element getKeyInfo()
    throws KeyManagerException
  { int i=0;
    try
    {
      Element keyInfoElement = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"KeyInfo");

      if (id_!= null)
        keyInfoElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id", id_);

      // Subelements are appended in provider order, and i stays visible to the catch so the
      // message can name the failing provider, counted from 1.
      for (i=0; i<keyProviders_.size(); i++)
      {
        KeyProviderInterface kpi = (KeyProviderInterface)keyProviders_.get(i);
        Element[] keyInfoSubelemts = kpi.getKeyInfoSubelements();
        for (int j=0; j<keyInfoSubelemts.length; j++)
        {
          keyInfoElement.appendChild(keyInfoSubelemts[j]);
        }
      }
      //Child added?
      if(keyInfoElement.getChildNodes().getLength() == 0)
        return null;
      return keyInfoElement;
    }
    catch (KeyProviderException e)
    {
      throw new KeyManagerException("KeyManager.05", new Object[]{new Integer(i+1)}, e);
    }
  }

  /**
   * Extracts the information of a KeyInfo Element and creates corresponding KeyInfoProviders for it.
   * If there exists more than one element of the same type, they are added to the same Provider!
   *
   * @param keyInfoElem the KeyInfo element the necessary information for the KeyInfoProvider are extracted from
   *
   * @throws KeyManagerException if a problem with the creation of the KeyProviders occurs
   *
   */
  @Override
  public void setKeyInfo(Element keyInfoElem)
    throws KeyManagerException
  {
    try
    {
      id_ = keyInfoElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
      // An absent Id attribute reads as an empty string and is stored as null, so getKeyInfo then
      // adds no Id.
      if ("".equals(id_))
        id_ = null;

      int i = 1;
      // Subelement names are read from the keys "Subelement.01", "Subelement.02" and on, up to the
      // first missing number; each name is "prefix:localName", split at its last colon.
      String subelemName = getSubelementName(i);
      while (subelemName != null)
      {
        String pre = subelemName.substring(0, subelemName.lastIndexOf(':'));
        String post = subelemName.substring(subelemName.lastIndexOf(':')+1);
        // Index 1 asks for the first matching child; the loop below gathers the others, starting
        // at index 2.
        Element prov = DOMUtils.getChildElementByTagNameNS(keyInfoElem, pre, post, 1);
        if (prov != null)
        {
          String className = IXSILInit.getKeyManagerProperty(subelemName);
          // A subelement present in the document but without a configured provider class fails the
          // whole call.
          if (className == null)
            throw new KeyManagerException("KeyManager.01", new Object[]{subelemName});
          //now count occurencies of same element type
          Vector keyInfoElements = new Vector();
          int j=2;
          do
          {
            keyInfoElements.add(prov);
            prov = DOMUtils.getChildElementByTagNameNS(keyInfoElem, pre, post, j++);
          }
          while (prov != null);
          KeyProviderInterface kpi = (KeyProviderInterface)IXSILInit.forName(className).newInstance();
          //copy vector into array and set key info subelements
          Element[] elems = new Element[keyInfoElements.size()];
          for (j=0; j<keyInfoElements.size(); j++)
          {
            elems[j] = (Element)keyInfoElements.get(j);
          }
          kpi.setKeyInfoSubelements(elems);
          // One provider is created for each element type, and it receives all elements of that
          // type in document order.
          keyProviders_.add(kpi);
        }
        subelemName = getSubelementName(++i);
      }
    }
    catch (Exception e)
    {
      // The manager's own exceptions are passed on unchanged; all others are wrapped as
      // KeyManager.02.
      if (e instanceof KeyManagerException)
        throw (KeyManagerException)e;
      throw new KeyManagerException("KeyManager.02", e);
    }
  }

  /**
   * Adds a KeyProvider to the KeyManager.
   *
   * @param keyProvider the KeyProvider to be added
   *
   */
  public void addKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");
    keyProviders_.add(keyProvider);
  }

  /**
   * Removes a KeyProvider from the KeyManager.
   *
   * @param keyProvider the KeyProvider to be removed
   *
   */
  public void removeKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");
    keyProviders_.remove(keyProvider);
  }

  /**
   * Returns all KeyProvider of the KeyManager.
   *
   * @return KeyProvider[] an array of the KeyProviders of the KeyManager, or null if there are none
   *
   */
  @Override
  public KeyProviderInterface[] getKeyProviders()
  {
    if (keyProviders_.size() == 0)
      return null;
    KeyProviderInterface[] providers = new KeyProviderInterface[keyProviders_.size()];
    for (int i=0; i<keyProviders_.size(); i++)
    {
      providers[i] = (KeyProviderInterface)keyProviders_.get(i);
    }
    return providers;
  }

  /**
   * returns the KeyProvider which was last used to retrieve the key for verification
   *
   * @return KeyProvider the KeyProvider of this KeyManager, returns null if getVerifierKey() has not been called before
   *
   */
  @Override
  public KeyProviderInterface getKeyProvider()
  {
    return lastKeyProvider;
  }

  /** Returns the name of the given KeyInfo subelement as defined in the KeyManager properties. */
  protected String getSubelementName (int number) throws InitException
  {
    // The "00" pattern zero-pads the number, so 3 becomes "Subelement.03" and 12 becomes
    // "Subelement.12".
    DecimalFormat df = new DecimalFormat("00");
    return IXSILInit.getKeyManagerProperty("Subelement." + df.format(number));
  }

  /**
   * Sets the URIResolverParameters; if null is given, default parameters are used.
   */
  @Override
  public void setURIResolverParameters(URIResolverParameters uRIResolverParameters)
  {
    //set default URIResolverParameters if parameter is null
    if(uRIResolverParameters == null)
    {
      // A placeholder file URI serves as the base for the default parameters.
      try {this.uRIResolverParameters_ = new URIResolverParameters(new URI("file:dummy")); }
      catch(URIException urie)
      { throw new IXSILRuntimeException("IXSILRuntime.01",urie);
      }
    }
    else
      this.uRIResolverParameters_ = uRIResolverParameters;
  }
}
