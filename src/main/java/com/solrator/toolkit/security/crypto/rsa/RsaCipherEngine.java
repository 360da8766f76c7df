/*
 * Declares the two steps each RSA engine implements: initEngine binds a key and a
 * signing-or-decrypting mode, and afterwards processBlock runs that operation on the byte range
 * bytes[offset, offset+length) and returns its result.
 */
package com.solrator.toolkit.security.crypto.rsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

abstract class RsaCipherEngine
{

	abstract byte[] processBlock(byte[] bytes, int offset, int length) throws BadPaddingException, IllegalBlockSizeException;

	abstract void initEngine(boolean signing, Key key, AlgorithmParameterSpec ralgp, SecureRandom sr, String str) throws InvalidKeyException, InvalidAlgorithmParameterException;

}
