/*
 * Builds elliptic-curve parameter objects (ECParameters) on request, either from an ASN.1 object
 * identifier or from a bit length, and keeps each result in two static hash tables so later
 * requests get the same instance back. Each private builder parses fixed integer constants and
 * assembles them in one order: a GFp field, GFpElement coefficients, an EllipticCurve, a base
 * point ECPointGFp, and finally ECParameters tagged with a named OID. The two getInstance methods
 * share both tables, so a build through either one is stored under its OID key and its size key.
 * Unknown identifiers or lengths raise IllegalArgumentException and store nothing.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.fields.GFp;
import com.solrator.toolkit.security.arithmetic.fields.GFpElement;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointGFp;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.EllipticCurve;

import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * This class is used to construct ECParameters objects given an OID representing
 * a named curve.
 * 
 */
public class NamedCurveFactory
{

    /**
     * Cache keyed by ObjectID. Lookups pass freshly built OIDs, so a hit relies on ObjectID
     * equality and hashing rather than object identity. Both getInstance methods fill it, and
     * nothing here ever removes an entry.
     */
    private static Hashtable oidCurves = new Hashtable();
    /**
     * Cache keyed by Integer bit length, with one entry per length. A later put for the same
     * length replaces the earlier one, so it holds whichever curve of that size was stored last.
     */
    private static Hashtable sizeCurves = new Hashtable();

    /**
     * Only check oidCurves.
     * 
     */
    public static ECParameters getInstance(ObjectID oid)
        throws IllegalArgumentException
    {
        // The catch below only rethrows IllegalArgumentException unchanged, so callers see exactly
        // the exception thrown inside, and other runtime exceptions pass through as well.
        try
        {

            // Hashtable.get throws NullPointerException for a null oid, so a null argument never
            // reaches the branches. A hit returns the shared cached object, so every caller asking
            // for the same OID receives one ECParameters instance.
            ECParameters ret = (ECParameters) oidCurves.get(oid);
            if (ret != null)
            {
                return ret;
            }

            // Each branch compares against a newly built OID: secgOid(9) gives "1.3.132.0.9" and
            // x962Oid(1) gives "1.2.840.10045.3.1.1". Only this first branch returns directly; the
            // others fall through to the shared return at the end.
            if (oid.equals(secgOid(9)))
            {
                ret = buildSecp160k1();
                // The key is the caller's OID object, while the parameters carry their own named
                // OID set inside the builder.
                oidCurves.put(oid, ret);
                // Also registers the result under length 160, replacing any earlier 160 entry.
                sizeCurves.put(new Integer(160), ret);

                return ret;
            }
            else if (oid.equals(secgOid(8)))
            {
                ret = buildSecp160r1();
                oidCurves.put(oid, ret);
                // Arcs 8, 9 and 30 all map to size key 160, so after getInstance(secgOid(9)) and
                // then getInstance(secgOid(8)), getInstance(160) returns the buildSecp160r1
                // object.
                sizeCurves.put(new Integer(160), ret);
            }
            else if (oid.equals(secgOid(30)))
            {
                ret = buildSecp160r2();
                oidCurves.put(oid, ret);
                sizeCurves.put(new Integer(160), ret);
            }
            else if (oid.equals(secgOid(31)))
            {
                ret = buildSecp192k1();
                oidCurves.put(oid, ret);
                // Arc 31 and x962Oid(1) share size key 192, so the size table keeps whichever of
                // the two was built last.
                sizeCurves.put(new Integer(192), ret);
            }
            else if (oid.equals(x962Oid(1)))
            {
                ret = buildSecp192r1();
                oidCurves.put(oid, ret);
                sizeCurves.put(new Integer(192), ret);
            }
            else if (oid.equals(secgOid(32)))
            {
                ret = buildSecp224k1();
                oidCurves.put(oid, ret);
                // Arcs 32 and 33 share size key 224 in the same way.
                sizeCurves.put(new Integer(224), ret);
            }
            else if (oid.equals(secgOid(33)))
            {
                ret = buildSecp224r1();
                oidCurves.put(oid, ret);
                sizeCurves.put(new Integer(224), ret);
            }
            else if (oid.equals(secgOid(10)))
            {
                ret = buildSecp256k1();
                oidCurves.put(oid, ret);
                // secgOid(10) and x962Oid(7) both register under 256.
                sizeCurves.put(new Integer(256), ret);
            }
            else if (oid.equals(x962Oid(7)))
            {
                ret = buildSecp256r1();
                oidCurves.put(oid, ret);
                sizeCurves.put(new Integer(256), ret);
            }
            else if (oid.equals(secgOid(34)))
            {
                ret = buildSecp384r1();
                oidCurves.put(oid, ret);
                sizeCurves.put(new Integer(384), ret);
            }
            else if (oid.equals(secgOid(35)))
            {
                ret = buildSecp521r1();
                oidCurves.put(oid, ret);
                // Key 521 matches the builder's name rather than a multiple of eight, and
                // getInstance(int) uses the same value.
                sizeCurves.put(new Integer(521), ret);
            }
            else
            {
                // Neither table is touched on this path, so a repeated unsupported OID is rebuilt
                // into the same exception every time.
                throw new IllegalArgumentException("The named curve '" + oid + "' is not supported");
            }

            // Reached by every matched branch except the first, with ret set by that branch.
            return ret;
        } // try
        catch (IllegalArgumentException e)
        {
            // rethrow it
            throw e;
        }

    }

    /**
     * Returns parameters for one of the lengths 160, 192, 224, 256, 384 or 521, preferring any
     * cached object of that size. On a miss it builds one fixed curve per length and stores it in
     * both tables, so a later OID lookup for that curve reuses the same instance.
     */
    public static ECParameters getInstance(int length)
        throws IllegalArgumentException
    {
        try
        {
            // A new Integer matches the stored key by value, because Hashtable compares keys with
            // equals and hashCode. If getInstance(ObjectID) has already stored another curve of
            // this length, that one is returned instead of the default chosen by the switch below.
            ECParameters ret = (ECParameters) sizeCurves.get(new Integer(length));
            if (ret != null)
            {
                return ret;
            }

            // Only the six listed lengths are accepted; any other value, including 0 or a negative
            // one, leaves the switch and reaches the exception. Every case returns, so no case
            // falls into the next.
            switch (length)
            {
            // 160 defaults to buildSecp160k1 keyed by secgOid(9), the same pairing as the first
            // OID branch above.
            case 160:
                ret = buildSecp160k1();
                oidCurves.put(secgOid(9), ret);
                sizeCurves.put(new Integer(160), ret);
                return ret;
            // 192 defaults to the curve keyed by x962Oid(1), not the one keyed by secgOid(31).
            case 192:
                ret = buildSecp192r1();
                oidCurves.put(x962Oid(1), ret);
                sizeCurves.put(new Integer(192), ret);
                return ret;
            // 224 defaults to the builder keyed by secgOid(32), not the one keyed by secgOid(33).
            case 224:
                ret = buildSecp224k1();
                oidCurves.put(secgOid(32), ret);
                sizeCurves.put(new Integer(224), ret);
                return ret;
            // 256 defaults to buildSecp256k1 keyed by secgOid(10), not the curve keyed by
            // x962Oid(7).
            case 256:
                ret = buildSecp256k1();
                oidCurves.put(secgOid(10), ret);
                sizeCurves.put(new Integer(256), ret);
                return ret;
            // 384 and 521 each have a single builder, so the OID path and the size path always
            // produce the same curve for them.
            case 384:
                ret = buildSecp384r1();
                oidCurves.put(secgOid(34), ret);
                sizeCurves.put(new Integer(384), ret);
                return ret;
            case 521:
                ret = buildSecp521r1();
                oidCurves.put(secgOid(35), ret);
                sizeCurves.put(new Integer(521), ret);
                return ret;

            } // switch

            // Also reached after a cache miss for an unlisted length, and nothing is stored on the
            // way.
            throw new IllegalArgumentException("Don't know a named curve of length " + length + ".");

        } // try
        catch (IllegalArgumentException e)
        {
            // rethrow it
            throw e;
        }

    }

    private static ObjectID secgOid(int arc)
    {
        // Appends the arc to a fixed dotted prefix; for example, arc 34 gives "1.3.132.0.34". A
        // new object is built on each call and serves as a comparison value or table key.
        return new ObjectID("1.3.132.0." + arc);
    }

    private static ObjectID secgOidNamed(int arc, String name)
    {
        // Builds the same dotted string as secgOid but passes a second name argument to ObjectID.
        // It is only used for the OID attached to built parameters, never for table keys.
        return new ObjectID("1.3.132.0." + arc, name);
    }

    private static ObjectID x962OidNamed(int arc, String name)
    {
        // Arc 7 gives "1.2.840.10045.3.1.7", with the name handed to ObjectID as well.
        return new ObjectID("1.2.840.10045.3.1." + arc, name);
    }

    private static ObjectID x962Oid(int arc)
    {
        // Supplies the keys for the two curves under this prefix, arcs 1 and 7.
        return new ObjectID("1.2.840.10045.3.1." + arc);
    }

    /**
     * Builds the parameters of the secp160k1 curve.
     * 
     */
    private static ECParameters buildSecp160k1()
        throws IllegalArgumentException
    {
        // The radix argument must agree with the digits: hex letters parsed with radix 10 throw
        // NumberFormatException. This modulus is decimal, while the coordinates below are hex.
        BigInteger p = new BigInteger("1461501637330902918203684832716283019651637554291", 10);
        // Every GFpElement in this builder is created with this one field object, so coefficients
        // and coordinates share it.
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("0"), ec);
        GFpElement b = new GFpElement(new BigInteger("7"), ec);
        // The k1 builders pass null as the third EllipticCurve argument, where the r1 and r2
        // builders pass a 40-hex-digit value s.
        EllipticCurve curve = new EllipticCurve(a, b, null);
        GFpElement x = new GFpElement(new BigInteger("3B4C382CE37AA192A4019E763036F4F5DD4D7EBB", 16), ec);
        GFpElement y = new GFpElement(new BigInteger("938CF935318FDCED6BC28286531733C3F03C4FEE", 16), ec);
        // The base point needs the curve object, so the curve has to be built before this step.
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("0100000000000000000001B8FA16DFAB9ACA16B6B3", 16);
        // "1" parsed in base 16 is just 1; every builder passes this same h.
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // The named OID uses arc 9, the same arc that getInstance uses as the cache key for this
        // builder.
        curveParams.setNamedCurve(secgOidNamed(9, "X962p160k1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp192k1 curve.
     * 
     */
    private static ECParameters buildSecp192k1()
        throws IllegalArgumentException
    {
        // Decimal modulus; the coefficient 3 at the next step is also parsed from decimal digits.
        BigInteger p = new BigInteger("6277101735386680763835789423207666416102355444459739541047", 10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("0"), ec);
        GFpElement b = new GFpElement(new BigInteger("3"), ec);
        EllipticCurve curve = new EllipticCurve(a, b, null);
        GFpElement x = new GFpElement(new BigInteger("DB4FF10EC057E9AE26B07D0280B7F4341DA5D1B1EAE06C7D", 16), ec);
        GFpElement y = new GFpElement(new BigInteger("9B2F2F6D9C5628A7844163D015BE86344082AA88D95E2F9D", 16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFE26F2FC170F69466A74DEFD8D", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        curveParams.setNamedCurve(secgOidNamed(31, "X962p192k1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp224k1 curve.
     * 
     */
    private static ECParameters buildSecp224k1()
        throws IllegalArgumentException
    {
        // Same assembly order as the other k1 builders, with b set to 5.
        BigInteger p = new BigInteger("26959946667150639794667015087019630673637144422540572481099315275117", 10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("0"), ec);
        GFpElement b = new GFpElement(new BigInteger("5"), ec);
        EllipticCurve curve = new EllipticCurve(a, b, null);
        GFpElement x = new GFpElement(new BigInteger("A1455B334DF099DF30FC28A169A467E9E47075A90F7E650EB6B7A45C", 16),
            ec);
        GFpElement y = new GFpElement(new BigInteger("7E089FED7FBA344282CAFBD6F7E319F7C0B0BD59E2CA4BDB556D61A5", 16),
            ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        // The leading "01" is part of the hex literal; BigInteger ignores leading zeros.
        BigInteger n = new BigInteger("010000000000000000000000000001DCE8D2EC6184CAF0A971769FB1F7", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        curveParams.setNamedCurve(secgOidNamed(32, "X962p224k1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp256k1 curve.
     * 
     */
    private static ECParameters buildSecp256k1()
        throws IllegalArgumentException
    {
        // Decimal modulus split across two lines; the constructor call only finishes after the
        // radix argument on the second line.
        BigInteger p = new BigInteger(
            "115792089237316195423570985008687907853269984665640564039457584007908834671663", 10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("0"), ec);
        GFpElement b = new GFpElement(new BigInteger("7"), ec);
        EllipticCurve curve = new EllipticCurve(a, b, null);
        GFpElement x = new GFpElement(new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",
            16), ec);
        GFpElement y = new GFpElement(new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",
            16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // Arc 10 here matches the secgOid(10) key used in both getInstance methods.
        curveParams.setNamedCurve(secgOidNamed(10, "X962p256k1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp160r1 curve.
     * 
     */
    private static ECParameters buildSecp160r1()
        throws IllegalArgumentException
    {
        BigInteger p = new BigInteger("1461501637330902918203684832716283019653785059327", 10);
        // s is parsed here but used only when the curve is constructed; the point coordinates
        // never depend on it.
        BigInteger s = new BigInteger("1053CDE42C14D696E67687561517533BF3F83345", 16);
        GFp ec = new GFp(p);
        // Unlike the k1 builders, a is a nonzero hex constant, so both coefficients are full-width
        // values in the field.
        GFpElement a = new GFpElement(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF7FFFFFFC", 16), ec);
        GFpElement b = new GFpElement(new BigInteger("1C97BEFC54BD7A8B65ACF89F81D4D4ADC565FA45", 16), ec);
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(new BigInteger("4A96B5688EF573284664698968C38BB913CBFC82", 16), ec);
        GFpElement y = new GFpElement(new BigInteger("23A628553168947D59DCC912042351377AC5FB32", 16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("0100000000000000000001F4C8F927AED3CA752257", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        curveParams.setNamedCurve(secgOidNamed(8, "X962p160r1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp160r2 curve.
     * 
     */
    private static ECParameters buildSecp160r2()
        throws IllegalArgumentException
    {
        // This builder parses p in hex, unlike the decimal p in most other builders, so copying a
        // modulus between builders needs its radix copied too.
        BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73", 16);
        BigInteger s = new BigInteger("B99B99B099B323E02709A4D696E6768756151751", 16);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC70", 16), ec);
        GFpElement b = new GFpElement(new BigInteger("B4E134D3FB59EB8BAB57274904664D5AF50388BA", 16), ec);
        // s goes in as a BigInteger, not a GFpElement, so it is not tied to the field ec.
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(new BigInteger("52DCB034293A117E1F4FF11B30F7199D3144CE6D", 16), ec);
        GFpElement y = new GFpElement(new BigInteger("FEAFFEF2E331F296E071FA0DF9982CFEA7D43F2E", 16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("100000000000000000000351EE786A818F3A1A16B", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        curveParams.setNamedCurve(secgOidNamed(30, "X962p160r2"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp192r1 curve.
     * 
     */
    private static ECParameters buildSecp192r1()
        throws IllegalArgumentException
    {
        // Here s is declared after a and b; only its value at the EllipticCurve call matters.
        BigInteger p = new BigInteger("6277101735386680763835789423207666416083908700390324961279", 10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC", 16), ec);
        GFpElement b = new GFpElement(new BigInteger("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1", 16), ec);
        BigInteger s = new BigInteger("3045AE6FC8422F64ED579528D38120EAE12196D5", 16);
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(new BigInteger("188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012", 16), ec);
        GFpElement y = new GFpElement(new BigInteger("07192B95FFC8DA78631011ED6B24CDD573F977A11E794811", 16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // Uses the x962 prefix with arc 1, matching the key x962Oid(1) in both getInstance
        // methods.
        curveParams.setNamedCurve(x962OidNamed(1, "X962p192r1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp224r1 curve.
     * 
     */
    private static ECParameters buildSecp224r1()
        throws IllegalArgumentException
    {
        // Hex modulus, so radix 16 is required here.
        BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001", 16);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE", 16),
            ec);
        GFpElement b = new GFpElement(new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", 16),
            ec);
        BigInteger s = new BigInteger("BD71344799D5C7FCDC45B59FA3B9AB8F6A948BC5", 16);
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", 16), ec);
        GFpElement y = new GFpElement(new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // Arc 33 matches the secgOid(33) branch, though getInstance(224) never picks this builder.
        curveParams.setNamedCurve(secgOidNamed(33, "X962p224r1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp256r1 curve.
     * 
     */
    private static ECParameters buildSecp256r1()
        throws IllegalArgumentException
    {
        // Decimal modulus, while a, b, x, y and n below are hex.
        BigInteger p = new BigInteger(
            "115792089210356248762697446949407573530086143415290314195533631308867097853951", 10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(new BigInteger(
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16), ec);
        GFpElement b = new GFpElement(new BigInteger(
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16), ec);
        BigInteger s = new BigInteger("C49D360886E704936A6678E1139D26B7819F7E90", 16);
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(new BigInteger(
            "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16), ec);
        GFpElement y = new GFpElement(new BigInteger(
            "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        BigInteger n = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // Arc 7 under the x962 prefix pairs this builder with the x962Oid(7) branch.
        curveParams.setNamedCurve(x962OidNamed(7, "X962p256r1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp384r1 curve.
     * 
     */
    private static ECParameters buildSecp384r1()
        throws IllegalArgumentException
    {
        // Decimal modulus spanning three lines.
        BigInteger p = new BigInteger(
            "39402006196394479212279040100143613805079739270465446667948293404245721771496870329047266088258938001861606973112319",
            10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(
            new BigInteger(
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC",
                16), ec);
        GFpElement b = new GFpElement(
            new BigInteger(
                "B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF",
                16), ec);
        BigInteger s = new BigInteger("A335926AA319A27A1D00896A6773A4827ACDAC73", 16);
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(new BigInteger(
            "AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7", 16), ec);
        GFpElement y = new GFpElement(
            new BigInteger(
                "3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F",
                16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        // Here n is parsed in decimal, unlike the hex n in the smaller builders.
        BigInteger n = new BigInteger(
            "39402006196394479212279040100143613805079739270465446667946905279627659399113263569398956308152294913554433653942643",
            10);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // Arc 34 matches the key that both getInstance methods use for length 384.
        curveParams.setNamedCurve(secgOidNamed(34, "X962p384r1"));
        return curveParams;
    }

    /**
     * Builds the parameters of the secp521r1 curve.
     * 
     */
    private static ECParameters buildSecp521r1()
        throws IllegalArgumentException
    {
        // This modulus is decimal, while every coefficient and coordinate below is hex with a
        // leading zero digit.
        BigInteger p = new BigInteger(
            "6864797660130609714981900799081393217269435300143305409394463459185543183397656052122559640661454554977296311391480858037121987999716643812574028291115057151",
            10);
        GFp ec = new GFp(p);
        GFpElement a = new GFpElement(
            new BigInteger(
                "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC",
                16), ec);
        GFpElement b = new GFpElement(
            new BigInteger(
                "051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00",
                16), ec);
        BigInteger s = new BigInteger("D09E8800291CB85396CC6717393284AAA0DA64BA", 16);
        EllipticCurve curve = new EllipticCurve(a, b, s);
        GFpElement x = new GFpElement(
            new BigInteger(
                "C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66",
                16), ec);
        GFpElement y = new GFpElement(
            new BigInteger(
                "11839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650",
                16), ec);
        ECPointGFp g = new ECPointGFp(x, y, curve);
        // Decimal n, matching the decimal parse style used for p in this builder.
        BigInteger n = new BigInteger(
            "6864797660130609714981900799081393217269435300143305409394463459185543183397655394245057746333217197532963996371363321113864768612440380340372808892707005449",
            10);
        BigInteger h = new BigInteger("1", 16);
        ECParameters curveParams = new ECParameters(g, n, h);
        // Arc 35 matches the key used for length 521 in getInstance(int) and in the OID branch.
        curveParams.setNamedCurve(secgOidNamed(35, "X962p521r1"));
        return curveParams;
    }

} // class
