package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * Creates, encodes and compares EC domain parameters (ANSI X9.62, SEC 1, RFC 5480).
 * <p>
 * The ASN.1 form is
 * <pre>
 * ECParameters ::= CHOICE { ecParameters SpecifiedECDomain, namedCurve OBJECT IDENTIFIER,
 *                           implicitlyCA NULL }
 * SpecifiedECDomain ::= SEQUENCE { version INTEGER, fieldID FieldID, curve Curve, base ECPoint,
 *                                  order INTEGER, cofactor INTEGER OPTIONAL, hash HashAlgorithm OPTIONAL }
 * </pre>
 * The values of the named curves come from the Bouncy Castle curve tables.
 */
public final class EcParameterFactory {

    /** The NIST P-192 prime, 2^192 - 2^64 - 1. */
    public static final BigInteger PRIME_192 = BigInteger.ONE.shiftLeft(192).subtract(BigInteger.ONE.shiftLeft(64))
            .subtract(BigInteger.ONE);

    /** The NIST P-224 prime, 2^224 - 2^96 + 1. */
    public static final BigInteger PRIME_224 = BigInteger.ONE.shiftLeft(224).subtract(BigInteger.ONE.shiftLeft(96))
            .add(BigInteger.ONE);

    /** The NIST P-256 prime, 2^256 - 2^224 + 2^192 + 2^96 - 1. */
    public static final BigInteger PRIME_256 = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE.shiftLeft(224))
            .add(BigInteger.ONE.shiftLeft(192)).add(BigInteger.ONE.shiftLeft(96)).subtract(BigInteger.ONE);

    /** The NIST P-384 prime, 2^384 - 2^128 - 2^96 + 2^32 - 1. */
    public static final BigInteger PRIME_384 = BigInteger.ONE.shiftLeft(384).subtract(BigInteger.ONE.shiftLeft(128))
            .subtract(BigInteger.ONE.shiftLeft(96)).add(BigInteger.ONE.shiftLeft(32)).subtract(BigInteger.ONE);

    /** The named curve of the default domain. */
    private static final String DEFAULT_CURVE = "P-256";

    /** The curves looked for when a domain without a name is encoded. */
    private static final String[] WELL_KNOWN = {"P-256", "P-384", "P-521", "P-224", "P-192", "secp256k1"};

    /**
     * ANSI X9.62 field type and basis identifiers, matched on decoding and written on encoding.
     */
    private static final ObjectID PRIME_FIELD = new ObjectID("1.2.840.10045.1.1", "prime-field");
    private static final ObjectID CHARACTERISTIC_TWO_FIELD = new ObjectID("1.2.840.10045.1.2",
            "characteristic-two-field");
    private static final ObjectID TP_BASIS = new ObjectID("1.2.840.10045.1.2.3.2", "tpBasis");
    private static final ObjectID PP_BASIS = new ObjectID("1.2.840.10045.1.2.3.3", "ppBasis");

    /** Named domains by object identifier. */
    private static final Map<String, EcParameterSpecWithName> named = new HashMap<String, EcParameterSpecWithName>();

    private EcParameterFactory() {
    }

    /**
     * Returns the default domain, NIST P-256.
     */
    public static EcParameterSpecWithName getInstance() {
        // P-256 must be in the curve tables. If it is not, that is treated as a broken setup
        // rather than bad input.
        try {
            return getInstance(DEFAULT_CURVE);
        } catch (UnsupportedECDomainException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the named domain: a curve name such as "P-256", "secp384r1", "prime256v1" or
     * "EC-P-521", or an object identifier in dotted form.
     *
     * @throws UnsupportedECDomainException if no such curve is known
     */
    public static EcParameterSpecWithName getInstance(String name) throws UnsupportedECDomainException {
        if (name == null) {
            throw new UnsupportedECDomainException((String) null);
        }
        String curveName = name.trim();
        // Case-insensitive, so "ec-P-256" becomes "P-256".
        if (curveName.regionMatches(true, 0, "EC-", 0, 3)) {
            curveName = curveName.substring(3);
        }
        ASN1ObjectIdentifier oid;
        try {
            // A leading digit means dotted form. An empty name makes charAt throw, and the catch
            // turns that into UnsupportedECDomainException.
            oid = Character.isDigit(curveName.charAt(0)) ? new ASN1ObjectIdentifier(curveName)
                    : ECNamedCurveTable.getOID(curveName);
        } catch (RuntimeException e) {
            throw new UnsupportedECDomainException(name);
        }
        // getOID returns null for unknown names. Lookups go by object identifier, so aliases of
        // one curve share a cache entry.
        EcParameterSpecWithName spec = oid == null ? null : named(oid.getId());
        if (spec == null) {
            throw new UnsupportedECDomainException(name);
        }
        return spec;
    }

    /**
     * Returns the NIST prime curve of the given field size: 192, 224, 256, 384 or 521 bits.
     *
     * @throws UnsupportedECDomainException for any other size
     */
    public static EcParameterSpecWithName getInstance(int fieldSize) throws UnsupportedECDomainException {
        switch (fieldSize) {
            case 192:
            case 224:
            case 256:
            case 384:
            case 521:
                // For example, 521 looks up "P-521".
                return getInstance("P-" + fieldSize);
            default:
                throw new UnsupportedECDomainException(fieldSize);
        }
    }

    /**
     * Decodes ECParameters.
     *
     * @throws CodingException if they are not valid or name an unknown curve; implicitlyCA also
     *                         fails here, as no parameters are given to inherit
     */
    public static EcParameterSpecWithName getInstance(ASN1Object parameters) throws CodingException {
        return getInstance(parameters, null);
    }

    /**
     * Decodes ECParameters; implicitlyCA (or absent parameters) takes the given domain.
     *
     * @throws CodingException if they are not valid, name an unknown curve, or are implicitlyCA
     *                         without a domain to take
     */
    public static EcParameterSpecWithName getInstance(ASN1Object parameters, ECParameterSpec implicitParams)
            throws CodingException {
        // Absent parameters are treated like an explicit NULL. The implicitCA format makes
        // toASN1Object write NULL again.
        if (parameters == null || parameters.isA(ASN.NULL)) {
            if (implicitParams == null) {
                throw new CodingException("The EC domain parameters are implicitly those of the CA, but none are known");
            }
            EcParameterSpecWithName spec = new EcParameterSpecWithName(implicitParams);
            spec.setFormat(EcParameterFormat.implicitCA);
            return spec;
        }
        if (parameters.isA(ASN.ObjectID)) {
            ObjectID oid = (ObjectID) parameters;
            EcParameterSpecWithName spec = named(oid.getID());
            if (spec == null) {
                throw new CodingException("Unsupported named EC domain: " + oid.getID());
            }
            return spec;
        }
        if (parameters.isA(ASN.SEQUENCE)) {
            try {
                return decodeSpecified(parameters);
            } catch (CodingException e) {
                // Rethrown unchanged so that its own message is kept. Other runtime failures from
                // malformed components, such as wrong casts or missing indexes, are wrapped below.
                throw e;
            } catch (RuntimeException e) {
                throw new CodingException("Invalid SpecifiedECDomain: " + e);
            }
        }
        throw new CodingException("ECParameters must be a SpecifiedECDomain, an OBJECT IDENTIFIER or NULL");
    }

    /**
     * Returns the domain in the given format.
     *
     * @throws UnsupportedECDomainException if the named format is asked for a domain that is no
     *                                      known named curve
     */
    public static EcParameterSpecWithName getInstance(ECParameterSpec params, EcParameterFormat format)
            throws UnsupportedECDomainException {
        EcParameterSpecWithName spec = new EcParameterSpecWithName(params);
        // A domain without a name is matched against the well-known curves only. The error carries
        // just the field size.
        if (format == EcParameterFormat.named) {
            ObjectID name = spec.getDomainName();
            if (name == null) {
                EcParameterSpecWithName known = findNamed(params);
                if (known == null) {
                    throw new UnsupportedECDomainException(params.getCurve().getField().getFieldSize());
                }
                name = known.getDomainName();
            }
            spec.setDomainName(name);
        }
        spec.setFormat(format);
        return spec;
    }

    /**
     * Encodes the domain as ECParameters, by name where it has one.
     */
    public static ASN1Object toASN1Object(ECParameterSpec params) {
        return toASN1Object(params, false);
    }

    /**
     * Encodes the domain as ECParameters: implicitlyCA or the curve's name as the domain states,
     * and the specified form when it has no name or forceSpecified is set.
     */
    public static ASN1Object toASN1Object(ECParameterSpec params, boolean forceSpecified) {
        // Precedence: implicitCA, then named with a name, then specified. Any other case,
        // including named without a name, tries the well-known curves before the specified form.
        if (!forceSpecified) {
            if (params instanceof EcParameterSpecWithName) {
                EcParameterSpecWithName spec = (EcParameterSpecWithName) params;
                if (spec.getFormat() == EcParameterFormat.implicitCA) {
                    return new NULL();
                }
                if (spec.getFormat() == EcParameterFormat.named && spec.getDomainName() != null) {
                    return new ObjectID(spec.getDomainName().getID());
                }
                if (spec.getFormat() == EcParameterFormat.specified) {
                    return encodeSpecified(params);
                }
            }
            EcParameterSpecWithName known = findNamed(params);
            if (known != null) {
                return new ObjectID(known.getDomainName().getID());
            }
        }
        return encodeSpecified(params);
    }

    /**
     * Encodes a point as an octet string: 0x04 X Y, or 0x00 for the point at infinity.
     */
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // A null point is encoded like the point at infinity, as the single byte 0x00.
        if (point == null || ECPoint.POINT_INFINITY.equals(point)) {
            return new byte[] {0};
        }
        // Each coordinate takes the field length: 32 bytes for P-256 (65 in all), 66 bytes for
        // P-521 (133 in all).
        int length = fieldLength(curve.getField());
        byte[] encoded = new byte[1 + 2 * length];
        encoded[0] = 0x04;
        toOctets(point.getAffineX(), encoded, 1, length);
        toOctets(point.getAffineY(), encoded, 1 + length, length);
        return encoded;
    }

    /**
     * Decodes a point: uncompressed (0x04), hybrid (0x06, 0x07), compressed (0x02, 0x03, prime
     * fields only) or the point at infinity (0x00).
     *
     * @throws IllegalArgumentException if the encoding is not valid or the point is not on the
     *                                  curve
     */
    public static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IllegalArgumentException {
        if (encoded == null || encoded.length == 0) {
            throw new IllegalArgumentException("The encoded EC point is empty");
        }
        int length = fieldLength(curve.getField());
        // The byte is signed, so prefixes from 0x80 up print as negative numbers in the error.
        int type = encoded[0];
        if (type == 0x00) {
            if (encoded.length != 1) {
                throw new IllegalArgumentException("Invalid encoding of the point at infinity");
            }
            return ECPoint.POINT_INFINITY;
        }
        ECPoint point;
        // Hybrid forms are read as X and Y, exactly like uncompressed ones.
        if (type == 0x04 || type == 0x06 || type == 0x07) {
            if (encoded.length != 1 + 2 * length) {
                throw new IllegalArgumentException("The uncompressed EC point must be " + (1 + 2 * length) + " bytes long");
            }
            point = new ECPoint(new BigInteger(1, slice(encoded, 1, length)),
                    new BigInteger(1, slice(encoded, 1 + length, length)));
        } else if (type == 0x02 || type == 0x03) {
            if (encoded.length != 1 + length) {
                throw new IllegalArgumentException("The compressed EC point must be " + (1 + length) + " bytes long");
            }
            if (!(curve.getField() instanceof ECFieldFp)) {
                throw new IllegalArgumentException("Compressed points are supported on prime fields only");
            }
            // Prefix 0x03 selects the odd y.
            point = decompress(new BigInteger(1, slice(encoded, 1, length)), type == 0x03, curve);
        } else {
            throw new IllegalArgumentException("Unknown EC point encoding: " + type);
        }
        // Every decoded point is checked, including decompressed ones and those with out-of-range
        // coordinates.
        if (!CurveBase.isOnCurve(point, curve)) {
            throw new IllegalArgumentException("The EC point is not on the curve");
        }
        return point;
    }

    /**
     * Whether both describe the same domain: field, curve coefficients, generator, order and
     * cofactor.
     */
    public static boolean isSameDomain(ECParameterSpec a, ECParameterSpec b) {
        // This also covers both arguments being null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        EllipticCurve ca = a.getCurve();
        EllipticCurve cb = b.getCurve();
        // The curve seed is not compared, so a table curve with a seed matches the same curve
        // decoded without one.
        return ca.getField().equals(cb.getField()) && ca.getA().equals(cb.getA()) && ca.getB().equals(cb.getB())
                && a.getGenerator().equals(b.getGenerator()) && a.getOrder().equals(b.getOrder())
                && a.getCofactor() == b.getCofactor();
    }

    /**
     * Encodes an integer as an octet string as long as an element of the field.
     */
    public static byte[] integerToOctets(BigInteger value, ECField field) {
        // A value wider than the field throws IllegalArgumentException from toOctets.
        int length = fieldLength(field);
        byte[] octets = new byte[length];
        toOctets(value, octets, 0, length);
        return octets;
    }

    /** Returns the named domain of the object identifier, or null if it is unknown. */
    private static synchronized EcParameterSpecWithName named(String oid) {
        // The map is a plain HashMap, so the method's lock guards every access.
        EcParameterSpecWithName spec = named.get(oid);
        // Unknown identifiers are cached as null. containsKey separates a cached miss from a first
        // request, so the tables are asked only once per identifier.
        if (spec == null && !named.containsKey(oid)) {
            X9ECParameters x9 = null;
            try {
                // A malformed identifier throws, leaves x9 null, and is cached as a miss.
                x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(oid));
            } catch (RuntimeException e) {
                // not a valid object identifier
            }
            if (x9 != null) {
                ECParameterSpec converted = EC5Util.convertToSpec(x9);
                String name = ECNamedCurveTable.getName(new ASN1ObjectIdentifier(oid));
                // Rebuilt so that the curve carries the table's seed. Without a table name, the
                // identifier doubles as the name.
                spec = new EcParameterSpecWithName(new EllipticCurve(converted.getCurve().getField(),
                        converted.getCurve().getA(), converted.getCurve().getB(), x9.getSeed()),
                        converted.getGenerator(), converted.getOrder(), converted.getCofactor(),
                        EcParameterSpecWithName.SpecifiedECDomainVersion.ecdpVer1, null,
                        new ObjectID(oid, name == null ? oid : name), EcParameterFormat.named);
            }
            named.put(oid, spec);
        }
        // Each caller gets its own wrapper, so setFormat or setDomainName on it leaves the cached
        // entry unchanged.
        return spec == null ? null : new EcParameterSpecWithName(spec);
    }

    /** Returns the well-known named curve with the same domain, or null. */
    private static EcParameterSpecWithName findNamed(ECParameterSpec params) {
        if (params instanceof EcParameterSpecWithName && ((EcParameterSpecWithName) params).getDomainName() != null) {
            return (EcParameterSpecWithName) params;
        }
        // The array order decides which curve is tried first. Each lookup goes through the cache.
        for (int i = 0; i < WELL_KNOWN.length; i++) {
            try {
                EcParameterSpecWithName known = getInstance(WELL_KNOWN[i]);
                if (isSameDomain(known, params)) {
                    return known;
                }
            } catch (UnsupportedECDomainException e) {
                // not in the tables
            }
        }
        return null;
    }

    private static ASN1Object encodeSpecified(ECParameterSpec params) {
        EllipticCurve curve = params.getCurve();
        ECField field = curve.getField();
        // Version 1 applies unless a wrapper supplies another.
        int version = 1;
        AlgorithmID hash = null;
        if (params instanceof EcParameterSpecWithName) {
            EcParameterSpecWithName spec = (EcParameterSpecWithName) params;
            if (spec.getVersion() != null) {
                version = spec.getVersion().getVersion();
            }
            hash = spec.getHash();
        }
        SEQUENCE fieldId = new SEQUENCE();
        if (field instanceof ECFieldFp) {
            fieldId.addComponent(PRIME_FIELD);
            fieldId.addComponent(new INTEGER(((ECFieldFp) field).getP()));
        } else {
            ECFieldF2m f2m = (ECFieldF2m) field;
            int[] ks = f2m.getMidTermsOfReductionPolynomial();
            SEQUENCE characteristicTwo = new SEQUENCE();
            characteristicTwo.addComponent(new INTEGER(f2m.getM()));
            // One middle term means a trinomial basis; otherwise there are three, a pentanomial.
            if (ks.length == 1) {
                characteristicTwo.addComponent(TP_BASIS);
                characteristicTwo.addComponent(new INTEGER(ks[0]));
            } else {
                characteristicTwo.addComponent(PP_BASIS);
                SEQUENCE pentanomial = new SEQUENCE();
                // k1 < k2 < k3 here; the JDK keeps them in descending order
                pentanomial.addComponent(new INTEGER(ks[2]));
                pentanomial.addComponent(new INTEGER(ks[1]));
                pentanomial.addComponent(new INTEGER(ks[0]));
                characteristicTwo.addComponent(pentanomial);
            }
            fieldId.addComponent(CHARACTERISTIC_TWO_FIELD);
            fieldId.addComponent(characteristicTwo);
        }
        SEQUENCE curveSeq = new SEQUENCE();
        curveSeq.addComponent(new OCTET_STRING(integerToOctets(curve.getA(), field)));
        curveSeq.addComponent(new OCTET_STRING(integerToOctets(curve.getB(), field)));
        if (curve.getSeed() != null) {
            curveSeq.addComponent(new BIT_STRING(curve.getSeed()));
        }
        SEQUENCE domain = new SEQUENCE();
        domain.addComponent(new INTEGER(version));
        domain.addComponent(fieldId);
        domain.addComponent(curveSeq);
        domain.addComponent(new OCTET_STRING(encodePoint(params.getGenerator(), curve)));
        domain.addComponent(new INTEGER(params.getOrder()));
        // The cofactor is always written, although the syntax makes it optional.
        domain.addComponent(new INTEGER(params.getCofactor()));
        if (hash != null) {
            domain.addComponent(hash.toASN1Object());
        }
        return domain;
    }

    private static EcParameterSpecWithName decodeSpecified(ASN1Object domain) throws CodingException {
        // At least version, fieldID, curve, base and order must be present.
        int count = domain.countComponents();
        if (count < 5) {
            throw new CodingException("SpecifiedECDomain has too few components");
        }
        EcParameterSpecWithName.SpecifiedECDomainVersion version;
        try {
            // An IllegalArgumentException from valueOf becomes a CodingException.
            version = EcParameterSpecWithName.SpecifiedECDomainVersion.valueOf(
                    ((BigInteger) domain.getComponentAt(0).getValue()).intValue());
        } catch (IllegalArgumentException e) {
            throw new CodingException(e.getMessage());
        }
        ASN1Object fieldId = domain.getComponentAt(1);
        // A component of the wrong ASN.1 type throws ClassCastException, which the caller wraps as
        // CodingException.
        ObjectID fieldType = (ObjectID) fieldId.getComponentAt(0);
        ECField field;
        if (PRIME_FIELD.equals(fieldType)) {
            field = new ECFieldFp((BigInteger) fieldId.getComponentAt(1).getValue());
        } else if (CHARACTERISTIC_TWO_FIELD.equals(fieldType)) {
            ASN1Object characteristicTwo = fieldId.getComponentAt(1);
            int m = ((BigInteger) characteristicTwo.getComponentAt(0).getValue()).intValue();
            ObjectID basis = (ObjectID) characteristicTwo.getComponentAt(1);
            ASN1Object basisParams = characteristicTwo.getComponentAt(2);
            if (TP_BASIS.equals(basis)) {
                field = new ECFieldF2m(m, new int[] {((BigInteger) basisParams.getValue()).intValue()});
            } else if (PP_BASIS.equals(basis)) {
                int k1 = ((BigInteger) basisParams.getComponentAt(0).getValue()).intValue();
                int k2 = ((BigInteger) basisParams.getComponentAt(1).getValue()).intValue();
                int k3 = ((BigInteger) basisParams.getComponentAt(2).getValue()).intValue();
                // Stored in descending order, the reverse of the encoded k1, k2, k3, matching
                // encodeSpecified.
                field = new ECFieldF2m(m, new int[] {k3, k2, k1});
            } else {
                throw new CodingException("Unsupported characteristic-two basis: " + basis.getID());
            }
        } else {
            throw new CodingException("Unsupported EC field type: " + fieldType.getID());
        }
        ASN1Object curveSeq = domain.getComponentAt(2);
        // The coefficients are unsigned big-endian octets, so leading zero bytes do no harm.
        BigInteger a = new BigInteger(1, (byte[]) curveSeq.getComponentAt(0).getValue());
        BigInteger b = new BigInteger(1, (byte[]) curveSeq.getComponentAt(1).getValue());
        byte[] seed = curveSeq.countComponents() > 2 ? (byte[]) curveSeq.getComponentAt(2).getValue() : null;
        EllipticCurve curve = new EllipticCurve(field, a, b, seed);
        ECPoint base;
        try {
            // decodePoint also checks that the base lies on the curve just built.
            base = decodePoint((byte[]) domain.getComponentAt(3).getValue(), curve);
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid SpecifiedECDomain base point: " + e.getMessage());
        }
        BigInteger order = (BigInteger) domain.getComponentAt(4).getValue();
        int cofactor = 1;
        AlgorithmID hash = null;
        // After the order, an INTEGER is the cofactor and a SEQUENCE is the hash, in either order.
        // Without an INTEGER the cofactor stays 1.
        for (int i = 5; i < count; i++) {
            ASN1Object component = domain.getComponentAt(i);
            if (component.isA(ASN.INTEGER)) {
                cofactor = ((BigInteger) component.getValue()).intValue();
            } else if (component.isA(ASN.SEQUENCE)) {
                hash = new AlgorithmID(component);
            }
        }
        return new EcParameterSpecWithName(curve, base, order, cofactor, version, hash);
    }

    /** The decompressed point of x with the given parity of y on a prime field curve. */
    private static ECPoint decompress(BigInteger x, boolean odd, EllipticCurve curve) {
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        if (x.compareTo(p) >= 0) {
            throw new IllegalArgumentException("The x coordinate is not a field element");
        }
        // Computed as (x^2 + a) * x + b mod p, the right-hand side of the curve equation.
        BigInteger alpha = x.multiply(x).add(curve.getA()).multiply(x).add(curve.getB()).mod(p);
        BigInteger y = sqrt(alpha, p);
        if (y.testBit(0) != odd) {
            // The extra mod keeps y = 0 at 0 instead of p.
            y = p.subtract(y).mod(p);
        }
        return new ECPoint(x, y);
    }

    /** A square root modulo the odd prime p (Tonelli-Shanks). */
    private static BigInteger sqrt(BigInteger a, BigInteger p) {
        if (a.signum() == 0) {
            return BigInteger.ZERO;
        }
        BigInteger pMinus1 = p.subtract(BigInteger.ONE);
        // Euler's criterion: for nonzero a, a^((p-1)/2) is 1 exactly when a is a square mod p.
        if (!a.modPow(pMinus1.shiftRight(1), p).equals(BigInteger.ONE)) {
            throw new IllegalArgumentException("The x coordinate is not that of a point on the curve");
        }
        // For odd p, bit 1 set means p = 3 mod 4. With p = 7, a = 2, the exponent is 2 and 2^2 =
        // 4, and 4^2 = 16 = 2 mod 7.
        if (p.testBit(1)) {
            // p = 3 mod 4
            return a.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        }
        // Splits p - 1 into q * 2^s with q odd. For p = 13, 12 = 3 * 4, so s = 2 and q = 3.
        int s = pMinus1.getLowestSetBit();
        BigInteger q = pMinus1.shiftRight(s);
        BigInteger z = BigInteger.valueOf(2);
        // Searches for a non-square z. For p = 13, 2^6 = 64 = 12 mod 13, so z = 2.
        while (z.modPow(pMinus1.shiftRight(1), p).equals(BigInteger.ONE)) {
            z = z.add(BigInteger.ONE);
        }
        BigInteger c = z.modPow(q, p);
        BigInteger r = a.modPow(q.add(BigInteger.ONE).shiftRight(1), p);
        BigInteger t = a.modPow(q, p);
        int m = s;
        // Invariant: r^2 = a * t mod p. Each round i is smaller than m, so the loop ends.
        while (!t.equals(BigInteger.ONE)) {
            int i = 0;
            BigInteger t2 = t;
            while (!t2.equals(BigInteger.ONE)) {
                t2 = t2.multiply(t2).mod(p);
                i++;
            }
            BigInteger b = c.modPow(BigInteger.ONE.shiftLeft(m - i - 1), p);
            r = r.multiply(b).mod(p);
            c = b.multiply(b).mod(p);
            t = t.multiply(c).mod(p);
            m = i;
        }
        return r;
    }

    private static int fieldLength(ECField field) {
        // Rounds the bits up to whole bytes, so 521 bits take 66 bytes and 256 bits take 32.
        return (field.getFieldSize() + 7) >>> 3;
    }

    private static void toOctets(BigInteger value, byte[] out, int offset, int length) {
        byte[] bytes = value.toByteArray();
        int start = 0;
        int n = bytes.length;
        // toByteArray may prepend a sign byte. A 32-byte value with its top bit set yields 33
        // bytes, the first of them zero.
        while (n > length && bytes[start] == 0) {
            start++;
            n--;
        }
        if (n > length) {
            throw new IllegalArgumentException("The value is too large for the field");
        }
        // The value is right-aligned. Bytes before it are not written, so the destination must
        // already hold zeros there.
        System.arraycopy(bytes, start, out, offset + length - n, n);
    }

    private static byte[] slice(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }
}
