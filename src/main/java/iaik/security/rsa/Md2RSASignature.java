package iaik.security.rsa;

import iaik.asn1.NULL;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class defines a MD2/RSA signature algorithm for JCA default
 * implementation.
 */
public class Md2RSASignature extends RSASignature {

    /**
     * The MD2 AlgorithmID.
     */
    private static AlgorithmID md2AlgorithmId;

    /**
     * The corresponding digest algorithm.
     */
    private static com.solrator.toolkit.asn1.structures.AlgorithmID md2DigestAlgorithm;

    /**
     * Class initializer
     */
    static {
        // The parameter is an explicit ASN.1 NULL, as in the DigestInfo of PKCS #1.
        md2AlgorithmId = new AlgorithmID("1.2.840.113549.2.2", "MD2", "MD2");
        md2AlgorithmId.setParameter(new NULL());
        md2DigestAlgorithm = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.md2;
    }

    /**
     * Constructor.
     */
    public Md2RSASignature() {
        // The digest is looked up while the arguments of super are evaluated, before this object
        // exists, so only static state such as these two fields can be used.
        super(md2AlgorithmId, getMessageDigest(md2AlgorithmId, md2DigestAlgorithm));
    }
}
