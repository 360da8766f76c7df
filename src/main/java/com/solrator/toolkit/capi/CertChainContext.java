package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A wrapper around CERT_CHAIN_CONTEXT (or a handle to one).  This object
    contains a list of {@link CertContext}s that was contained in the actual
    chain.  The {@link CertContext}s in this list do not hold native handles,
    since only the certificate bytes are copied into JTK memory space.

    <p>These objects have a finalizer so that the underlying
    CERT_CHAIN_CONTEXT can be released at garbage collection.</p>
 */
public class CertChainContext extends CapiHandle {
    /**
     * Weak references to chains still open, listed by printDebugInfo.
     */
    private static Set<Reference<CapiHandle>> openChains = new HashSet<Reference<CapiHandle>>();
    
    static void printDebugInfo(boolean printTrace) {
        printHandles(printTrace, openChains, "CertChainContext");
    }
    
    private List<CertContext> certs;
  

    CertChainContext(final long reference) {
        // Pass on the data to CapiHandle
        super(reference);

        // Initialize our members
        certs = new ArrayList<CertContext>();

        // Registered only when the handle is nonzero.
        registerHandle(openChains, this);
    }
    
    public void close() {
    	if (0 != getHandle()) {
            // The chain is freed natively before it is unregistered and zeroed. After that the
            // handle is 0, so a second close does nothing.
            JniCapi.freeCertChain(this);
            unregisterHandle(openChains, this, true);
    	}
    }

    /** Add a cert to the chain.  This method assumes JTK code is constructing
        the list based on items returned from {@link JniCapi#getCertChain}.
        Only the certificate bytes are kept; the handle is cleared.
     */
    protected void addCertToChain(long certHandle) {
        // A certificate whose bytes cannot be loaded is left out of the chain without any error.
        CertContext context = new CertContext(certHandle);
        try {
            // The bytes are copied while the handle is still valid. The following clearHandle
            // drops the context from the open-context list and zeroes it without a native free, so
            // this entry's close does nothing later.
            context.initialize();
            // Clear the handle without freeing the native context...
            context.clearHandle();
            
            certs.add(context);
        } catch (CapiException exp) {
            // If there was a problem adding it in, we don't care and we don't
            // add this to the chain
        }
    }

    /** Get a List of CertContext objects that contains certificates taken
        from the underlying system's CERT_CHAIN_CONTEXT.  Each of the
        CertContext objects HAS BEEN COPIED into memory under JTK control, and
        the actual handle to the CERT_CONTEXT structure in CAPI is not
        present.  This means if you, for example, modify a CertContext found
        in the returned List, the underlying datatypes won't actually know
        about this modification.  Likewise, if you modify a CertContext
        contained within this object, the CertChainContext IS NOT RECALCULATED.
     */
    public List<CertContext> getCertChain() {
        // A read-only view over the live list, not a snapshot.
        return Collections.unmodifiableList(certs);
    }
}
