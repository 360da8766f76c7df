package com.solrator.toolkit.capi;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base for wrappers of a native CAPI handle. A handle of 0 means there is none, either never
 * opened or already closed.
 */
abstract public class CapiHandle {
	
    /**
     * Counts only the finalize calls whose close actually cleared the handle.
     */
    static int finalizeCount = 0; 	
    /** Flag to indicate more detailed debugging info should be collected. 
        The creation stack trace will be kept for all open CapiHandles. */
    static boolean extendedDebugging = false;
    
    /** The stack trace captured when this object was created.  This data
        will never be initialized unless {@link #extendedDebugging} was true
        at the time this object was created. */
    Exception creationTrace = null;
    /**
     * The native handle, held as a 64-bit long.
     */
    private transient long handle;
    
    public static void debugInfo() {
        debugInfo(extendedDebugging);
    }
    
    public static void debugInfo(boolean printTrace) {
        System.out.println("Number of calls to finalize() that had non-trivial effect: " + finalizeCount);
        if (finalizeCount != 0) {
            System.out.println("finalize() is used as a last resort to free memory.");
            System.out.println("It is not guaranteed to work for CapiHandle instances.");
            System.out.println("The fact that finalize was used to close handles generally");
            System.out.println("represents a programming error.");
        }
        CryptProvider.printDebugInfo(printTrace);
        CryptKey.printDebugInfo(printTrace);
        CryptHash.printDebugInfo(printTrace);
        CertStore.printDebugInfo(printTrace);

        CertContext.printDebugInfo(printTrace);
        CertChainContext.printDebugInfo(printTrace);
    }

    /**
     * Runs under the collection's lock, as registerHandle and unregisterHandle do. The printed
     * count includes references whose objects were already collected; those are skipped in the
     * listing.
     */
    static void printHandles(boolean printTrace, Collection<Reference<CapiHandle>> openHandles, String type) {
        synchronized (openHandles) {
            System.out.println("Number of " + type + "s that have not been closed: " + openHandles.size());
            System.out.println("Used " + type + " handles:");
            for (Reference<CapiHandle> ref : openHandles) {
                CapiHandle handle = ref.get();
                if (handle != null) {
                    System.out.println(handle.getHandle());
                    if (printTrace && handle.creationTrace != null) {
                        handle.creationTrace.printStackTrace(System.out);
                    }
                }
            }
            System.out.println();
        }
    }

    /** Turns on extended debugging mode for all CapiHandles.  This can allow
        you to collect more information during a finalization. You will find
        out "who" created the handle.  This will generally not be of much use
        unless you are actually having problems with finalization, or if you
        are otherwise interested in debugging CAPI handles.
     
        @param value  Flag that turns extended debugging on.
     */
    public static void setExtendedDebugging(boolean value) {
        extendedDebugging = value;
    }

    static void registerHandle(Collection<Reference<CapiHandle>> openHandles, CapiHandle handle) {
    	// A zero handle is never tracked.
    	if (handle.getHandle() != 0) {
            synchronized (openHandles) {
                openHandles.add(new WeakReference<CapiHandle>(handle));
            }
    	}
    }
    
    static void unregisterHandle(Collection<Reference<CapiHandle>> openHandles, CapiHandle handle, boolean setNull) {
    	if (0 != handle.getHandle()) {
            synchronized (openHandles) {
                // Weak references compare by identity, so the entry is found through its referent
                // rather than removed by value. Only the first match is removed.
                for (Iterator i = openHandles.iterator(); i.hasNext();) {
                    Reference<CapiHandle> ref = (Reference) i.next();
                    if (ref.get() == handle) {
                        i.remove();
                        break;
                    }
                }
            }
            // Clearing happens last. Once the handle is 0, a later unregister call does nothing.
            if (setNull) {
                handle.clearHandle();
            }
    	}
    }
    
    CapiHandle(final long reference) {
        handle = reference;
        if (extendedDebugging) {
            // This Exception only records the stack at construction; it is never thrown.
            creationTrace = new Exception();
        }
    }
    
    public abstract void close();
    
    protected long getHandle() {
    	return handle;
    }
    
    protected void clearHandle() {
        this.handle = 0L;
    }
    
    public boolean equals(Object obj) {
        boolean retVal = false;
        
        if (this == obj) {
            retVal = true;
        } else if (obj == null || this.getClass() != obj.getClass()) {
            retVal = false;
        } else {
            CapiHandle other = (CapiHandle) obj;
            // Two instances of the same class are equal when their native handles match, so two
            // closed ones (both 0) compare equal.
            retVal = this.getHandle() == other.getHandle();
        }
        
        return retVal;
    }
	
    public int hashCode() {
        // Uses the low 32 bits of the handle; equal handles give equal hashes, as equals requires.
        return (int) this.handle;
    }
    
    protected void finalize() throws Throwable {
        // As a last resort, close the handle.
    	// A CapiHandle should never be finalized: it should be closed manually
        final long handleBefore = handle;
		// Comparing the handle before and after close shows whether finalize had to free something
		// its owner never closed.
		try {
            // Close the handle
            this.close();
            
            // If the handle has changed we know we had to clean up a handle.
            if (handleBefore != handle) {
                finalizeCount++;
            }
        } catch (Throwable t) {
            throw t;
        }
    }
}
