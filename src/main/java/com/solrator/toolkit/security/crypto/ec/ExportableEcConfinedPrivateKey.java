/*
 * Confined EC private key that can hand out its stored key parts or turn into the unexportable
 * form. Construction decodes the parts once to read the curve parameters.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

final class ExportableEcConfinedPrivateKey extends EcConfinedPrivateKey implements ConfinedPrivateKey.Exportable {

	private static final long serialVersionUID = 0L;
	
	ExportableEcConfinedPrivateKey( byte[][] obfuscatedKeyParts, KeyUsage keyUsage )
		    	   throws InvalidKeyException
	{
		super( obfuscatedKeyParts, keyUsage );
		
		// The decoded DER is wiped in finally, so it is cleared even if EcPrivateKey rejects it
		// and the constructor throws.
		byte[] keyInDer = unmaskKey( obfuscatedKeyParts );
		EcPrivateKey key;
		try {
			key = new EcPrivateKey( keyInDer );
			params = key.getParams();
		} finally {
			SecureUtils.wipe( keyInDer );
			keyInDer = null;
		}
	}

	@Override
	public byte[][] getObfuscated() {

		return keyParts;
	}

	@Override
	public ConfinedPrivateKey toUnexportableInstance() {

		return new UnexportableEcConfinedPrivateKey(this);
	}

}
