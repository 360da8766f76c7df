package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.PrivilegedExceptionAction;

/**
 * Instantiates the named ECDSA signature implementation class.
 */
final class SignatureInstantiationAction implements PrivilegedExceptionAction<DigitalSignatureImpl> {

    /**
     * Fully qualified name; the class needs a no-argument constructor this package can reach.
     */
    final String className;

    SignatureInstantiationAction(String className) {
        this.className = className;
    }

    /**
     * A missing class, a failing constructor or a class of the wrong type surfaces as an
     * exception from run.
     */
    @Override
    public DigitalSignatureImpl run() throws Exception {
        // A class of the wrong type fails the cast with ClassCastException; a constructor failure
        // arrives wrapped in InvocationTargetException.
        return (DigitalSignatureImpl) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
