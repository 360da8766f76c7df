package com.solrator.toolkit.x509;

import com.solrator.toolkit.util.PEMString;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

/**
 * This class is a wrapper round the X509Certificate object. Using this
 * class we can provide methods to get data from the certificate.
 */
public class X509CertificateWrapper
{
	private X509Certificate certificate = null; // wrapped object

	/**
	 * The constructor for this wrapper class allows the calling
	 * application to set the certificate object that is being wrapped.
	 *
	 * @param	certificate The certificate to be wrapped.
	 */
	public X509CertificateWrapper(X509Certificate certificate)
	{
		this.certificate = certificate;

	}

	/**
	 * This method builds a name for a wrapped certificate so that it can
	 * be identified.
	 *
	 * @return String - containing the PEM encoded issuer DN and the serial number,
	 *				separated by a comma, or null on failure.
	 */
	public String getHistoryName()
	{
		String name;
		try {
			// The issuer DER is Base64 encoded and wrapped as PEM so the name stays printable. The
			// serial number follows the last comma, as in "<issuer PEM>,4711".
			Name issuer = getIssuer();
			String encIssuer = Util.toASCIIString(Util.Base64Encode(new
					iaik.asn1.ASN1(issuer.toASN1Object()).toByteArray()));
			PEMString pemString = new PEMString(encIssuer);
			name = pemString.getPemString() + "," + certificate.getSerialNumber().toString();
			return(name);
		} catch (Exception e)
		{
			// Any failure gives null, including a null wrapped certificate or an issuer that
			// getIssuer could not parse.
			return(null);
		}
	}

	/**
	 * This method extracts the issuer Name from the certificate.  It is extracted from the
	 * DER structure (tbsCertificate).
	 *
	 * @return Name - containing the issuer of the certificate object, or null on failure.
	 */
	public Name getIssuer()
	{
		Name issuer;
		ASN1 certInfo;
		try
		{
			// A tbsCertificate holds an optional explicit version tag, then serialNumber,
			// signature, issuer, validity and subject. The issuer is therefore at index 3 when the
			// tag is present and at 2 when it is not.
			certInfo = new ASN1(certificate.getTBSCertificate()); // get issuer from derTBSCertificate
			// an explicit version field shifts the following components by one
			if (certInfo.getComponentAt(0).isA(ASN.CON_SPEC))
			{
				issuer = new Name(certInfo.getComponentAt(3));
			}
			else
			{
				issuer = new Name(certInfo.getComponentAt(2));
			}

			return(issuer);
		} catch (Exception e)
		{
			return(null);
		}
	}

	/**
	 * This method extracts the ASN1Object representing the subject Name from the certificate.
	 *
	 * @return ASN1Object - containing the subject Name of the contained certificate,
	 *				or null on failure.
	 */

	public ASN1Object getASN1Subject()
	{
		ASN1Object subject;
		ASN1 tbsCert;
		try {
			tbsCert = new ASN1(certificate.getTBSCertificate()); // get subject from derTBSCertificate
			// an explicit version field shifts the following components by one
			if (tbsCert.getComponentAt(0).isA(ASN.CON_SPEC)) {
				// The subject comes two places after the issuer, so it is at index 5 with the
				// version tag and at 4 without it.
				subject = tbsCert.getComponentAt(5);
			} else {
				subject = tbsCert.getComponentAt(4);
			}
			return(subject);
		} catch (Exception e) {
			return(null);
		}
	}

}
