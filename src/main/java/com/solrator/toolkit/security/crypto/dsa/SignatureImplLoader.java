/*
 * Instantiates a signature implementation by reflection from a class name, packaged as a
 * privileged action for AccessController.doPrivileged.
 */
package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.PrivilegedExceptionAction;

/**
 * Instantiates the specified DSA signature implementation class.
 */
final class SignatureImplLoader implements PrivilegedExceptionAction<DigitalSignatureImpl>
{
    final String implClassName;
    
    SignatureImplLoader(String implClassName) { this.implClassName = implClassName; }
    /**
     * Needs a no-argument constructor; lookup, construction or cast failures propagate as
     * exceptions.
     */
    @Override
    public DigitalSignatureImpl run() throws Exception { return (DigitalSignatureImpl) Class.forName(this.implClassName).newInstance(); }
}
