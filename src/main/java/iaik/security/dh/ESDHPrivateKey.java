package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements an ESDH private key.
 * The ASN.1 syntax for a ESDH private key (as a DER-encoded OCTET_STRING) is:
 * <pre>
 *  DHPrivateKey ::= INTEGER
 * 
 *       -- private exponent
 *
 * ESDH parameters ::= SEQUENCE {
 *      p             INTEGER,   -- prime modulus
 *      g             INTEGER,   -- base generator
 *      q             INTEGER,   -- sub-prime
 *      j             INTEGER OPTIONAL,   -- subgroup factor
 *      validationParams SEQUENCE {
 *      seed            BIT STRING,
 *      pgenCounter     INTEGER } OPTIONAL }
 * </pre>
 */
public class ESDHPrivateKey extends PrivateKeyInfo implements javax.crypto.interfaces.DHPrivateKey, Serializable {

    /**
     * The ASN.1 encoding of the private value.
     */
    private transient ASN1 encoded;

    /**
     * The private value x.
     */
    private BigInteger privateValue;

    /**
     * The ESDH key parameters p, q, g, j, seed and pgenCounter.
     */
    private ESDHParameterSpec keyParams;


    /**
     * Creates a new ESDHPrivateKey object with the specified values.
     *
     * @param value the private value.
     * @param keyParams the ESDH key parameters.
     */
    public ESDHPrivateKey(BigInteger value, ESDHParameterSpec keyParams) {
        // The value and spec are stored as given and then encoded at once; a null q in keyParams
        // makes that encoding fail.
        privateValue = value;
        this.keyParams = keyParams;
        buildEncoding();
    }

    /**
     * Creates a new ESDHPrivateKey object with the specified values.
     *
     * @param spec the private key specification.
     */
    public ESDHPrivateKey(ESDHPrivateKeySpec spec) {
        privateValue = spec.getX();
        // A fresh ESDHParameterSpec is built from the key spec, so the key holds no reference to
        // the caller's spec object.
        keyParams = new ESDHParameterSpec(spec.getP(), spec.getG(),
                                          spec.getQ(), spec.getJ(),
                                          spec.getSeed(), spec.getPGenCounter());
        // The encoding must be built in the constructor, because encode() reads the encoded field
        // and does not build it lazily.
        buildEncoding();
    }

    /**
     * Creates a new ESDHPrivateKey object from the DER (Distinguished Encoding Rules)
     * encoding of the specified byte array.
     *
     * @param encoded the DER-encoded ESDHPrivateKey value.
     * @exception InvalidKeyException if the key could not be decoded. 
     */
    public ESDHPrivateKey(byte[] encoded) throws InvalidKeyException {
        // The superclass parses PrivateKeyInfo and calls decode(), which fills privateValue and
        // keyParams.
        super(encoded);
    }


    /**
     * Create a new ESDHPrivateKey object from the DER-encoded ASN1Object structure.
     *
     * @param privateKeyInfo the DER-encoded ESDHPrivateKey value.
     * @exception InvalidKeyException if the key could not be decoded. 
     */
    public ESDHPrivateKey(ASN1Object privateKeyInfo) throws InvalidKeyException {
        super(privateKeyInfo);
    }

    /**
     * Creates a new ESDHPrivateKey object from the DER (Distinguished Encoding Rules)
     * encoding read from the specified InputStream.
     *
     * @param in an input stream providing the DER-encoded ESDHPrivateKey value.
     * @exception InvalidKeyException if the key could not be decoded. 
     * @exception IOException if an IO error occurs.
     */
    public ESDHPrivateKey(InputStream in) throws IOException, InvalidKeyException {
        super(in);
    } 

    /**
     * Decode this Private key from the DER-encoded value.
     *
     * @param encoded the DER-encoded private key.
     * @exception InvalidKeyException if the key cannot be decoded.
     */
    protected void decode(byte[] encoded) throws InvalidKeyException {
        try {
            this.encoded = new ASN1(encoded);
            // The private key octets hold only the INTEGER x; the domain parameters come from the
            // algorithm identifier.
            privateValue = (BigInteger)this.encoded.toASN1Object().getValue();

            // Unlike the public key, the private key requires the parameters, so missing
            // parameters lead to an exception that is turned into an InvalidKeyException.
            ASN1Object parameters = private_key_algorithm.getParameter();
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

            // As in ESDHParameters, optional elements are matched by type, and a repeated element
            // replaces the earlier one.
            for (int i=0; i<parameters.countComponents()-3; i++) {
                if (parameters.getComponentAt(3+i) instanceof INTEGER) {
                    // j .. subgroup factor - optional
                    j = (BigInteger)parameters.getComponentAt(3+i).getValue();
                }

                if (parameters.getComponentAt(3+i) instanceof SEQUENCE) {
                    // pgenCounter .. optional
                    SEQUENCE validationParams = (SEQUENCE)parameters.getComponentAt(3+i);
                    // seed - BIT STRING
                    seed = (byte[])validationParams.getComponentAt(0).getValue();
                    // pgenCounter - integer
                    pGenCounter = ((BigInteger)validationParams.getComponentAt(1).getValue()).intValue();
                }
            }
            keyParams = new ESDHParameterSpec(p, g, q, j, seed, pGenCounter);
        } catch (Exception e) {
            // Every failure, including class cast and index errors, is reported as
            // InvalidKeyException.
            throw new InvalidKeyException("No ESDH Public Key: " + e.toString());
        }
    }

    /**
     * Build the DER-encoded ESDHPrivateKey value.
     */
    private void buildEncoding() {
        try {
            // The key octets hold only x; p, g, q and the optional fields go into the algorithm
            // parameters built next.
            encoded = new ASN1(new INTEGER(privateValue));

            SEQUENCE parameters = new SEQUENCE();
            // p ... prime modulus
            parameters.addComponent(new INTEGER(keyParams.getP()));
            // g ... base generator
            parameters.addComponent(new INTEGER(keyParams.getG()));
            // q ... sub-prime
            parameters.addComponent(new INTEGER(keyParams.getQ()));

            // j .. subgroup factor
            if (keyParams.getJ() != null) {
                parameters.addComponent(new INTEGER(keyParams.getJ()));
            }

            if (keyParams.getSeed() != null) {
                // pgenCounter .. optional
                SEQUENCE validationParams = new SEQUENCE();
                // seed - BIT STRING
                validationParams.addComponent(new BIT_STRING(keyParams.getSeed()));
                // pgenCounter - integer
                validationParams.addComponent(new INTEGER(keyParams.getPGenCounter()));
                parameters.addComponent(validationParams);
            }

            // The shared esdh AlgorithmID is cloned so that setting parameters does not change the
            // global instance.
            private_key_algorithm = (AlgorithmID)AlgorithmID.esdh.clone();
            private_key_algorithm.setParameter(parameters);
        } catch (CodingException ce) {
            // CodingException is unchecked here because the constructors declare no checked
            // exceptions.
            throw new InternalErrorException(ce);
        }

        // This must run after private_key_algorithm is set, because the PrivateKeyInfo structure
        // is built from it.
        createPrivateKeyInfo();
    }

    /**
     * Get the encoding of this key.
     */
    public byte[] encode() {
        return encoded.toByteArray();
    }

    /**
     * This method returns the ESDH private key value, x.
     *
     * @return the private key, x.
     */
    public BigInteger getX() {
        return privateValue;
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
     * This method returns the name of the algorithm associated with this key.
     *
     * @return the name of the algorithm as "ESDH".
     */
    public String getAlgorithm() {
        return "ESDH";
    }


    /**
     * Returns a hash code value for this ESDHPrivateKey.
     *
     * @return a hash code value for this ESDHPrivateKey.
     */
    public int hashCode() {
        // keyParams is an ESDHParameterSpec, which does not override hashCode, so this uses its
        // identity hash; equal keys with separate spec objects may therefore hash differently.
        return privateValue.hashCode() ^ keyParams.hashCode();
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string describing the parameters.
     */
    public String toString() {
        StringBuffer res = new StringBuffer();
        // The private value x is included in this output.
        res.append("x: " + privateValue.toString(16) + "\n");
        res.append("key parameters:\n" + keyParams.toString() + "\n");
        return res.toString();
    }

}
