package com.solrator.toolkit.security.crypto.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * RSA signer class hierarchy support.
 */
abstract class RsaSignerBase {

    /**
     * See subclass implementations for details.
     */
    abstract int initSign(Key privateKey) throws InvalidKeyException;

    /**
     * See subclass implementations for details.
     */
    abstract int initVerify(Key publicKey) throws InvalidKeyException;

    /**
     * See subclass implementations for details.
     */
    abstract byte[] sign(byte[] buf, SecureRandom random) throws SignatureException;

    /**
     * See subclass implementations for details.
     */
    abstract byte[] signParts(byte[] buf1, byte[] buf2, SecureRandom random) throws SignatureException;

    /**
     * See subclass implementations for details.
     */
    abstract byte[] recover(byte[] sig) throws SignatureException;

    /**
     * See subclass implementations for details.
     */
    abstract boolean verify(byte[] sig, byte[] buf1, byte[] buf2) throws SignatureException;

    /**
     * See subclass implementations for details.
     */
    abstract void reset() throws SignatureException;

}
