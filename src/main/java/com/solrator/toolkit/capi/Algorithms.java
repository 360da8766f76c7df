package com.solrator.toolkit.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the different ALG_ID values that are returned by certain 
 * CAPI methods.  Every instance registers itself by its value so that it can
 * be looked up again from a raw ALG_ID.
 */

public abstract class Algorithms extends CapiConstants 
{
	/**
	 * Declared before the static block, so the map already exists when the subclass constants
	 * below register themselves.
	 */
	static private Map<Integer,Algorithms> instances = new HashMap<Integer,Algorithms>();

    static  {
        // ensure the map is initialized before performing our first
        // by value lookup
        KeyExchangeAlgorithms kxA = KeyExchangeAlgorithms.CALG_RSA_KEYX;
        // Each reference forces one subclass to initialize, which runs its constructors and fills
        // the map.
        SignatureAlgorithms sA = SignatureAlgorithms.CALG_DSS_SIGN;
        HashAlgorithms hA = HashAlgorithms.CALG_MD2;
        DataEncryptionAlgorithms denA = DataEncryptionAlgorithms.CALG_RC4;
    }

    /**
     * Constructor.  Should only be called by implementing classes.  It
     * registers this instance under its value.
     */
    Algorithms(final int value) {
        super(value);
        // A later instance with the same value replaces the earlier entry.
        instances.put(Integer.valueOf(value), this);
    }

    static Algorithms intToAlgorithm(int value) {
    	// Returns null for a value that was never registered.
    	return instances.get(Integer.valueOf(value));
    }
}
