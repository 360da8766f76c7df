/*
 * Non-exportable copy of an exportable confined EC key, reusing its key parts, usage and
 * parameters.
 */
package com.solrator.toolkit.security.crypto.ec;

final class UnexportableEcConfinedPrivateKey extends EcConfinedPrivateKey {

	private static final long serialVersionUID = 0L;
	
	UnexportableEcConfinedPrivateKey( ExportableEcConfinedPrivateKey key  )
	{
		super( key.keyParts, key.getKeyUsage() );
		params = key.params;
	}

}
