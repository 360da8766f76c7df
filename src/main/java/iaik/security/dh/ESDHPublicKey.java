package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements an ESDH public key.
 * The ASN.1 syntax for a ESDH public key (as a DER-encoded BIT_STRING) is:
 * <pre>
 *   DHPublicKey ::= INTEGER  -- public value
 *
 * ESDH parameters ::= SEQUENCE {
 *      p             INTEGER,      -- prime modulus
 *      g             INTEGER,      -- base generator
 *      q             INTEGER,      -- sub-prime
 *      j             INTEGER OPTIONAL,      -- subgroup factor
 *      validationParams SEQUENCE {
 *      seed            BIT STRING,
 *      pgenCounter     INTEGER } OPTIONAL }
 * </pre>
 */
public class ESDHPublicKey extends PublicKeyInfo implements javax.crypto.interfaces.DHPublicKey, Serializable {
    
    /**
     * The ASN.1 encoding of the public value.
     */
    private transient ASN1 encoded;

    /**
     * The public value y.
     */
    private BigInteger publicValue;

    /**
     * The ESDH key parameters p, q, g, j, seed and pgenCounter.
     */
    private ESDHParameterSpec keyParams;

    
    /**
     * Creates a new ESDHPublicKey with the specified values.
     *
     * @param value the public value.
     * @param keyParams the ESDH parameters.
     */
    public ESDHPublicKey(BigInteger value, ESDHParameterSpec keyParams) {
        publicValue = value;
        this.keyParams = keyParams;
        // The encoding is built eagerly, since encode() and getFingerprint() read the encoded
        // field directly.
        buildEncoding();
    }

    /**
     * Creates a new ESDHPublicKey object from the specified ESDHPublicKeySpec.
     *
     * @param spec the ESDH public key specification.
     */
    public ESDHPublicKey(ESDHPublicKeySpec spec) {
        publicValue = spec.getY();
        // A fresh spec is built from the key spec's fields, so the key does not keep the caller's
        // spec object.
        keyParams = new ESDHParameterSpec(spec.getP(), spec.getG(),
                                          spec.getQ(), spec.getJ(), 
                                          spec.getSeed(), spec.getPGenCounter());
        buildEncoding();
    }

    /**
     * Creates a new ESDHPublicKey object from the DER (Distinguished Encoding Rules)
     * encoding of the specified byte array.
     *
     * @param encoded the DER-encoded ESDHPublicKey value.
     * @exception InvalidKeyException if the key could not be decoded. 
     */
    public ESDHPublicKey(byte[] encoded) throws InvalidKeyException {
        // The superclass parses SubjectPublicKeyInfo and calls decode() with the key bits.
        super(encoded);
    }

    
    /**
     * Create a new ESDHPublicKey object from the DER-encoded ASN1Object structure.
     *
     * @param publicKeyInfo the DER-encoded ESDHPublicKey value.
     * @exception InvalidKeyException if the key could not be decoded. 
     */
    public ESDHPublicKey(ASN1Object publicKeyInfo) throws InvalidKeyException {
        super(publicKeyInfo);
    }

    /**
     * Creates a new ESDHPublicKey object from the DER (Distinguished Encoding Rules)
     * encoding read from the specified InputStream.
     *
     * @param in an input stream providing the DER-encoded ESDHPublicKey value.
     * @exception InvalidKeyException if the key could not be decoded. 
     * @exception IOException if an IO error occurs.
     */
    public ESDHPublicKey(InputStream in) throws IOException, InvalidKeyException {
        super(in);
    }
        
    /**    
     * Decode this public key from the DER-encoded <code>publickey</code> value.
     *
     * @param publickey the DER-encoded public key.
     * @exception InvalidKeyException if the key cannot be decoded.
     */
    protected void decode(byte[] publickey) throws InvalidKeyException {
        try {
            encoded = new ASN1(publickey);
            // The key bits hold only the INTEGER y; the domain parameters come from the algorithm
            // identifier.
            publicValue = (BigInteger)encoded.toASN1Object().getValue();
            
            ASN1Object parameters = public_key_algorithm.getParameter();
            // Absent parameters are accepted here and leave keyParams null, so getParams() then
            // returns null and hashCode() throws.
            if (parameters != null) {
                // p ... prime modulus
                BigInteger p = (BigInteger)parameters.getComponentAt(0).getValue();
                // g ... base generator
                BigInteger g = (BigInteger)parameters.getComponentAt(1).getValue();
                // q ... sub-prime
                BigInteger q = (BigInteger)parameters.getComponentAt(2).getValue();
                // j .. subgroup factor
                BigInteger j = null;
                // seed ... for prime p generation and verification
                byte[] seed = null;
                // pgenCounter ... for prime p generation and verification
                int pGenCounter = 0;
                
                // Optional elements after q are matched by type, and a repeated element replaces
                // the earlier one.
                for (int i=0; i<parameters.countComponents()-3; i++) {
                    if (parameters.getComponentAt(3+i) instanceof INTEGER) {
                        // j .. subgroup factor - optional
                        j = (BigInteger)parameters.getComponentAt(3+i).getValue();
                    }

                    if (parameters.getComponentAt(3+i) instanceof SEQUENCE) {
                        // pgenCounter .. optional
                        SEQUENCE validationParams = (SEQUENCE)parameters.getComponentAt(3+i);
                        // seed - BIT STRING
                        seed =  (byte[])validationParams.getComponentAt(0).getValue();
                        // pgenCounter - integer
                        pGenCounter =  ((BigInteger)validationParams.getComponentAt(1).getValue()).intValue();
                    }
                }
                keyParams = new ESDHParameterSpec(p, g, q, j, seed, pGenCounter);
            }
            
        } catch (Exception e)     {
            // All decoding errors are wrapped in InvalidKeyException.
            throw new InvalidKeyException("No ESDH Public Key: " + e.toString());
        }
    }

    /**
     * Build the DER-encoded ESDHPublicKey value.
     */
    private void buildEncoding() {
        try {
            // The key bits hold only y; the parameters go into the AlgorithmID below.
            encoded = new ASN1(new INTEGER(publicValue));
            
            SEQUENCE parameters = new SEQUENCE();
            // p ... prime modulus
            parameters.addComponent(new INTEGER(keyParams.getP()));
            // g ... base generator
            parameters.addComponent(new INTEGER(keyParams.getG()));
            // q ... sub-prime
            parameters.addComponent(new INTEGER(keyParams.getQ()));

            // j .. subgroup factor
            if (keyParams.getJ() != null)
                parameters.addComponent(new INTEGER(keyParams.getJ()));

            // validationParams is added only when a seed is present, with the same layout that
            // decode() reads.
            if (keyParams.getSeed() != null) {
                // pgenCounter .. optional
                SEQUENCE validationParams = new SEQUENCE();
                // seed - BIT STRING
                validationParams.addComponent(new BIT_STRING(keyParams.getSeed()));
                // pgenCounter - integer
                validationParams.addComponent(new INTEGER(keyParams.getPGenCounter()));
                parameters.addComponent(validationParams);
            }
            
            // The shared esdh AlgorithmID is cloned so that setting parameters on it does not
            // change the global constant.
            public_key_algorithm = (AlgorithmID)AlgorithmID.esdh.clone();
            public_key_algorithm.setParameter(parameters);
                                   
        } catch (CodingException ce) {
            throw new InternalErrorException(ce);
        }

        // This must run after public_key_algorithm has its parameters, since the
        // SubjectPublicKeyInfo is built from it.
        createPublicKeyInfo();
    }

    /**
     * Get the encoding of this key.
     */
    protected byte[] encode() {
        return encoded.toByteArray();
    }

    
    /**
     * This method returns the name of the algorithm associated with this key.
     *
     * @return the name of the algorithm as "ESDH".
     */
    public String getAlgorithm() {
        return "ESDH";
    }


    /**
     * This method returns the ESDH public key value, y.
     *
     * @return the public key, y.
     */
    public BigInteger getY() {
        return publicValue;
    }


    /**
     * This method returns a <code>DHParameterSpec</code> object (in this case a 
     * <code>ESDHParameterSpec</code> object) 
     * implementing the <code>AlgorithmParameterSpec</code> interface.
     *
     * @return the parameters specified by this ESDH key.
     */
    public DHParameterSpec getParams() {
        return keyParams;
    }


    /**
     * This method returns the fingerprint of the public key encoding.
     *
     * @return the fingerprint.
     */
    public byte[] getFingerprint() {
        // The fingerprint covers only the encoded public value y, not the parameters.
        return encoded.fingerprint();
    }

    
    /**
     * Returns a hash code value for this ESDHPublicKey.
     *
     * @return a hash code value for this ESDHPublicKey.
     */
    public int hashCode() {
        // keyParams may be null after decoding a key without parameters, and then this call
        // throws.
        return publicValue.hashCode() ^ keyParams.hashCode();
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string describing the parameters.
     */
    public String toString() {
        StringBuffer res = new StringBuffer();
        try {
            res.append("y: " + publicValue.toString(16) + "\n");
            // keyParams is checked for null because a decoded key may lack parameters.
            if (keyParams != null) {
                res.append("key parameters:\n" + keyParams.toString() + "\n");
            }
        } catch (InternalErrorException e) {
            throw e;
        }

        return res.toString();
    }

}
