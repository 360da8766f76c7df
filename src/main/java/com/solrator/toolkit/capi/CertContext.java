package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.lang.ref.Reference;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Essentially a CERT_CONTEXT object or handle. A CertContext can contain a
    handle back to an actual CERT_CONTEXT structure and the DER-encoded bytes
    of a certificate. If the bytes have been loaded,
    {@link #getCertBytes} can be used to retrieve the certificate's DER-encoded
    bytes.

    <p>You must be careful to clean up the context with {@link #close()} when
    you are done with it to avoid leaking the underlying handle.</p>
 */
public class CertContext extends CapiHandle {
	/**
	 * Weak references to contexts with a nonzero handle, shared by all instances and listed by
	 * printDebugInfo.
	 */
	static private Set<Reference<CapiHandle>> openContexts = new HashSet<Reference<CapiHandle>>();

	@Override
	protected final void clearHandle() {
		try {
			// The context is unregistered before zeroing, because unregisterHandle ignores a
			// handle that is already 0. The native context is not freed here. The method is final,
			// so subclasses cannot change this order.
			if (0 != getHandle()) {
				unregisterHandle(openContexts, this, false);
				super.clearHandle();
			}
		} catch (IllegalArgumentException iae) {
			throw iae; // Step out
		}
	}

    static void printDebugInfo(boolean printTrace) {
        printHandles(printTrace, openContexts, "CertContext");
    }

    /** Create a Certificate Context structure from both a certificate and
        the encoding type.  This will create a handle to a CERT_CONTEXT
        structure known to the underlying operating system.

        @param encodingType   The encoding type of the certificate.
        @param certificate    The certificate, which is passed on in its
                              encoded form.
    */
    public static CertContext createCertificateContext(int encodingType,
            X509Certificate certificate) throws CapiException
            {
    	byte[] encodedCert;
    	try {
    		// An encoding failure becomes a CapiException carrying the original cause.
    		encodedCert = certificate.getEncoded();
    	} catch (CertificateEncodingException e) {
    		throw new CapiException("Unable to encode certificate", e);
    	}

    	return JniCapi.createCertContext(encodingType, encodedCert);
            }

    /** <p>Create a Certificate Context structure from a certificate, using
        encoding type 1.  This will create a handle to a CERT_CONTEXT
        structure known to the underlying operating system.</p>

        @param certificate The certificate, which is passed on in its encoded
                           form.
     */
    public static CertContext createCertificateContext(X509Certificate certificate)
    throws CapiException {
        return createCertificateContext(1, certificate);
    }

    /** Construct a CertContext from an already open CertContext handle and
        register it as an open handle.

        @param certContextRef  A reference to an open CertContext
     */
    //  package visibility only...
    CertContext(long certContextRef) {
        super(certContextRef);
        // A zero handle is not registered.
        registerHandle(openContexts, this);
    }
	
	public void close() {
		try {
			if (0 != getHandle()) {
				try {
					// Only a successful native free unregisters and zeroes the context. A
					// CapiException is swallowed and leaves the handle nonzero and still
					// registered, so close can be called again.
					JniCapi.freeCertContext(this);
					unregisterHandle(openContexts, this, false);
					// super.clearHandle is called because this class's own clearHandle would
					// repeat the unregister step.
					super.clearHandle();
				} catch (CapiException e) {
					// Nothing we can do... It happens.  We've done
					// our best and the object will be GC'd.
				}
			}
		} catch (IllegalArgumentException iae) {
			throw iae; // Step out
		}
	}

	private byte[] certBytes = null;

	/** If this CertContext has retrieved the certificate bytes from a
        CERT_CONTEXT (using {@link #initialize()}), this method will return
        those bytes.
     */
	 public byte[] getCertBytes() {
		 // Returns the stored array itself, not a copy. It is null until bytes are loaded or set.
		 return this.certBytes;
	 }

	 void setCertBytes(byte[] certBytes) {
		 this.certBytes = certBytes;
	 }

	 /** Loads the certificate bytes of this context from the native
        CERT_CONTEXT.

     @throws CapiException
      */
     void initialize() throws CapiException {
        // Replaces any bytes already held.
        setCertBytes(JniCapi.getCertBytes(this));
     }

     /** Given a CERT_CONTEXT (loaded in a JTK-managed handle by the operating
            system), retrieve the CERT_CHAIN_CONTEXT for this certificate.

            @param atDate   The date at which the chain is to be built.
            @param store    The certificate store used to build the chain.
            @param flags    Flags passed on when retrieving the chain.
            @return            The {@link CertChainContext}, containing the
               certificate chain.
         */
     public CertChainContext getCertificateChain(Date atDate, CertStore store, int flags)
     throws CapiException {
         return JniCapi.getCertChain(this, atDate, store, flags);
     }

     /** getCertificateProperty is used to retrieve non-standard certificate
        properties using a JTK-managed handle. The value of the property is
        returned directly.

        @return  The property value, or null if the property cannot be found.
        @throws CapiException  Exception thrown on any other failure.
     */
     public Object getCertificateProperty(CertPropertyId propId) throws CapiException {
        // Param check
        try {
            if (propId == null) {
                throw new IllegalArgumentException("The certificate property ID is required (cannot be null)");
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }

        Object prop = null;
        // Rely on JNI to determine the type and return the object itself.
        try {
            // The native side decides the type of the returned object.
            prop = JniCapi.getCertContextProperty(this, propId);
        } catch (CapiException ce) {
            // A missing property (CRYPT_E_NOT_FOUND) is reported as null
            try {
	            // Only not-found maps to null. Every other CapiException reaches the caller, so a
	            // null result never hides a failure.
	            if (ce.getSystemError() == Error.CRYPT_E_NOT_FOUND) {
	                prop = null;
	            } else {
	                // This wasn't the "not found" error... Throw the exception and let
	                // the caller deal with it.
	                throw ce;
	            }
            } catch (IllegalArgumentException iae) {
            	throw iae;  // Step out
            }
        }

        return prop;
     }

     /** setCertificateProperty is used to set non-standard certificate
        properties using a JTK-managed handle.

        <p>For the archived, roaming, rollover-not-allowed, missing cert
        history and no OCSP checking properties a null value is taken as
        {@link Boolean#TRUE}; for all other properties a value is
        required.</p>

        @param property    The property to set in the certificate.
        @param data        The value of the property.
        @throws CapiException  Exception thrown on failure.
     */
    public void setCertificateProperty(CertPropertyId property, Object data)
    throws CapiException {
    	// Param check
    	try {
    		if (property == null) {
    			throw new IllegalArgumentException(
    			"The certificate property ID is required (cannot be null)");
    		}
    	} catch (IllegalArgumentException iae) {
    		throw iae;
    	}

    	// Null is accepted only for the five flag properties below and becomes Boolean.TRUE. For
    	// any other property it is rejected.
    	if (data == null) {
    		if (property == CertPropertyId.CERT_ARCHIVED_PROP_ID
    				|| property == CertPropertyId.EE_CERT_PROP_ROAMING
    				|| property == CertPropertyId.EE_CERT_PROP_ROLLOVER_NOT_ALLOWED
    				|| property == CertPropertyId.EE_CERT_PROP_MISSING_CERT_HISTORY
    				|| property == CertPropertyId.EE_CERT_PROP_NO_OCSP_CHECKING) {
    			data = Boolean.TRUE;
    		} else {
    			throw new IllegalArgumentException(
    			"The certificate property value is required (cannot be null)");
    		}
    	}
    	JniCapi.setCertContextProperty(this, property, data);
    }

    /** deleteCertificateProperty is used to delete certificate properties
        using a JTK-managed handle, by setting the property to null.

        @param property    The property to delete from the certificate.
        @throws CapiException  Exception thrown on failure.
     */
    public void deleteCertificateProperty(CertPropertyId property)
    throws CapiException {
        // Param check
        try {
            if (property == null) {
                throw new IllegalArgumentException(
                "The certificate property ID is required (cannot be null)");
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }

        // Passes null straight to the native call and bypasses setCertificateProperty, which would
        // turn null into TRUE for the flag properties or reject it.
        JniCapi.setCertContextProperty(this, property, null);
    }

    /**
     * The result is a separate CertContext; closing this one does not close it.
     */
    public CertContext duplicate() throws CapiException {
        // Have JNI do the duplication of the context
        CertContext result = JniCapi.duplicateCertContext(this);

        // This new context also requires any bytes that we might have
        byte[] newCertBytes = null;
        if (this.certBytes != null) {
            // The duplicate gets its own copy of the bytes, so changes to one array never show in
            // the other. If no bytes were loaded, it gets null.
            newCertBytes = this.certBytes.clone();
        }
        result.certBytes = newCertBytes;

        // Send back the new CertContext
        return result;
    }

    public void deleteCertificateFromStore() throws CapiException {
        // Does not close or clear this context's handle.
        JniCapi.deleteCertFromStore(this);
    }
}
