/*
 * Encodes and decodes a time-stamp accuracy as a SEQUENCE of up to three optional parts: an
 * untagged INTEGER for seconds, and context-tagged [0] millis and [1] micros. The decode method
 * clears all three fields, then reads components in any order, rejecting duplicates, unknown tags
 * and other types. The toASN1Object method writes only the non-null fields, always in seconds,
 * millis, micros order, and toString prints that encoding.
 */
package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

public class Accuracy implements ASN1Type {
	private static final byte millisTag = (byte) 0;
	private static final byte microsTag = (byte) 1;

	private BigInteger seconds;
	private BigInteger millis;
	private BigInteger micros;

	public Accuracy() {}

	/**
	 * Sets all three fields, so the encoding always carries all three components, even zeros;
	 * Accuracy(1, 0, 0) encodes an INTEGER and two tagged INTEGERs.
	 */
	public Accuracy(int seconds, int millis, int micros) {
		this.seconds = BigInteger.valueOf(seconds);
		this.millis = BigInteger.valueOf(millis);
		this.micros = BigInteger.valueOf(micros);
	}

	public Accuracy(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public BigInteger getSeconds() {
		return seconds;
	}

	public BigInteger getMillis() {
		return millis;
	}

	public BigInteger getMicros() {
		return this.micros;
	}

	public void setSeconds(BigInteger seconds) {
		this.seconds = seconds;
	}

	public void setMillis(BigInteger millis) {
		this.millis = millis;
	}

	public void setMicros(BigInteger micros) {
		this.micros = micros;
	}

	@Override
	public void decode(ASN1Object obj) throws CodingException {
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}
		// The fields are cleared so that a reused object keeps nothing from an earlier decode, and
		// so the null checks below can detect a repeated component.
		this.seconds = null;
		this.millis = null;
		this.micros = null;

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new CodingException("must be a SEQUENCE");
			}
			int count = seq.countComponents();
			// Three is the limit because each of the three fields may appear at most once.
			if (count > 3) {
				throw new CodingException("too many components");
			}
			for (int x = 0; x < count; x++) {
				ASN1Object component = seq.getComponentAt(x);
				if (component.isA(ASN.INTEGER)) {
					if (this.seconds != null) {
						throw new CodingException("structure contains multiple 'seconds' components");
					}
					try {
						this.seconds = (BigInteger) ((INTEGER) component).getValue();
					} catch (Exception e) {
						throw new CodingException("'seconds' must be an INTEGER");
					}
				} else if (component.isA(ASN.CON_SPEC)) {
					CON_SPEC cson;
					try {
						cson = (CON_SPEC) component;
					} catch (Exception e) {
						throw new CodingException("tagged optional components must be a CON_SPECs");
					}
					int tag = cson.getAsnType().getTag();
					if (tag == millisTag) {
						if (this.millis != null) {
							throw new CodingException("structure contains multiple 'millis' components");
						}
						try {
							// The tag replaced the INTEGER tag on encoding, matching the implicit
							// flag that toASN1Object passes, so the INTEGER type must be restored
							// before the value is read.
							cson.forceImplicitlyTagged(ASN.INTEGER);
							this.millis = (BigInteger) ((INTEGER) cson.getValue()).getValue();
						} catch (Exception e) {
							throw new CodingException("'millis' must be an INTEGER");
						}
					} else if (tag == microsTag) {
						if (this.micros != null) {
							throw new CodingException("structure contains multiple 'micros' components");
						}
						try {
							cson.forceImplicitlyTagged(ASN.INTEGER);
							this.micros = (BigInteger) ((INTEGER) cson.getValue()).getValue();
						} catch (Exception e) {
							throw new CodingException("'micros' must be an INTEGER");
						}
					} else {
						throw new CodingException("invalid optional component tag '" + tag + "'");
					}
				} else {
					throw new CodingException("invalid optional component type '" + component.getAsnType().getName() + "'");
				}
			}
		} catch (Exception e) {
			// This also catches the CodingExceptions thrown above, so every failure message gains
			// this prefix in front of the inner message.
			throw new CodingException("Accuracy decode error - " + e.getMessage());
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		// If every field is null, the result is an empty SEQUENCE.
		SEQUENCE seq = new SEQUENCE();
		if (this.seconds != null) {
			seq.addComponent(new INTEGER(this.seconds));
		}
		if (this.millis != null) {
			seq.addComponent(new CON_SPEC(millisTag, new INTEGER(this.millis), true));
		}
		if (this.micros != null) {
			seq.addComponent(new CON_SPEC(microsTag, new INTEGER(this.micros), true));
		}
		return seq;
	}

	@Override
	public String toString() {
		return ASN1.print(this.toASN1Object());
	}
}
