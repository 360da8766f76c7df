package iaik.ixsil.algorithms;

import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.Mac;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class represents the HMAC algorithm implementation for signature 
 * generation and verification.<br>
 *
 * HMAC can be parameterized using the "HMACOutputLength" parameter.
 * If the length is not set explicitly, the length 
 * in bits of the hash function will be used.
 */
public class SignatureAlgorithmImplHMAC extends SignatureAlgorithm {

    /**
     * The default algorithm URI
     */
    protected String DEFAULT_ALGORITHM_URI_ = 
	"http://www.w3.org/2000/09/xmldsig#hmac-sha1";

    /**
     * The JCA Algorithm ID
     */
    protected String HMAC_JCA_ALGID_ = "HMAC/SHA";

    /**
     * The secret key used for the HMAC calculation
     */
    protected Key secretKey_;

    /**
     * The output length in bits. (maxLength_ / 2 <= length <= maxLength_)
     */
    protected int outputLength_;

    /**
     * The maximum possible output length in bits. 
     */
    protected int maxLength_;

    /**
     * Constructs a new HMAC <em>SignatureAlgorithmImplHMAC</em> algorithm 
     * for SHA-1 with a default output length of 160 bits.
     */
    public SignatureAlgorithmImplHMAC() {
	try {
	    setURI(new URI(DEFAULT_ALGORITHM_URI_));
	} catch(URIException uriEx) {
	    throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
	}
	
	// The default limit is 160 bits, the SHA-1 output size. Accepted lengths are therefore 80..160
	// in steps of 8.
	outputLength_ = 160;
	maxLength_ = 160;
    }


    /**
     * Constructs a new HMAC <em>SignatureAlgorithmImplHMAC</em>
     * object with values for the URI and the JCA/JCE algorithm name.
     * The output length is set to the full MAC length.
     *
     * @param algorithmURI the Algorithm URI
     * @param hmacStandardName the JCE/JCA HMAC algorithm name
     * @exception IXSILRuntimeException if <em>algorithmURI</em> is not a
     * valid URI or the algorithm is not available
     */    
    public SignatureAlgorithmImplHMAC(String algorithmURI,
				       String hmacStandardName) {
	try {
	    setURI(new URI(algorithmURI));
	    DEFAULT_ALGORITHM_URI_ = algorithmURI;

	    // this will throw an exception if the algorithm is 
	    // not available
	    Mac mac = SecureUtils.getMac(hmacStandardName);
	    
	    HMAC_JCA_ALGID_ = hmacStandardName;

	    // set the maximum possible output length in bits
	    outputLength_ = mac.getMacLength() * 8;
	    // The limit follows the provider's MAC length. For example, a 32-byte MAC gives 256 bits,
	    // so lengths 128..256 are allowed.
	    maxLength_  = outputLength_;

	} catch(URIException uriEx) {
	    throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
	}

	catch(Exception ex) {
	    // Failures other than a bad URI, including an unknown MAC name, are reported as
	    // Algorithm.07.
	    throw new
		IXSILRuntimeException("Algorithm.07", ex);
	}
    }

    /**
     * Sets the parameters of the signature algorithm.<br>
     *
     * @param algorithmElement the whole DOM node, in which the parameters
     * are stated e.g. the whole SignatureMethod DOM Node of the signature
     * @exception AlgorithmException if the parameters could not be set 
     */
    public void setParameters(Element algorithmElement) 
	throws AlgorithmException {

	// check parameters
	try {
	    Utils.checkArgForNull(algorithmElement, "algorithmElement");	    
	}
	catch(Exception ex) {
	    throw(ex);
	}


	try {
	    // Only the HMACOutputLength child is examined. When it is absent, the current
	    // outputLength_ is kept.
	    Element outputLengthElement = DOMUtils.
		getChildElementByTagNameNS
		(
		 algorithmElement,
		 "http://www.w3.org/2000/09/xmldsig#",
		 "HMACOutputLength", 
		 1 
		 );

	    // an output length parameter is present
	    if(outputLengthElement != null) {

		// The length must be the element's first child, as text. An empty element is rejected as
		// Algorithm.03.
		Text nodeText = (Text)outputLengthElement.getFirstChild();
		
		try {
		    if(nodeText == null) {		
			throw new
			    AlgorithmException("Algorithm.03");
		    }
		}
		catch(Exception ex) {
		    throw(ex);
		}

		try {
		    // The trimmed text is parsed as a decimal int. Non-numeric text throws
		    // NumberFormatException, which the outer catch turns into Algorithm.05.
		    outputLength_ = (new Integer(nodeText.getNodeValue().trim()))
			.intValue();
		    
		    // This is the same rule as setOutputLength: a multiple of 8 between maxLength_/2 and
		    // maxLength_. With 160 bits, 80 and 88 pass, while 84 and 168 fail. Note that
		    // outputLength_ has already been overwritten when the check fails.
		    if((outputLength_%8 != 0) ||
		       (outputLength_ > maxLength_) ||
		       (outputLength_ < maxLength_ / 2)){
						
			Object[] args = 
			{ HMAC_JCA_ALGID_, new Integer(maxLength_ / 2), 
			  new Integer(maxLength_)};

			throw new
			    AlgorithmException("Algorithm.04", args);
		    }
		}
		catch(Exception ex) {
		    throw(ex);
		}	
	    }
	}
	catch(Exception ex) {
	    // An AlgorithmException raised above keeps its own code. A ClassCastException or parse
	    // error becomes Algorithm.05.
	    try {
		if(ex instanceof AlgorithmException) {
		    throw((AlgorithmException)ex);
		}
	    }
	    catch(Exception exAlg) {
		throw(exAlg);
	    }

	    throw new
		AlgorithmException("Algorithm.05", ex);	    
	}
	
    }

    /**
     * Sets the output length of the generated HMAC value.<br>
     * The value must be an integer multiple 
     * of 8, not smaller than half of the full
     * output size in bits of the used hash function, and not larger 
     * than the full output size in bits of the used hash function. 
     * <br><br>
     * Otherwise an AlgorithmException will be thrown.
     *
     * @param length in bits
     * @exception AlgorithmException if the output length is not valid
     */
    public void setOutputLength(int length) throws AlgorithmException {
	

	try {
	    // Example for a 256-bit MAC: 128, 136, ..., 256 are valid, while 120 and 130 are not.
	    if((length < (maxLength_ / 2))  ||
	       (length > maxLength_) ||
	       (length % 8 != 0)) {

		Object[] args = 
		{ HMAC_JCA_ALGID_, new Integer(maxLength_ / 2), 
		  new Integer(maxLength_)};
		
		throw new
		    AlgorithmException("Algorithm.04", args);
	    }
	}
	catch(AlgorithmException exAlg) {
	    throw(exAlg);
	}

	outputLength_ = length; 
    }


    /**
     * Returns the output length of the HMAC.
     *
     * @return the length of the HMAC in bits
     */
    public int getOutputLength() {
	return(outputLength_);
    }


    /**
     * Creates a DOM representation of the algorithm including 
     * the algorithm's uri attribute. Unless both the output length and the
     * full MAC length are 128 bits, an HMACOutputLength element is added as child.
     *
     * @param signatureDOMDoc the DOM document in which the 
     * elements should be created
     * @return the algorithm as DOM element 
     * @exception AlgorithmException if no algorithm URI is set
     */
    public Element toElement(Document signatureDOMDoc)
	throws AlgorithmException {

	try {
	    // check parameters	    
	    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");	    
	    if(uri_ == null) {
		throw new
		    AlgorithmException("Algorithm.20");
	    }
	}
	catch(AlgorithmException exAlg) { throw(exAlg); }
	
	//generate algorithm DOM element
	Element signatureElement = signatureDOMDoc.createElementNS
	    (
	     "http://www.w3.org/2000/09/xmldsig#", 
	     IXSILInit.getInitProperty("namespacePrefix.XMLSignature") 
	     + "SignatureMethod" 
	     );	
	
	//setting algorithm URI
	signatureElement.setAttributeNS
	    (
	     IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
	     "Algorithm",
	     uri_.toString()
	     );
	
	//setting output length parameter
	if (outputLength_ != 128 || maxLength_ != 128) {
	    // The child element is written unless both the length and the full MAC length are 128
	    // bits. This means the default 160-bit setup always writes it.
	    Element parameterElem = 
		signatureDOMDoc.createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						IXSILInit.getInitProperty
						("namespacePrefix.XMLSignature") +
						"HMACOutputLength"
						);	
	    
	    parameterElem.appendChild
		(
		 signatureDOMDoc.createTextNode(Integer.toString(outputLength_))
		 );
	    signatureElement.appendChild(parameterElem);
	 }
	return(signatureElement);
    }


    /**
     * Calculates the HMAC of the preset input data with the secret key,
     * truncated to the output length.
     *
     * @return the output of HMAC as InputStream
     * @exception AlgorithmException is thrown if no secret key was set, 
     * or no input data for the calculation of HMAC is given, or if the
     * calculation of HMAC failed.
     */  
    public InputStream sign() throws AlgorithmException {

	// check if there is a key
	try {
	    if(secretKey_ == null) {		
		throw new
		    AlgorithmException("Algorithm.06");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}

	// check if there is a data input set
	try {
	    if(input_ == null) {
		throw new
		    AlgorithmException("Algorithm.07");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}

	
	try {
	    Mac mac = SecureUtils.getMac(HMAC_JCA_ALGID_);
	    
	    mac.init(secretKey_);	    
	    
	    // The whole input is read into memory and MACed in one call.
	    byte[] signatureValue = 
		mac.doFinal(Utils.readFromInputStream(input_));

	    // Only the first outputLength_/8 bytes are exposed. For example, with 80 bits the first 10
	    // of the 20 SHA-1 bytes are returned.
	    return(new ByteArrayInputStream(signatureValue, 
					    0, outputLength_ / 8));
	}
	catch(Exception ex) {
	    throw new
		AlgorithmException("Algorithm.08");
	}
    }


    /**
     * Verifies the HMAC from the input stream by recalculating it with the 
     * specified key over the preset input data and comparing both values.
     *
     * @param inputStream the HMAC value to verify
     * @return true on success and false on failure.
     * @exception AlgorithmException thrown if no secret key was set, 
     * or no input data for the calculation of the HMAC is given, or if the
     * calculation of the HMAC failed.
     */ 
    public boolean verify(InputStream inputStream) throws AlgorithmException {

	Utils.checkArgForNull(inputStream, "signature");

	try {
	    // Verification recomputes the MAC through sign(), so it needs the same secretKey_ and
	    // input_. The supplied value is compared with the truncated MAC, so it must have been
	    // truncated to the same outputLength_.
	    return(CryptoUtils.isEqual(Utils.readFromInputStream(sign()),
				       Utils.readFromInputStream
				       (inputStream)));
	}
	catch(Exception ex) {
	    // Every failure, including a missing key or missing input, is reported as Algorithm.09.
	    throw new
		AlgorithmException("Algorithm.09");
	}
    }


    /**
     * Sets the secret key.<br>
     * This method is required in order to sign data with this algorithm.
     * 
     * @param key the secret key
     */
    public void setSignerKey(Key key) {
	Utils.checkArgForNull(key, "signerKey");
	secretKey_ = key;
    }


    /**
     * Sets the secret key.<br>
     * This method is required in order to verify data with this algorithm.
     * 
     * @param key the secret key
     */
    public void setVerifierKey(Key key) {

	Utils.checkArgForNull(key, "verifierKey");
		
	// Signing and verifying share secretKey_, so setting a verifier key also replaces the signing
	// key.
	secretKey_ = key;
    }


    /**
     * Determines whether the algorithm is initialized for verifying a signature.
     * @return true, if no secret key is available
     */
    public boolean verifierKeyUnknown() {	
	try {
	    return(secretKey_ == null);
	}
	catch(IXSILRuntimeException ex) {
	    throw(ex);
	}
    }

    /**
     * Sets the given key as secret key and as private key.
     * 
     * @param signerKey the signer's key
     * @see #setSignerKey(Key)
     * @exception AlgorithmException if the key cannot be set
     */
    public void setSignerKey(PrivateKey signerKey) throws AlgorithmException {

	// The cast selects the Key overload. Without it, this call would resolve to this same method
	// and recurse without end.
	this.setSignerKey((Key)signerKey);
	// The key is also kept as privateKey_, so it serves both as the HMAC secret and as the private
	// key.
	privateKey_ = signerKey;
    }
}
