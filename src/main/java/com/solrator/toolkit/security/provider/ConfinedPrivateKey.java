/*
 * Abstract private key that carries an optional X.509 KeyUsage and answers whether signing,
 * decryption or key agreement is permitted. getExportableInstance parses a PKCS#8 PrivateKeyInfo
 * encoding and picks the EC, RSA or DSA subclass by the parsed key's interface. It hands that
 * subclass the arrays from KeyMasker.maskKey rather than the plain encoding. The three permission
 * checks only restrict anything when the usage extension is present and marked critical.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.dsa.DsaConfinedPrivateKey;
import com.solrator.toolkit.security.crypto.ec.EcConfinedPrivateKey;
import com.solrator.toolkit.security.crypto.rsa.RsaConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;

public abstract class ConfinedPrivateKey
	extends SecurePrivateKey {

    private static final long serialVersionUID = 0L;
    
    private KeyUsage keyUsage;

    public ConfinedPrivateKey(final KeyUsage keyUsage) {
	this.keyUsage = keyUsage;
    }

    
    public interface Exportable extends EntrustPrivateKey {
	public EntrustPrivateKey toUnexportableInstance();
        public byte[][] getObfuscated();
    }

    /**
     * Dispatches on the parsed key's type; a null input or any other key type ends in
     * InvalidKeyException naming what was found. In every outcome the finally block wipes the
     * caller's input array, so callers must not reuse it afterwards.
     */
    public static Exportable getExportableInstance(final byte[] privateKeyInfoBytes, final KeyUsage keyUsage)
	throws InvalidKeyException {

	try {
	    java.security.PrivateKey privateKey = null;
	    if (privateKeyInfoBytes != null) {
		privateKey = PrivateKeyInfo.getPrivateKey(privateKeyInfoBytes);
		final byte[][] obfuscated = KeyMasker.maskKey(privateKeyInfoBytes);
		if (privateKey instanceof ECPrivateKey) {
		    return EcConfinedPrivateKey.getExportableInstance(obfuscated, keyUsage);
		}
		else if (privateKey instanceof RSAPrivateKey) {
		    return RsaConfinedPrivateKey.getExportableInstance(obfuscated, keyUsage);
		}
		else if (privateKey instanceof DSAPrivateKey) {
		    return DsaConfinedPrivateKey.getExportableInstance(obfuscated, keyUsage);
		}
	    }
	    throw new InvalidKeyException("Unsupported private key; Found: '" + (privateKey == null ? "null" : privateKey.getClass().getName()) + "', " + "Supported: instances of ['" + ECPrivateKey.class.getName() + "', '"
		+ RSAPrivateKey.class.getName() + "', '"
		+ DSAPrivateKey.class.getName() + "']");
	}
	finally {
	    SecureUtils.wipe(privateKeyInfoBytes);
	}
    }

    @Override
    public final String getType() {
	return "ConfinedPrivateKey";
    }

    public final boolean isSigningAllowed() {
	// An absent or non-critical extension permits everything; with a critical one, signing is
	// allowed when bit 1 or bit 2 is set.
	if (this.keyUsage != null && this.keyUsage.isCritical()) {
	    return this.keyUsage.isSet(1)
		| this.keyUsage.isSet(2);
	}
	else {
	    return true;
	}
    }

    public final boolean isDecryptionAllowed() {
	if (this.keyUsage != null && this.keyUsage.isCritical()) {
	    return this.keyUsage.isSet(4)
		| this.keyUsage.isSet(8);
	}
	else {
	    return true;
	}
    }

    public final boolean isKeyAgreementAllowed() {
	if (this.keyUsage != null && this.keyUsage.isCritical()) {
	    return this.keyUsage.isSet(16);
	}
	else {
	    return true;
	}
    }

    public final KeyUsage getKeyUsage() {
	return this.keyUsage;
    }

    @Override
    public final void delete() {
	destroyCriticalData();
    }
}
