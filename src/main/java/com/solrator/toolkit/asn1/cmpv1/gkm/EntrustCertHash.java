package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
  * Holds the hash of a certificate together with the id of the
  * certificate request associated with it.
  */
public class EntrustCertHash implements ASN1Type
{
	/**
	 * The caller's array is stored and returned as-is, with no copy, so outside changes to it show
	 * through.
	 */
	private byte[] certHash;
	private BigInteger certReqId;

	/**
	  * Create an EntrustCertHash object for encoding.
	  *
	  * @param certHash		The hash of the certificate. Cannot be null.
	  * @param certReqId	ID, from the CRMF or CMPv1 cert-request-id, to help
	  *						locate the request associated with this operation.
	  *						Cannot be null.
	 */
	public EntrustCertHash (byte[] certHash, BigInteger certReqId)
	{
		this.setCertHash(certHash);
		this.setCertReqId(certReqId);
	}

	/**
	 * Create an EntrustCertHash object for decoding.
	 *
	 * @param obj 			ASN1Object to decode.
	 *
	 * @exception CodingException Thrown if <i>obj</i> cannot be decoded.
	 */
	public EntrustCertHash (ASN1Object obj)	throws CodingException
	{
		decode(obj);
	}



	/**
	 * Retrieve the hash of the certificate.
	 */
	public byte[] getCertHash ()
	{
		return certHash;
	}

	/**
	 * Retrieve the ID from the CRMF or CMPv1 cert-request-id.
	 */
	public BigInteger getCertReqId ()
	{
		return certReqId;
	}

	private void setCertHash (byte[] certHash)
	{
		if (certHash == null)
			throw new IllegalArgumentException("'certHash' cannot be null");
		this.certHash = certHash;
	}

	/**
	 * Set the ID from the CRMF or CMPv1 cert-request-id.
	 *
	 * @param certReqId		The ID for associating a request with
	 *						its reply. A null value is not allowed.
	 *
	 * @exception IllegalArgumentException		Thrown if <i>certReqId</i> is null.
	 */
	private void setCertReqId (BigInteger certReqId)
	{
		// BigInteger allows any size or sign, so no range check is applied to the request id.
		if (certReqId == null)
			throw new IllegalArgumentException("'certReqId' cannot be null");
		this.certReqId = certReqId;
	}

	@Override
	public void decode (ASN1Object obj) throws CodingException
	{
		if (obj == null)
			throw new IllegalArgumentException("'obj' cannot be null");
		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new CodingException("EntrustCertHash must be a SEQUENCE");
			}

			//
			// Decode EntrustCertHash:
			//
			//   EntrustCertHash ::= SEQUENCE
			//	   {
			//			certHash			OCTET STRING,
			//			certReqId			INTEGER
			//	   }
			//
			int numComponents = seq.countComponents();
            // Both fields are required, so the SEQUENCE must hold exactly 2 components.
            if (numComponents < 2)
                throw new CodingException("not enough components");
            if (numComponents > 2)
                throw new CodingException("too many components");
			int i = 0;

			//
			// certHash		 OCTET STRING REQUIRED
			//
			try {
				// A null OCTET STRING value would reach the setter, throw there, and be reported
				// with the cast-failure message.
				this.setCertHash((byte[])((OCTET_STRING) seq.getComponentAt(i++)).getValue());
			} catch (Exception ec) {
				throw new CodingException("'certHash' must be an OCTET_STRING");
			}

			//
			// certReqId	  INTEGER REQUIRED
			//
			try {
				this.setCertReqId((BigInteger) ((INTEGER) seq.getComponentAt(i++)).getValue());
			} catch (Exception ec) {
				throw new CodingException("'certReqId' must be an INTEGER");
			}

		} catch (Exception e) {
			throw new CodingException("EntrustCertHash decode error - " + e.getMessage());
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
		// Encode EntrustCertHash:
		//
		//   EntrustCertHash ::= SEQUENCE
		//	   {
		//			certHash			OCTET STRING,
		//			certReqId			INTEGER
		//	   }
		//
		SEQUENCE seq = new SEQUENCE();

		//
		// certHash			 OCTET STRING
		//
		seq.addComponent(new OCTET_STRING(this.certHash));

		//
		// certReqId	   INTEGER
		//
		seq.addComponent(new INTEGER(this.certReqId));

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
