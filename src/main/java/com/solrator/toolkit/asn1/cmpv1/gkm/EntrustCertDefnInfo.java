package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
  * Defines a structure representing the certificate definition information
  * for a CA certificate, with an optional policy certificate DN, an optional
  * policy certificate and an optional replacement record.
  */
public class EntrustCertDefnInfo implements ASN1Type
{
	/**
	 * Context-specific tag numbers for the optional fields. Changing them breaks compatibility
	 * with existing encodings.
	 */
	private static final byte policyCertTag = 1;
    private static final byte replacementTag = 2;

	private EntrustCertInfoId certdefn;
	private Name policycertdn;
	private ASN1Object policycert;
	private EntrustCertInfoId replacement;

	/**
	  * Create an EntrustCertDefnInfo object for encoding.
	  *
	  * @param certdefn		Object containing a certificate definition
	  *						record, identifying the CA certificate. Cannot be null.
	 */
	public EntrustCertDefnInfo (EntrustCertInfoId certdefn)
	{
		this.setCertdefn(certdefn);
	}

	/**
	 * Create an EntrustCertDefnInfo object for decoding.
	 *
	 * @param obj 			ASN1Object to decode.
	 *
	 * @exception CodingException Thrown if <i>obj</i> cannot be decoded.
	 */
	public EntrustCertDefnInfo (ASN1Object obj)	throws CodingException
	{
		decode(obj);
	}



	/**
	 * Retrieve certdefn - object containing a certificate definition
	 *   record, identifying the CA certificate.
	 */
	public EntrustCertInfoId getCertdefn ()
	{
		return certdefn;
	}

	/**
	 * Retrieve the CA policy certificate DN, or null if not present.
	 */
	public Name getPolicycertdn ()
	{
		return policycertdn;
	}

	/**
	 * Retrieve the CA policy certificate, or null if not present.
	 */
	public ASN1Object getPolicycert ()
	{
		return policycert;
	}

	/**
	 * Retrieve the replacement record, or null if not present.
	 */
	public EntrustCertInfoId getReplacement ()
	{
		return replacement;
	}

	private void setCertdefn (EntrustCertInfoId certdefn)
	{
		if (certdefn == null)
			throw new IllegalArgumentException("'certdefn' cannot be null");
		this.certdefn = certdefn;
	}

	/**
	 * Set the CA policy certificate DN.
	 *
	 * @param policycertdn 	Name of the policy certificate.
	 */
	public void setPolicycertdn (Name policycertdn)
	{
		this.policycertdn = policycertdn;
	}

	/**
	 * Set the CA policy certificate.
	 *
	 * @param policycert 	Binary CA policy certificate.
	 */
	public void setPolicycert (ASN1Object policycert)
	{
		this.policycert = policycert;
	}

	/**
	 * Set the replacement record.
	 *
	 * @param replacement	The replacement record, used to define the
	 *						replacement CA certificate
	 */
	public void setReplacement (EntrustCertInfoId replacement)
	{
		this.replacement = replacement;
	}

	@Override
	public void decode (ASN1Object obj) throws CodingException
	{
		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");
		// The optional fields are cleared so that re-decoding into an existing object does not
		// keep stale values. The replacement field is not cleared here, so it can survive from a
		// previous decode.
		policycertdn = null;
		this.policycert = null;
		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new CodingException("EntrustCertDefnInfo must be a SEQUENCE");
			}
			//
			// Decode EntrustCertDefnInfo:
			//
			//   EntrustCertDefnInfo ::= SEQUENCE
			//	   {
			//			certdefn			EntrustCertInfoId,
			//			policycertdn		Name OPTIONAL,
			//			policycert			[1] Certificate OPTIONAL,
			//			replacement	   [2] EntrustCertInfoId OPTIONAL
			//     }
			//
			int numComponents = seq.countComponents();
            // Valid component counts are 1 to 4: certdefn, an optional Name, and the optional [1]
            // and [2] fields.
            if (numComponents < 1)
                throw new CodingException("not enough components");
            if (numComponents > 4)
                throw new CodingException("too many components");
			int i = 0;

			//
			// certdefn			EntrustCertInfoId REQUIRED
			//
			try {
				this.setCertdefn(new EntrustCertInfoId(seq.getComponentAt(i++)));
			} catch (Exception ec) {
				throw new CodingException("'certdefn': " + ec.getMessage());
			}

			//
			// policycertdn		Name OPTIONAL
			//
			if (numComponents > 1) {
				try {
					// The untagged Name is tried first. If parsing fails, the component is assumed
					// to be one of the tagged optionals.
					this.setPolicycertdn(new Name(seq.getComponentAt(i++)));
				} catch (Exception et) {
					// A component that is neither a Name nor a tagged optional is reported as
					// an invalid Name.
					if (!(seq.getComponentAt(i - 1) instanceof CON_SPEC))
						throw new CodingException("'policycertdn': " + et.getMessage());
					// Not a Name; read this component again as a tagged optional one
					i--;
				}

				// The tagged fields are read in the order they appear, not checked against the
				// syntax order. A repeated tag overwrites the earlier value.
				while (i < numComponents) {
					int tag;
					CON_SPEC specObj;
					try {
						specObj = (CON_SPEC) seq.getComponentAt(i);
					} catch (Exception e) {
						throw new CodingException("optional components must be CON_SPECs");
					}
					tag = specObj.getAsnType().getTag();

					switch(tag) {
						//
						// policycert		[1] Certificate OPTIONAL
						//
						case policyCertTag:
							// The policy certificate is kept as a raw ASN1Object and is not parsed
							// as a certificate.
							this.setPolicycert((ASN1Object) specObj.getValue());
							break;

						//
						// replacement  	[2] EntrustCertInfoId OPTIONAL
						//
						case replacementTag:
							try {
								// [2] is IMPLICIT, so the SEQUENCE tag has to be forced back
								// before the inner value can be parsed as an EntrustCertInfoId.
								specObj.forceImplicitlyTagged(ASN.SEQUENCE);
								this.setReplacement(new EntrustCertInfoId((ASN1Object) specObj.getValue()));
							} catch (Exception er) {
								throw new CodingException("'replacement': " + er.getMessage());
							}
							break;

						default:
							throw new CodingException("invalid component tag '" + tag + "'");
					}

					++i;
				}
			}

		} catch (Exception e) {
			throw new CodingException("EntrustCertDefnInfo decode error - " + e.getMessage());
		}
	}

	/**
	 * Get the data object that represents this object.
	 *
	 * @return An ASN1Object version of the current object.
	 */
	@Override
	public ASN1Object toASN1Object ()
	{
			//
			// Encode EntrustCertDefnInfo:
			//
			//   EntrustCertDefnInfo ::= SEQUENCE
			//	   {
			//			certdefn			EntrustCertInfoId,
			//			policycertdn		Name OPTIONAL,
			//			policycert			[1] Certificate OPTIONAL,
			//			replacement	   [2] EntrustCertInfoId OPTIONAL
			//     }
			//
			SEQUENCE seq = new SEQUENCE();

			//
			// Add certdefn			EntrustCertInfoId REQUIRED
			//
			seq.addComponent(certdefn.toASN1Object());

			//
			// Add policycertdn		Name OPTIONAL
			//
			if (policycertdn != null)
				seq.addComponent(policycertdn.toASN1Object());

			//
			// Add policycert		[1] Certificate OPTIONAL
			//
			if (this.policycert != null)
				seq.addComponent(new CON_SPEC(policyCertTag, this.policycert));

			//
			// Add replacement  	[2] EntrustCertInfoId OPTIONAL
			//
			if (replacement != null)
				// Tag is IMPLICIT
				seq.addComponent(new CON_SPEC(replacementTag, replacement.toASN1Object(), true));

		// Component order must match the syntax (certdefn, Name, [1], [2]) because decode relies
		// on that position and on the tags.
		return seq;
	}

	/**
	 * Return the data contained in this object represented as a formatted text String.
	 *
	 * @return String The string representation of the ASN data elements.
	 */
	@Override
	public String toString ()
	{
		return ASN1.print(toASN1Object());
	}
}
