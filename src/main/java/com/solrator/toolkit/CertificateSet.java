package com.solrator.toolkit;

import iaik.x509.X509Certificate;

import java.util.Enumeration;

/**
 *  CertificateSet is a Set specialized for holding X.509 certificates.
 *
 *  <p>.
 *  It is instantiated by passing an array of X.509 certificates or another CertificateSet.</p>
 *
 *  <p>.
 *  <b>Note:</b> CertificateSets cannot contain null entries.&nbsp;Trying to
 *  add a null entry will cause a NullPointerException to be thrown.  An
 *  exception to this rule is in the constructor, where null entries are
 *  silently ignored.</p>
 */
public final class CertificateSet extends Set {

	private static final String certificateClassName = "iaik.x509.X509Certificate";

	/**
	 *  The default constructor.
	 *  @exception ClassNotFoundException  Never thrown.
	 */
	public CertificateSet() throws ClassNotFoundException {
		// The content class is looked up by name; this class is already linked against
		// X509Certificate, so the lookup always succeeds.
		super(Class.forName(certificateClassName));
	}

	/**
	 *  Constructs a CertificateSet by adding an array of X.509 certificates.
	 *  @param  certificates
	 *      An array of X.509 certificates.
	 *  @exception NullPointerException  If the parameter is null, or the parameter
     *  is not an array of X.509 certificates.
     *  
     *  <p>.
     *  <b>Note:</b> null entries are silently ignored.</p>
	 */
	public CertificateSet(X509Certificate certificates[]) throws NullPointerException {
		// The content class comes from the array's component type, so a subclass array makes a set
		// restricted to that subclass.
		super(certificates.getClass().getComponentType());
		for (int certificateIndex = 0, numberOfCertificates = certificates.length; certificateIndex < numberOfCertificates; certificateIndex++) {
			// Only in this constructor are null entries skipped; addElement elsewhere rejects
			// nulls.
			if (certificates[certificateIndex] == null) {
				continue;
			}
			addElement(certificates[certificateIndex]);
		}
	}

	/**
	 *  Constructs a CertificateSet by adding the contents of another CertificateSet.
	 *  @param   certificateSet
	 *      A CertificateSet.
	 *  @exception NullPointerException  If the parameter is null, or the parameter
     *  is not a CertificateSet, or the parameter contains null entries.
	 */
	public CertificateSet(CertificateSet certificateSet) throws NullPointerException {
		super(certificateSet.getContentClass());
		// Elements are copied straight into m_set without going through addElement, since the
		// source set already holds only checked entries of the same class.
		for (Enumeration enumeration = certificateSet.m_set.elements(); enumeration.hasMoreElements(); ) {
			m_set.addElement(enumeration.nextElement());
		}
	}

	/**
	 *  Returns the latest expiring certificate from this CertificateSet.
	 *  <p>
	 *  If there is a tie, the first one is returned.
	 *  @return
	 *      An X.509 certificate with the latest expiry, or null if the CertificateSet is empty.
	 *  @exception ClassCastException  never
	 */
	public X509Certificate getLatest() {
		// An empty set returns null, not an exception.
		if (m_set.size() == 0) {
			return null;
		}

		X509Certificate latestCertificate = null;
		for (Enumeration enumeration = m_set.elements(); enumeration.hasMoreElements(); ) {
			X509Certificate certificate;
			try {
				// A wrong element type is reported as NullPointerException, matching the Selector
				// contract for a wrong parameter type.
				certificate = (X509Certificate) enumeration.nextElement();
			}
			catch (ClassCastException ex) {
				throw new NullPointerException("wrong type");
			}
			if (latestCertificate == null) {
				latestCertificate = certificate;
				continue;
			}
			// The comparison is strictly after, so on equal expiry the first certificate met is
			// kept.
			if (certificate.getNotAfter().after(latestCertificate.getNotAfter())) {
				latestCertificate = certificate;
			}
		}
		return latestCertificate;
	}

    /**
     *  Takes two CertificateSets and returns a new CertificateSet
     *  which is the union of all the certificates in both of the sets,
     *  eliminating duplication.
     *  @param set1 The first CertificateSet.
     *  @param set2 The second CertificateSet.
     *  @return The CertificateSet containing the union.
     */
    public static CertificateSet joinsets(CertificateSet set1, CertificateSet set2) {
        CertificateSet set=null;
	    // If only one set is given, that same instance is returned rather than a copy, so changes
	    // to the result affect the argument.
	    if (set1!=null && set2!=null) {
            set=(CertificateSet) set1.union(set2);
        } else if (set2!=null) {
            set=set2;
        } else if (set1!=null) {
            set=set1;
        } else {
            // With both arguments null, a new empty set is returned so callers never get null.
            set=new CertificateSet(new X509Certificate[0]);
        }
        return set;
    }

    /**
     *  Retrieves the contents of a CertificateSet as an array of certificates.
     *  @return The certificates as an array.
     */
     public X509Certificate[] getCertificates() {
        // The array is sized from the current count; copyInto fills it in the set's enumeration
        // order.
        X509Certificate certs[]=new X509Certificate[m_set.size()];
        m_set.copyInto(certs);
        return certs;
    }
}
