package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Algorithm parameters for the Extended Diffie-Hellman (ESDH) algorithm.
 * <p>
 * They are encoded by the ASN.1 syntax:
 * <pre>
 *  ESDH parameters ::= SEQUENCE {
 *      p      INTEGER, -- prime modulus
 *      g      INTEGER, -- base generator
 *      q      INTEGER, -- sub-prime
 *      j      INTEGER OPTIONAL,  -- subgroup factor
 *      validationParams SEQUENCE {
 *      seed            BIT STRING,
 *      pgenCounter     INTEGER } OPTIONAL }
 * </pre>
 * </p>
 */
public class ESDHParameters extends DHParameters {

    /**
     * The prime modulus p.
     */
    private BigInteger p;

    /**
     * The base generator g.
     */
    private BigInteger g;

    /**
     * The Q parameter.
     */
    private BigInteger q = null;

    /**
     * The optional J parameter.
     */
    private BigInteger j = null;

    /**
     * The optional seed for the P parameter.
     */
    private byte[] seed = null;

    /**
     * The counter for the P parameter.
     */
    private int pGenCounter = 0;    

    /**
     * Returns the parameters encoded in ASN.1
     *
     * @return the parameters encoded in ASN.1
     *
     * @see AlgorithmParametersSpi#engineGetEncoded
     */
    protected byte[] engineGetEncoded() throws IOException {
        // Component order p, g, q, optional j, optional validationParams must match the decoders,
        // which tell j and validationParams apart by ASN.1 type.
        SEQUENCE parameters = new SEQUENCE();

        // p ... prime modulus
        parameters.addComponent(new INTEGER(p));

        // g ... base generator
        parameters.addComponent(new INTEGER(g));

        // q ... sub prime
        parameters.addComponent(new INTEGER(q));

        // j .. subgroup factor
        if (j != null) {
            parameters.addComponent(new INTEGER(j));
        }
        // validationParams is written only when a seed is present, and pGenCounter is written
        // inside it; a counter without a seed is never encoded.
        if (seed != null) {
            // pgenCounter .. optional
            SEQUENCE validationParams = new SEQUENCE();
            // seed - BIT STRING
            validationParams.addComponent(new BIT_STRING(seed));
            // pgenCounter - integer
            validationParams.addComponent(new INTEGER(pGenCounter));
            parameters.addComponent(validationParams);
        }

        try {
            return new ASN1(parameters).toByteArray();
        } catch (CodingException ce) {
            throw new IOException("Encoding error. " + ce.toString());
        }

    }

    /**
     * Returns the parameter encoded according to the primary encoding format
     * specified for parameters.
     *
     * @param encodingFormat ignored.
     * @return the parameter encoded according to the primary encoding format.
     * @exception IOException if the parameter could not be encoded.
     */
    protected byte[] engineGetEncoded(String encodingFormat) throws IOException {
        return engineGetEncoded();
    }

    /**
     * Returns a (transparent) specification of this parameter object.
     * <code>paramSpec</code> identifies the specification class in which
     * the parameters are to be returned.
     *
     * @param paramSpec the specification class in which the parameter is to be returned.
     * @return the specification of this parameter.
     * @exception InvalidParameterSpecException if the requested parameter spec is not supported.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException {

        // A new spec is built on every call, but it shares the seed array with this object.
        ESDHParameterSpec spec = new ESDHParameterSpec(p, g, q, j, seed, pGenCounter);
        // ESDHParameterSpec or any class or interface it extends or implements is accepted
        // as the target class.
        if (paramSpec.isAssignableFrom(spec.getClass())) {
            return spec;
        } else {
            throw new InvalidParameterSpecException("Can not convert to class " + paramSpec.getName());
        }
    }

    /**
     * Initializes this parameter object using the parameters
     * specified in <code>paramSpec</code>.
     *
     * @param paramSpec the parameter specification.
     * @exception InvalidParameterSpecException if the given parameter specification is inappropriate for the
     * initialization of this parameter object
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException {
        if (paramSpec instanceof ESDHParameterSpec) {
            this.p = ((ESDHParameterSpec)paramSpec).getP();
            this.g = ((ESDHParameterSpec)paramSpec).getG();
            this.q = ((ESDHParameterSpec)paramSpec).getQ();
            this.j = ((ESDHParameterSpec)paramSpec).getJ();
            // The seed is taken by reference, so this object shares the array with the spec it
            // came from.
            this.seed = ((ESDHParameterSpec)paramSpec).getSeed();
            this.pGenCounter = ((ESDHParameterSpec)paramSpec).getPGenCounter();

        } else {
            throw new InvalidParameterSpecException(
            "Parameter must be ESDHParameterSpec.");
        }
    }

    /**
     * Imports the specified parameters and decodes them 
     * according to the primary decoding format for parameters.
     * 
     * @param params the encoded parameters.
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params) throws IOException {
        try {
            ASN1 root = new ASN1(params);

            // p ... prime modulus
            this.p = (BigInteger)root.getComponentAt(0).getValue();

            // g ... base generator
            this.g = (BigInteger)root.getComponentAt(1).getValue();

            // q ... sub prime
            this.q = (BigInteger)root.getComponentAt(2).getValue();

            // Components after q are matched by type, not by position: an INTEGER is taken as j
            // and a SEQUENCE as validationParams. Repeated elements of one type overwrite each
            // other, the last one being kept.
            for (int i=0; i<root.countComponents()-3; i++) {
                if (root.getComponentAt(3+i) instanceof INTEGER) {
                    // j .. subgroup factor - optional
                    this.j = (BigInteger)root.getComponentAt(3+i).getValue();
                }
                if (root.getComponentAt(3+i) instanceof SEQUENCE) {
                    // pgenCounter .. optional
                    SEQUENCE validationParams = (SEQUENCE)root.getComponentAt(3+i);
                    // seed - BIT STRING
                    this.seed = (byte[])validationParams.getComponentAt(0).getValue();
                    // pgenCounter - integer
                    this.pGenCounter = ((BigInteger)validationParams.getComponentAt(1).getValue()).intValue();
                }
            }
        } catch (CodingException ce) {
            // Fields set before the failure stay set, so a failed decode can leave this object
            // partly updated.
            throw new IOException("Decoding error. " + ce.toString());
        }
    }

    /**
     * Imports the parameters from <code>params</code> and decodes them
     * according to the specified decoding scheme.
     * The ESDH parameter implementation does not support any specific
     * formats, so the <code>format</code> argument is ignored.
     *
     * @param params the encoded parameters.
     * @param decodingFormat ignored.
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params, String decodingFormat) throws IOException {
        engineInit(params);
    }


    /**
     * Returns a hash code value for this parameter.
     *
     * @return a hash code value for this parameter.
     */
    public int hashCode() {
        // hashCode uses only p, g and q, so objects that differ only in j or seed hash the same,
        // which is allowed.
        return p.hashCode() ^ g.hashCode() ^ q.hashCode();
    }

    protected String engineToString() {
        StringBuffer res = new StringBuffer();
        res.append("p: " + p + "\n");
        res.append("g: "  + g + "\n");
        // q is dereferenced, so this throws if the object was never initialised.
        res.append("q: "  + q.toString());
        if (j != null) {
            res.append("j: "  + j.toString());
        }
        if (seed != null) {
            res.append("seed: " + Util.toString(seed, ""));
            res.append("pgenCounter: " + pGenCounter);
        }
        return res.toString();
    }

}
