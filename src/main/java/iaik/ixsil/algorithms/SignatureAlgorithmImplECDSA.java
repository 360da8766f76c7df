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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the ECDSA algorithm implementation for signature 
 * generation and verification.
 */
public class SignatureAlgorithmImplECDSA extends SignatureAlgorithm {

    /**
     * The default algorithm URI
     */
    protected String DEFAULT_ALGORITHM_URI_ = 
	"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";

    /**
     * The JCA algorithm ID used during ECDSA sign and verify operations
     */
    protected String ECDSA_JCA_ALGID_ = "SHA256withECDSAinP1363Format";

    /**
     * The public key of the verifier
     */
    protected ECPublicKey publicKey_;


    /**
     * Constructs a new ECDSA <em>SignatureAlgorithmImplECDSA</em> object.
     */
    public SignatureAlgorithmImplECDSA() {
	// The constructor declares no checked exceptions, so a URIException is rethrown as an
	// IXSILRuntimeException.
	try {
	    setURI(new URI(DEFAULT_ALGORITHM_URI_));
	} catch(URIException uriEx) {
	    throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
	}
    }

    /**
     * Constructs a new ECDSA <em>SignatureAlgorithmImplECDSA</em>
     * object with values for the URI and the JCA/JCE algorithm name.
     *
     * @param algorithmURI the Algorithm URI
     * @param jceStandardName the JCE/JCA algorithm name
     * @exception IXSILRuntimeException if <em>algorithmURI</em> is not a
     * valid URI or the algorithm is not available
     */    
    public SignatureAlgorithmImplECDSA(String algorithmURI,
				       String jceStandardName) {

	try {
	    setURI(new URI(algorithmURI));
	    // The field is overwritten only after the URI has parsed.
	    DEFAULT_ALGORITHM_URI_ = algorithmURI;

	    // this will throw an exception if the algorithm is 
	    // not available
	    SecureUtils.getSignature(jceStandardName);
	    
	    // The name is stored only after the availability probe succeeds. A failed lookup surfaces
	    // instead as IXSILRuntimeException Algorithm.111.
	    ECDSA_JCA_ALGID_ = jceStandardName;

	} catch(URIException uriEx) {
	    throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
	}

	catch(Exception ex) {
	    throw new
		IXSILRuntimeException("Algorithm.111", ex);
	}

    }




    /**
     * Creates a DOM representation of the algorithm including 
     * the algorithm's uri attribute.<br> 
     *
     * e.g:<code><br>
     * &lt;ds:SignatureMethod xmlns:ds="http://www.w3.org/2000/09/xmldsig#" 
     * Algorithm="http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"/&gt;
     * </code><br>
     * 
     * @param signatureDOMDoc the DOM document in which the 
     * element will be created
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
	
	Element signatureElement = signatureDOMDoc.createElementNS
	    (
	     "http://www.w3.org/2000/09/xmldsig#", 
	     IXSILInit.getInitProperty("namespacePrefix.XMLSignature") 
	     + "SignatureMethod" 
	     );	

	signatureElement.setAttributeNS
	    (
	     IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
	     "Algorithm",
	     uri_.toString()
	     );

	return(signatureElement);
    }


    /**
     * Signs the preset input data with the ECDSA algorithm and with 
     * the private key.
     *
     * @return the ECDSA signature of the preset data as InputStream
     * @exception AlgorithmException is thrown if no private key was set, 
     * or no input data for the signature operation is given, or if the 
     * signature operation failed.
     */  
    public InputStream sign() throws AlgorithmException {

	// check if there is a private Key set
	try {
	    if(privateKey_ == null) {		
		throw new
		    AlgorithmException("Algorithm.110");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}

	// check if there is a input data set
	try {
	    if(input_ == null) {
		throw new
		    AlgorithmException("Algorithm.111");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}	

	try {
	    // get signature object
	    Signature sig = SecureUtils.getSignature(ECDSA_JCA_ALGID_);
	    
	    sig.initSign(privateKey_);

	    	    
	    // read DataSet from inputStream_
	    byte[] inputData = Utils.readFromInputStream(input_);

	    sig.update(inputData);

	    // Unlike the DSA implementation, the provider's signature bytes are returned unchanged,
	    // with no conversion to a fixed-length form.
	    byte[] signature = sig.sign();

	    return(new ByteArrayInputStream(signature));
	}
	catch(InvalidKeyException ex) {
	    // Key problems get their own code, Algorithm.104. This catch must stay ahead of the
	    // generic Exception catch to be reached.
	    throw new
		AlgorithmException("Algorithm.104", ex);    
	}
	catch(Exception ex) {
	    throw new
		AlgorithmException("Algorithm.112", ex);	    
	} 
    }


    /**
     * Verifies the signature for the preset input data with the 
     * specified verifier key.
     *
     * @param signature as input stream to verify
     * @return true if the data could be verified, false if the data could not 
     * be verified.
     * @exception AlgorithmException is thrown if no verifier key was set,  
     * or no input data for verifying the signature operation is given, or if 
     * the verification operation failed.
     */ 
    public boolean verify(InputStream signature) throws AlgorithmException {
	
	try {
	    Utils.checkArgForNull(signature, "signature");	    
	}
	catch(Exception ex) {
	    throw(ex);
	}

	// check if there is a verifierKey set
	try {	    
	    if(publicKey_ == null) {		
		throw new
		    AlgorithmException("Algorithm.113");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}
	
	// check if there is a input data set
	try {
	    if(input_ == null) {
		throw new AlgorithmException("Algorithm.111");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}	

	try {
	    // get verifier object
	    Signature sig = SecureUtils.getSignature(ECDSA_JCA_ALGID_);	    

	    // read DataSet from inputstream_
	    sig.initVerify(publicKey_);	    
	    sig.initVerify(publicKey_);

	    byte[] inputData = Utils.readFromInputStream(input_);
	    
	    sig.update(inputData);

	    // The signature is read only after the data. Its bytes go to the provider as they are, so
	    // they must be in the encoding this JCA algorithm expects.
	    byte[] signatureBytes = Utils.readFromInputStream(signature);

	    return(sig.verify(signatureBytes));
	}
	catch(Exception ex) {
	    try {
	    	// An AlgorithmException passes through unchanged. Any other failure is wrapped as
	    	// Algorithm.114.
	    	if(ex instanceof AlgorithmException)	 {
	    	    throw((AlgorithmException)ex);
	    	}
	    }
	    catch(Exception exAlg) {
	    	throw(exAlg);
	    }

	    throw new
		AlgorithmException("Algorithm.114", ex);	    
	} 
    }


    /**
     * Sets the private key of the signer.<br>
     * This method is required in order to sign data with this algorithm.
     * 
     * @param signerKey the private key of the signer
     */
    public void setSignerKey(ECPrivateKey signerKey) {
 
	Utils.checkArgForNull(signerKey, "signerKey");

	privateKey_ = signerKey;
    }


    /**
     * Sets the public key of the verifier.<br>
     * This method is required in order to verify data with this algorithm.
     * 
     * @param verifierKey the public key of the verifier
     */
    public void setVerifierKey(Key verifierKey) throws AlgorithmException{

	try {
	    Utils.checkArgForNull(verifierKey, "verifierKey");

	    // Only an ECPublicKey is accepted, so the cast below cannot fail.
	    if(!(verifierKey instanceof ECPublicKey)) {
		throw new
		    AlgorithmException("Algorithm.115");
	    }
	}
	catch(AlgorithmException exAlg) {
	    throw(exAlg);
	}
	   	
	publicKey_ = (ECPublicKey)verifierKey;
    }


    /**
     * Determines whether the algorithm is initialized at the moment 
     * for verifying a signature or not.
     * @return true if no verifier key was set
     */
    public boolean verifierKeyUnknown() {	
	try {
	    return(publicKey_ == null);
	}
	catch(IXSILRuntimeException ex) {
	    throw(ex);
	}
    }
}
