/*
 * EC domain parameters (field, curve, base point, order, optional cofactor) built either from
 * explicit values or from an ASN.1 encoding. That encoding is either an object identifier for a
 * named curve or an explicit version-1 SEQUENCE. Both explicit construction paths check that
 * multiplying the base point by the order yields the point at infinity. toASN1Object writes the
 * named-curve identifier when one is set and otherwise the explicit SEQUENCE, so parsing and
 * re-encoding keep the form the input used.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.EllipticCurve;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * EC domain parameters, given either explicitly or as a named curve.
 * 
 */
public class ECParameters implements AlgorithmParameterSpec {

    private EllipticCurve curve;
    private Field field;

    private ECPoint base;

    private BigInteger order;
    private BigInteger cofactor = null; // optional

    /**
     * When non-null this decides the encoding: toASN1Object returns just this identifier instead
     * of the explicit parameters.
     */
    private ObjectID namedCurve = null; // if this ECParameter set was given
                                        // implicitely by an object identifier

    public ECParameters(ECPoint base, BigInteger order, BigInteger cofator)
            throws IllegalArgumentException {

        // Curve and field are taken from the base point itself, and the named curve is cleared, so
        // these parameters encode explicitly unless setNamedCurve is called later.
        this.curve = base.getCurve();
        this.field = curve.getField();
        this.base = base;
        this.order = order;
        this.cofactor = cofator;
        this.namedCurve = null;

        // Rejects an order that does not send the base point to infinity; for example, a base of
        // order 5 passes with order 5 or 10 but fails with 6.
        if (!isBasePointOfOrder()) {
            throw new IllegalArgumentException(
                    "The input value order and base do not match.");
        }

    }

    public ECParameters(ASN1Object encodedParameters) throws CodingException {

        // For a named curve, all values are copied from the NamedCurveFactory entry and the
        // identifier is kept for re-encoding; an unknown identifier gives a CodingException.
        if (encodedParameters.isA(ASN.ObjectID)) {
            ObjectID oid = (ObjectID) encodedParameters;
            ECParameters namedCurveDomainParameter = NamedCurveFactory
                    .getInstance(oid);
            try {
                if (namedCurveDomainParameter == null)
                    throw new CodingException(
                            "Don't know this named curve.");
            } catch (CodingException e) {
                throw e;
            }
            this.field = namedCurveDomainParameter.getField();
            this.curve = namedCurveDomainParameter.getCurve();
            this.base = namedCurveDomainParameter.getBase();
            this.order = namedCurveDomainParameter.getOrder();
            this.cofactor = namedCurveDomainParameter.getCofactor();
            this.namedCurve = oid;
        } else if (encodedParameters.isA(ASN.SEQUENCE)) {
            this.namedCurve = null; // this ECParameters are not given as a
                                    // named curve

            ASN1Object seq = encodedParameters;
            // Holds at most six components: version, field, curve, base, order and the optional
            // cofactor.
            ASN1Object[] comps = new ASN1Object[6];

            try {
                for (int i = 0; i < seq.countComponents(); i++)
                    comps[i] = seq.getComponentAt(i); // get the
                                                      // components
            } catch (CodingException e) {
                throw e;
            }
            if (comps[0].isA(ASN.INTEGER)) { // check first component
                BigInteger version = (BigInteger) ((INTEGER) comps[0])
                        .getValue();
                try {
                    // Only version 1 is accepted; any other value fails with a CodingException.
                    if (version.compareTo(BigInteger.ONE) != 0)
                        throw new CodingException(
			    "Support only version 1 of ECParameters. Sorry ...");
                }
                catch (CodingException e) {
                    throw e;
                }

                // Order matters here: the field is needed to parse the curve, and the curve to
                // parse the base point.
                this.field = FieldFactory.getInstance(comps[1]);
                this.curve = new EllipticCurve(comps[2], this.field);
                this.base = ECPointFactory.getInstance(comps[3], this.curve);
                this.order = (BigInteger) ((INTEGER) comps[4]).getValue();

                // A five-component sequence leaves the cofactor null, which toASN1Object later
                // mirrors by omitting it.
                if (seq.countComponents() == 6) { // yes, cofactor is given as
                                                  // well ...
                    this.cofactor = (BigInteger) ((INTEGER) comps[5])
				    .getValue();
                } else {
                    this.cofactor = null;
                }
                try {
                    if (!isBasePointOfOrder()) { // check that the base point has the given order
			throw new CodingException(
			    "The ASN1Object inserted for generating EC parameters could be parsed, but the parsed values (curve, base point, order) are not well defined.");
                    }
                }
                catch (CodingException e) {
                    throw e;
                }
            }
	    else {
		throw new CodingException(
                    "This illformed ASN1Object can't be parsed as a ECParameter object.");
	    }
        }
	else {
	    throw new CodingException(
                    "Illformed ASN1Object inserted for generating EC parameters. Sorry ...");
        }
    }

    public ASN1Object toASN1Object() {

        // The explicit form writes version 1, field, curve, base and order, adding the cofactor
        // only when present, matching what the SEQUENCE constructor reads.
        if (this.getNamedCurve() == null) {

            SEQUENCE encoding = new SEQUENCE();
            try {
                encoding.addComponent(new INTEGER(1));
                encoding.addComponent(this.field.toASN1Object());
                encoding.addComponent(this.curve.toASN1Object());
                encoding.addComponent(this.base.toASN1Object());
                encoding.addComponent(new INTEGER(this.order));
                if (this.cofactor != null)
                    encoding.addComponent(new INTEGER(this.cofactor));
            }
            catch (IllegalArgumentException e) {
                throw e;
            }

            return encoding;
        }
	else { // the domain parameters are implicitely given as a named curve
            return (this.getNamedCurve());
        }
    }

    /**
     * Fixed at 1, the only version the parser accepts.
     */
    public int getVersion() {
        return 1;
    }

    public Field getField() {
        return this.field;
    }

    public EllipticCurve getCurve() {
        return this.curve;
    }

    /**
     * Setting an identifier switches toASN1Object to the named-curve form; passing null switches
     * it back to the explicit form.
     */
    public void setNamedCurve(ObjectID OIDOfNamedCurve) {
        this.namedCurve = OIDOfNamedCurve;
    }

    public ObjectID getNamedCurve() {
        return this.namedCurve;
    }

    public ECPoint getBase() {
        return this.base;
    }

    public BigInteger getOrder() {
        return this.order;
    }

    public BigInteger getCofactor() {
        return this.cofactor;
    }

    /**
     * Order and cofactor are printed in hexadecimal.
     */
    public String toString() {
        String toReturn = "ECParameter is given by \n";
        toReturn = toReturn + "Version is 1\n";
        toReturn = toReturn + "Elliptic Curve is\n" + this.curve.toString()
                + "\n";
        toReturn = toReturn + "Base is " + this.base.toString() + "\n";
        toReturn = toReturn + "Order is " + this.order.toString(16) + "\n";

        if (this.cofactor == null)
            toReturn = toReturn + "No Cofactor given\n";
        else
            toReturn = toReturn + "Cofactor  is " + this.cofactor.toString(16)
                    + "\n";

        if (this.namedCurve == null)
            toReturn = toReturn + "No Named Curve OID given\n";
        else
            toReturn = toReturn + "Named Curve " + this.namedCurve.toString()
                    + "\n";

        return (toReturn);
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////// PRIVATE PART

    private boolean isBasePointOfOrder() {
        // Passes when the order is any multiple of the base point's true order, since the only
        // test is whether the product reaches the point at infinity.
        ECPoint p = this.base.multiply(this.order);
        try {
            if (!p.isPointAtInfinity()) {
                return (false);
            }
	}
        catch (IllegalArgumentException e) {
                throw e; // internal error
        }
        return (true);
    }
}
