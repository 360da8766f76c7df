package iaik.security.dh;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class specifies ESDH parameters.
 */
public class ESDHParameterSpec extends DHParameterSpec {
    /**
     * The Q parameter.
     */
    private BigInteger q;
    /**
     * The optional J parameter.
     */
    private BigInteger j;
    /**
     * The optional seed for the P parameter.
     */
    private byte[] seed;
    /**
     * The counter for the P parameter.
     */
    private int pGenCounter;

    /**
     * Creates an ESDHParameterSpec with the specified g,p and q parameter.
     *
     * @param p the prime modulus.
     * @param g the base generator.
     * @param q the sub-prime.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        // p and g are held by DHParameterSpec; this class adds q and the optional fields.
        super(p, g);
        this.q = q;
    }

    /**
     * Creates an ESDHParameterSpec with the specified g, p, q and
     * (optional) j parameter.
     *
     * @param p the prime modulus.
     * @param g the base generator.
     * @param q the sub-prime.
     * @param j the optional j parameter (subgroup factor).
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j) {
        super(p, g);
        this.q = q;
        // This constructor takes no seed, so pGenCounter stays 0 and seed stays null.
        this.j = j;
    }

    /**
     * Creates an ESDHParameterSpec with the specified g,p,q parameters and
     * seed and pGenCounter for the prime p.
     *
     * @param p the prime modulus.
     * @param g the base generator.
     * @param q the sub-prime.
     * @param seed an alternate input to the prime generation algorithm (which is used to generate the
     * prime p).
     * @param pGenCounter the counter used to ensure that all possible primes have been tested.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q, byte[] seed, int pGenCounter) {
        super(p, g);
        this.q = q;
        // The seed array is stored as given, so changes the caller makes to it later are seen
        // here.
        this.seed = seed;
        this.pGenCounter = pGenCounter;
    }

    /**
     * Creates an ESDHParameterSpec with the specified g,p,q, (optional) j parameters and
     * seed and pGenCounter for the prime p.
     *
     * @param p the prime modulus.
     * @param g the base generator.
     * @param q the sub-prime.
     * @param j the optional j parameter (subgroup factor).
     * @param seed an alternate input A to the prime generation algorithm (which is used to generate the
     * prime p).
     * @param pGenCounter the counter used to ensure that all possible primes have been tested.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, int pGenCounter) {
        super(p, g);
        this.q = q;
        this.j = j;
        this.seed = seed;
        this.pGenCounter = pGenCounter;
    }

    /**
     * Returns the q parameter.
     *
     * @return q - the q parameter.
     */
    public BigInteger getQ() {
        return q;
    }

    /**
     * Returns the (optional) j parameter (subgroup factor).
     *
     * @return j - the (optional) j parameter.
     */
    public BigInteger getJ() {
        return j;
    }

    /**
     * Returns an alternate input to the prime generation algorithm (which
     * is used to generate the prime p). If this is not null, the pGenCounter
     * value must also be provided.
     *
     * @return seed - the seed value or null if not set.
     */
    public byte[] getSeed() {
        return seed;
    }

    /**
     * Returns the pGenCounter. This property is only valid if the seed
     * property is also set.
     *
     * @return pGenCounter - the pGenCounter.
     */
    public int getPGenCounter() {
        return pGenCounter;
    }

    /**
     * Returns 0, as this parameter is not available in ESDH parameters.
     *
     * @return 0.
     */
    public int getL() {
        // Always 0 because ESDH parameters carry no private value length, unlike DH parameters.
        return 0;
    }

    /**
     * Compares this object against the specified object. The result is
     * true if and only if the argument is not null and is an ESDHParameterSpec
     * object that contains the same p, g, q, j, seed and pgenCounter
     * values as this object.
     *
     * @param o the object to compare this ESDHParameterSpec object against.
     *
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ESDHParameterSpec)) {
            return false;
        }
        ESDHParameterSpec cp = (ESDHParameterSpec)o;

        // q is dereferenced directly, so a spec built with a null q throws here.
        if (!(getP().equals(cp.getP()) &&
              getG().equals(cp.getG()) &&
              q.equals(cp.q))) {
            return false;
        }

        // j takes part in equality only when both sides have it; if only one side has j, the specs
        // differ.
        if (j != null && cp.j != null) {
            if (!j.equals(cp.j)) {
                return false;
            }
        } else if (j != null || cp.j != null) {
            return false;
        }

        // Seeds are compared by content and, as with j, a seed on only one side means the specs
        // differ.
        if (seed != null && cp.seed != null) {
            if (!CryptoUtils.equalsBlock(seed, cp.seed)) {
                return false;
            }
        } else if ((seed != null || cp.seed != null)) {
            return false;
        }
        // pGenCounter is compared even when neither side has a seed, so two seedless specs with
        // different counters are not equal.
        return pGenCounter == cp.pGenCounter;

    }

    /**
     * Returns a hash code for this object, consistent with equals.
     *
     * @return the hash code.
     */
    public int hashCode() {
        return getP().hashCode() ^ getG().hashCode() ^ q.hashCode() ^ pGenCounter;
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string describing the parameters.
     */
    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append(super.toString());
        // Fields are appended without separators, so the output forms a single run of text.
        res.append("q: " + q.toString(16));
        if (j != null) {
            res.append("j: " + j.toString(16));
        }
        if (seed != null) {
            res.append("seed: " + Util.toString(seed, ""));
            res.append("pgenCounter: " + pGenCounter);
        }
        return res.toString();
    }
}
