package iaik.ixsil.algorithms;

import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the DSA algorithm implementation for signature 
 * generation and verification.
 */
public class SignatureAlgorithmImplDSA extends SignatureAlgorithm {

    /**
     * The default algorithm URI
     */
    static protected final String DEFAULT_ALGORITHM_URI_ = 
	"http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    /**
     * The JCA Algorithm ID
     */
    static protected final String DSA_JCA_ALGID_ = "DSA";

    /**
     * The public key of the verifier
     */
    protected DSAPublicKey publicKey_;


    /**
     * Constructs a new <em>SignatureAlgorithmImplDSA</em> object.
     */
    public SignatureAlgorithmImplDSA() {
	// The constructor declares no checked exceptions, so a URIException from the fixed default URI
	// is rethrown as an IXSILRuntimeException.
	try {
	    setURI(new URI(DEFAULT_ALGORITHM_URI_));
	} catch(URIException uriEx) {
	    throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
	}
    }



    /**
     * Creates a DOM representation of the algorithm including 
     * the algorithm's uri attribute.<br> 
     *
     * e.g:<code><br>
     * &lt;ds:SignatureMethod xmlns:ds="http://www.w3.org/2000/09/xmldsig#" 
     * Algorithm="http://www.w3.org/2000/09/xmldsig#dsa-sha1"/&gt;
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
     * Signs the preset input data with the DSA algorithm and with 
     * the private key.
     *
     * @return the DSA signature of the preset data as InputStream
     * @exception AlgorithmException is thrown if no private key was set, 
     * or no input data for the signature operation is given, or if the 
     * signature operation failed.
     */  
    public InputStream sign() throws AlgorithmException {

	// check if there is a privateKey set
	try {
	    if(privateKey_ == null) {		
		throw new
		    AlgorithmException("Algorithm.10");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}	

	// check if there is a input data set
	try {
	    if(input_ == null) {
		throw new
		    AlgorithmException("Algorithm.11");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}	

	try {
	    // get signature object
	    Signature sig = SecureUtils.getSignature(DSA_JCA_ALGID_);
	    
	    sig.initSign(privateKey_);

	    
	    // read DataSet from inputStream_
	    byte[] inputData = Utils.readFromInputStream(input_);

	    sig.update(inputData);
	    
	    // The provider returns the signature DER encoded, as a SEQUENCE of the two INTEGERs r and
	    // s. The XML form needs raw fixed-length bytes, so the sequence is unpacked below.
	    byte[] derSignature = sig.sign();

	    // convert the DER signature into the fixed r || s format
	    ASN1 derSignASN1 = new ASN1(derSignature);
	    INTEGER r = (INTEGER)derSignASN1.getComponentAt(0);
	    INTEGER s = (INTEGER)derSignASN1.getComponentAt(1);

	    // toByteArray gives minimal two's complement bytes. That is 21 bytes when the top bit of a
	    // 20-byte value is set, because a 0x00 sign byte is added. It is fewer than 20 bytes when
	    // the value has leading zero bytes.
	    byte[] byteArrayR = ((BigInteger)r.getValue()).toByteArray();
	    byte[] byteArrayS = ((BigInteger)s.getValue()).toByteArray();

	    // Both halves must be exactly 20 bytes, or the copies below would misplace or overrun the
	    // 40-byte result.
	    byteArrayR = removeSignumAndAlign20(byteArrayR);
	    byteArrayS = removeSignumAndAlign20(byteArrayS);
	    
	    // construct signature of length 40 bytes
	    byte[] signature = new byte[40];

	    // r fills bytes 0..19 and s fills bytes 20..39. verify splits at the same offset of 20.
	    System.arraycopy(byteArrayR, 0, signature, 0, 20);
	    System.arraycopy(byteArrayS, 0, signature, 20, 20);

	    return(new ByteArrayInputStream(signature));
	}
	catch(Exception ex) {	    
	    // Any failure, including an unexpected DER structure or a cast error, is reported as
	    // Algorithm.12 with the cause attached.
	    throw new
		AlgorithmException("Algorithm.12", ex);	    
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
		    AlgorithmException("Algorithm.13");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}
	
	// check if there is a input data set
	try {
	    if(input_ == null) {
		throw new AlgorithmException("Algorithm.11");
	    }
	}
	catch(Exception ex) {
	    throw(ex);
	}	

	try {

	    // read signature
	    byte[] byteSignature = Utils.readFromInputStream(signature);
	    
	    try {
		// Only the 40-byte r || s form is accepted. Any other length is rejected before decoding.
		if(byteSignature.length != 40) {
		    throw new
			AlgorithmException("Algorithm.37");
		}
	    }
	    catch(Exception ex) {		
		throw(ex);
	    }

	    // construct DER encoded signature	    
	    byte[] r = new byte[21];
	    // Each half gets a leading zero byte so BigInteger reads it as positive. For example, a
	    // half starting with 0x80 would otherwise decode as negative.
	    byte[] s = new byte[21];

	    System.arraycopy(byteSignature, 0, r, 1, 20);
	    System.arraycopy(byteSignature, 20, s, 1, 20);

	    BigInteger big_r = new BigInteger(r);
	    BigInteger big_s = new BigInteger(s);

	    SEQUENCE sequence = new SEQUENCE();
	    
	    sequence.addComponent(new INTEGER(big_r));
	    sequence.addComponent(new INTEGER(big_s));

	    // The values are re-encoded as a DER SEQUENCE, because that is the form the JCA DSA
	    // Signature verifies.
	    byteSignature = (new ASN1(sequence)).toByteArray();

	    // get verifier object	    
	    Signature sig = SecureUtils.getSignature(DSA_JCA_ALGID_);
	    
	    // read DataSet from inputstream_	     
	    sig.initVerify(publicKey_);

	    byte[] inputData = Utils.readFromInputStream(input_);

	    sig.update(inputData);

	    return(sig.verify(byteSignature));
	}
	catch(Exception ex) {
	    try {
		// The length-check AlgorithmException passes through with its own code. Every other
		// failure becomes Algorithm.14.
		if(ex instanceof AlgorithmException) {
		    throw((AlgorithmException)ex);
		}
	    }
	    catch(Exception exAlg) {
		throw(exAlg);
	    }

	    throw new
		AlgorithmException("Algorithm.14", ex);	    
	}

    }


    /**
     * Sets the private key of the signer.<br>
     * This method is required in order to sign data with this algorithm.
     * 
     * @param signerKey the private key of the signer
     */
    public void setSignerKey(DSAPrivateKey signerKey) {

	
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

	    // Only a DSAPublicKey is accepted, so the cast below cannot fail.
	    if(!(verifierKey instanceof DSAPublicKey)) {
		throw new
		    AlgorithmException("Algorithm.36");
	    }
	}
	catch(AlgorithmException exAlg) {
	    throw(exAlg);
	}
	
	publicKey_ = (DSAPublicKey)verifierKey;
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



    // utility method
    // transforms the two's complement byte array r of a positive BigInteger
    // into an unsigned array of exactly 20 bytes, dropping a leading
    // sign byte or padding with leading zeros
    protected byte[] removeSignumAndAlign20(byte[] r) {

	byte[] signature = new byte[20];

	try {
	    Arrays.fill(signature, (byte)0);
	    
	    // A 21-byte array starts with a sign byte, which is dropped.
	    if(r.length == 21){
		System.arraycopy(r, 1, signature, 0, 20); 
		return signature;
	    }
	}
	catch(IXSILRuntimeException ex) {
	    throw(ex);
	}
	
	// Shorter arrays are right-aligned. For example, 18 bytes land at offsets 2..19, and bytes 0
	// and 1 stay zero.
	System.arraycopy
	    (r, 0, signature, 20 - r.length, r.length); 
	
	return signature;
    }
}
