package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLNumber;
import com.solrator.toolkit.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Internal representation of a CRL
 */
final class InternalCRL extends X509CRL
{
	// LOGGER
	static final TraceLog log = RevocationStore.log;
	void trace(String statement)
	{
		log.trace("InternalX509CRL: " + statement);
	}
	void trace(String statement, Throwable t)
	{
		log.trace("InternalX509CRL: " + statement, t);
	}

	// reason code unset flag
	private static int unsetReason = -1;

	private boolean authorityKeyIdLoaded;
	private boolean authorityInfoAccessLoaded;
	private boolean crlNumberLoaded;
	private boolean deltaIndicatorLoaded;
	private boolean distributionPointLoaded;
	private boolean freshestCRLLoaded;
	private boolean uidComputed;

	private AuthorityInfoAccess authorityInfoAccess;
	private AuthorityKeyIdentifier authorityKeyId;
	private CRLNumber crlNumber;
	private DeltaCRLIndicator deltaIndicator;
	private IssuingDistributionPoint issuingDistributionPoint;
	private FreshestCRL freshestCRL;
	private byte[] uid;

	/**
	 * indicates which certificate from the
	 * CA is responsible for signing the CRL.
	 */
	private X509Certificate issuerCertificate;

	/**
	 * The base CRL of this delta CRL, if one was set.  This reference
	 * assists in knowing the base CRLNumber.
	 */
	private InternalCRL baseCRL;

	/**
	 * Constructs a CRL.
	 * @param bytes the DER-encoded CRL.
	 */
	InternalCRL (byte[] bytes)
		throws CRLException
	{
		super(bytes);
	}

	/**
	 * Create an InternalCRL from an CRL in ASN1 Object form
	 */
	InternalCRL(ASN1Object asn1) throws CodingException {
		super(asn1);
	}

	/**
	 * Create an InternalCRL from a X509CRL
	 */
	InternalCRL(X509CRL x509crl) {
		super(x509crl);
	}

	/**
	 * Compute a 32 bit number hash from the first four bytes of the UID
	 * (SHA-1 hash of the signature) of the CRL.
	 */
	@Override
	public int hashCode ()
	{
		byte[] id = this.getUid();
		// Big-endian int built from the first four UID bytes; the masks stop sign extension on the
		// lower three bytes. Agrees with equals, which compares the full UID.
		return (id[0] << 24) | ((id[1] & 0xFF) << 16) | ((id[2] & 0xFF) << 8) | (id[3] & 0xFF);
	}

	/**
	 * Compare two internal CRLs for equality by their UIDs (SHA-1 hash of
	 * the signature).
	 */
	@Override
	public boolean equals (Object object)
	{
		if (this == object)
			return true;
		if (!(object instanceof InternalCRL))
			return false;

		// Return whether these have the same UID.
		return java.util.Arrays.equals(this.getUid(), ((InternalCRL)object).getUid());
	}

	AuthorityKeyIdentifier getAuthorityKeyId ()
	{
		// Loaded once; the flag is set even when parsing fails, so a malformed extension is not
		// parsed again and stays null.
		if (!this.authorityKeyIdLoaded) {
			// Lazy initialize the authorityKeyId extension.
			try {
				this.authorityKeyId = (AuthorityKeyIdentifier)getExtension(AuthorityKeyIdentifier.oid);
			}
			catch (Exception ex) {
				if (log.isFinerTraceEnabled()) trace("The CRL contains an improperly formatted AuthorityKeyIdentifier extension; continuing without this information", ex);
			}
			this.authorityKeyIdLoaded = true;
		}

		return this.authorityKeyId;
	}

	AuthorityInfoAccess getAuthorityInfoAccess ()
	{
		if (!this.authorityInfoAccessLoaded) {
			// Lazy initialize the AuthorityInfoAccess extension.
			try {
				this.authorityInfoAccess = (AuthorityInfoAccess) getExtension(AuthorityInfoAccess.oid);
			}
			catch (Exception ex) {
				if (log.isFinerTraceEnabled()) trace("The CRL contains an improperly formatted AuthorityInfoAccess extension; continuing without this information", ex);
			}

			this.authorityInfoAccessLoaded = true;
		}

		return this.authorityInfoAccess;
	}

	GeneralNames getCaIssuerNames ()
	{
		AuthorityInfoAccess aia = this.getAuthorityInfoAccess();
		GeneralNames gns = new GeneralNames();
		if ( aia != null )
		{
			Enumeration e = aia.getAccessDescriptions();
			while ( e.hasMoreElements() )
			{
				AccessDescription ad = (AccessDescription)(e.nextElement());
				try
				{
					ObjectID m = ad.getAccessMethod();
					if ( m.equals( ObjectID.caIssuers ) )
					{
						gns.addName( ad.getAccessLocation() );
					}
				}
				catch (SecurityException ex)
				{
					throw ex;
				}
			}
		}
		// Returns null instead of an empty GeneralNames when the CRL has no caIssuers location.
		return (gns.getNames().hasMoreElements() ? gns : null);
	}

	CRLNumber getCrlNumber ()
	{
		if (!this.crlNumberLoaded) {
			// Lazy initialize the CRLNumber extension.
			try {
				this.crlNumber = (CRLNumber)getExtension(CRLNumber.oid);
			}
			catch (Exception ex) {
				if (log.isFinerTraceEnabled()) trace("The CRL contains an improperly formatted CRLNumber extension; continuing without this information", ex);
			}

			this.crlNumberLoaded = true;
		}

		return this.crlNumber;
	}

	DeltaCRLIndicator getDeltaIndicator ()
	{
		if (!this.deltaIndicatorLoaded) {
			// Lazy initialize the DeltaCRLIndicator extension.
			try {
				this.deltaIndicator = (DeltaCRLIndicator)getExtension(DeltaCRLIndicator.oid);
			}
			catch (Exception ex) {
				if (log.isFinerTraceEnabled()) trace("The CRL contains an improperly formatted DeltaCRLIndicator extension; continuing without this information", ex);
			}

			this.deltaIndicatorLoaded = true;
		}

		return this.deltaIndicator;
	}

	IssuingDistributionPoint getDistributionPoint ()
	{
		if (!this.distributionPointLoaded) {
			// Lazy initialize the IssuingDistributionPoint extension.
			try {
				this.issuingDistributionPoint = (IssuingDistributionPoint)getExtension(IssuingDistributionPoint.oid);
			}
			catch (Exception ex) {
				if (log.isFinerTraceEnabled()) trace("The CRL contains an improperly formatted IssuingDistributionPoint extension; continuing without this information", ex);
			}

			this.distributionPointLoaded = true;
		}

		return this.issuingDistributionPoint;
	}

	FreshestCRL getFreshestCRL ()
	{
		if (!this.freshestCRLLoaded) {
			// Lazy initialize the FreshestCRL extension.
			try {
				this.freshestCRL = (FreshestCRL)getExtension(iaik.x509.extensions.FreshestCRL.oid);
			}
			catch (Exception ex) {
				if (log.isFinerTraceEnabled()) trace("The CRL contains an improperly formatted FreshestCRL extension; continuing without this information", ex);
			}

			this.freshestCRLLoaded = true;
		}

		return this.freshestCRL;
	}

	/**
	 * Returns true if the IssuingDistributionPoint has the indirectCRL boolean set to true
	 * @return     true if the IssuingDistributionPoint has the indirectCRL boolean set to true; false otherwise
	 */
	boolean isIndirectCRL ()
	{
		final IssuingDistributionPoint dp = this.getDistributionPoint();
		return (dp == null ? false : dp.getIndirectCRL());
	}

	void setIssuerCertificate (X509Certificate cert)
	{
		this.issuerCertificate = cert;
	}

	/**
	 * returns the certificate responsible for correctly signing this CRL.
	 * @return the X509Certificate set as the issuer of this CRL, or null if
	 * none was set.
	 */
	X509Certificate getIssuerCertificate ()
	{
		return this.issuerCertificate;
	}

	void setBaseCRL (InternalCRL baseCRL)
	{
		this.baseCRL = baseCRL;
	}

	InternalCRL getBaseCRL ()
	{
		return this.baseCRL;
	}

	/**
	 * returns the effective CRLNumber.  If a base CRL was set with setBaseCRL,
	 * the CRLNumber of that base CRL is returned; otherwise this CRL's own
	 * CRLNumber is returned.
	 */
	CRLNumber getEffectiveCrlNumber ()
	{
		// A delta CRL uses its base CRL's number, so ordering follows the base it was combined
		// with.
		return (this.baseCRL != null ? this.baseCRL.getCrlNumber() : this.getCrlNumber());
	}

	void checkRevocation(final X509Certificate cert)
		throws RevocationException
	{
		//an entry in this CRL takes precedence over the base CRL; if the
		//certificate is listed, a RevocationException is thrown
		int entryROC = InternalCRL.unsetReason;
		RevokedCertificate entry = null;

		if ( this.baseCRL != null && this.containsCertificate(cert) == null )
		{
			//search the base CRL only when this CRL does not list the certificate
			entry = this.baseCRL.containsCertificate(cert);
			if (entry != null)
			{
				//check the reasonCode to see if OK or revoked
				ReasonCode reason = entry.getReasonCode();
				// An entry with no reason code counts as unspecified, which still means revoked.
				entryROC = (reason != null ? reason.getReasonCode() : ReasonCode.unspecified);
			}
		}

		//check the entry against this InternalCRL
		if ( entryROC == InternalCRL.unsetReason )
		{
			entry = this.containsCertificate(cert);
			if (entry != null)
			{
				ReasonCode reason = entry.getReasonCode();
				entryROC = (reason != null ? reason.getReasonCode() : ReasonCode.unspecified);
			}
		}

		// removeFromCRL means the certificate is no longer revoked and passes. A removeFromCRL in
		// this CRL overrides an entry in the base.
		if ( entryROC == ReasonCode.removeFromCRL )
		{
			entryROC = InternalCRL.unsetReason; //so it passes
		}

		if ( entryROC != InternalCRL.unsetReason )
		{
			if ( log.isBasicTraceEnabled() ) trace("The certificate HAS been revoked");
			// entry is the one that decided the reason and is passed with the exception.
			throw new RevocationException(cert, entry);
		}

	} // checkRevocation

	/**
	 * generic routine to convert the internal CRL values to a String for debugging
	 * help.  Here, we print out the issuerDN and the CRL number.
	 * @return a String representation of this CRL including the issuerDN and
	 * CRL number.
	 */
	String describe ()
	{
		CRLNumber crlNumber = this.getCrlNumber();
		return (crlNumber == null ?
					"issuer DN '" + this.getIssuerDN() + "', CRL number not included" :
					"issuer DN '" + this.getIssuerDN() + "', CRL number '" + crlNumber.getCRLNumber() + "'");
	}

	/**
	 * Compute and cache the UID of the CRL if required and return it.
	 *
	 * The UID of a crl is the SHA-1 hash of its signature value.
	 * @return the UID of this crl
	 */
	private byte[] getUid ()
	{
		if (!this.uidComputed) {
			AlgorithmID algid = null;

			try {
				algid = AlgorithmID.MessageDigestAlgs.id_sha1;
				// Computed once and cached, because hashCode and equals both depend on it.
				this.uid = algid.getMessageDigestInstance().digest(this.getSignature());
			}
			catch (NoSuchAlgorithmException nsae) {
				// Signals a setup problem with an unchecked SecurityException rather than a
				// checked exception.
				throw new SecurityException("Calculation of a CRL UID requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"+algid.getJCAAlgName()+"' message digest algorithm: "+nsae.toString());
			}

			this.uidComputed = true;
		}

		return this.uid;
    }

} // class InternalCRL
