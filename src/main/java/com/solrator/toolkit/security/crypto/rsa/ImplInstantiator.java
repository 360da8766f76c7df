/*
 * Creates a DigitalSignatureImpl from a class name by reflection, wrapped as a
 * PrivilegedExceptionAction so it can be run through AccessController.doPrivileged.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.PrivilegedExceptionAction;

/** Used to instantiate an implementation of {@link DigitalSignatureImpl} using reflection. */
final class ImplInstantiator implements PrivilegedExceptionAction<DigitalSignatureImpl> {

    final String implClassName;

    ImplInstantiator(final String implClassName) {
        this.implClassName = implClassName;
    }

    @Override
    public DigitalSignatureImpl run() throws Exception {
        // Needs a public no-argument constructor; load, construction and cast failures all surface
        // as exceptions thrown from run.
        return (DigitalSignatureImpl)Class.forName(implClassName).newInstance();
    }

}
