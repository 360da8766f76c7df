package iaik.security.rsa;

import iaik.asn1.NULL;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class defines a SHA/RSA signature algorithm for JCA default
 * implementation.
 */
public class ShaRSASignature extends RSASignature {

    /**
     * The SHA AlgorithmID.
     */
    private static AlgorithmID sha1AlgorithmId;

    /**
     * The corresponding digest algorithm.
     */
    private static com.solrator.toolkit.asn1.structures.AlgorithmID sha1DigestAlgorithm;

    /**
     * Class initializer
     */
    static {
        // The parameter is set to an explicit ASN.1 NULL, so the encoded identifier carries it.
        // Signatures are matched byte for byte, so it must stay.
        sha1AlgorithmId = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA");
        sha1AlgorithmId.setParameter(new NULL());
        sha1DigestAlgorithm = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.id_sha1;
    }

    /**
     * Constructor.
     */
    public ShaRSASignature() {
        // The digest instance is looked up once per signature object; a missing SHA-1 provider
        // fails here with a SecurityException.
        super(sha1AlgorithmId, getMessageDigest(sha1AlgorithmId, sha1DigestAlgorithm));
    }
}
