package iaik.security.rsa;

import iaik.asn1.NULL;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class defines a MD5/RSA signature algorithm for JCA default
 * implementation.
 */
public class Md5RSASignature extends RSASignature {

    /**
     * The MD5 AlgorithmID.
     */
    private static AlgorithmID md5AlgorithmId;

    /**
     * The corresponding digest algorithm.
     */
    private static com.solrator.toolkit.asn1.structures.AlgorithmID md5DigestAlgorithm;

    /**
     * Class initializer
     */
    static {
        // The parameter is an explicit ASN.1 NULL, as in the DigestInfo of PKCS #1.
        md5AlgorithmId = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
        md5AlgorithmId.setParameter(new NULL());
        md5DigestAlgorithm = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.md5;
    }

    /**
     * Constructor.
     */
    public Md5RSASignature() {
        // The digest is looked up while the arguments of super are evaluated, before this object
        // exists, so only static state such as these two fields can be used.
        super(md5AlgorithmId, getMessageDigest(md5AlgorithmId, md5DigestAlgorithm));
    }
}
