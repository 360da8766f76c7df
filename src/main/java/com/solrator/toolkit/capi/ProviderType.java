/*
 * Provides provider type constants that register themselves in a static map keyed by their int
 * value. intToProviderType uses this map to turn a number back into the matching shared instance,
 * and it creates and registers one for values not declared here.
 */
package com.solrator.toolkit.capi;

import java.util.HashMap;
import java.util.Map;

public final class ProviderType extends CapiConstants {

    /**
     * This field must stay above the constants. Static initializers run in textual order, and each
     * constructor below writes to this map, which would still be null if it were declared later.
     */
    private static Map<Integer, ProviderType>     s_types = new HashMap<Integer, ProviderType>();

    public static final ProviderType PROV_RSA_FULL = new ProviderType(0x01);
    public static final ProviderType PROV_RSA_SIG = new ProviderType(0x02);
    public static final ProviderType PROV_DSS = new ProviderType(0x03);
    public static final ProviderType PROV_FORTEZZA = new ProviderType(0x04);
    public static final ProviderType PROV_MS_EXCHANGE = new ProviderType(0x05);
    public static final ProviderType PROV_SSL = new ProviderType(0x06);
    public static final ProviderType PROV_RSA_SCHANNEL = new ProviderType(0x0C);
    public static final ProviderType PROV_DSS_DH = new ProviderType(0x0D);
    public static final ProviderType PROV_EC_ECDSA_SIG = new ProviderType(0x0E);
    public static final ProviderType PROV_EC_ECNRA_SIG = new ProviderType(0x0F);
    public static final ProviderType PROV_EC_ECDSA_FULL = new ProviderType(
	    0x10);
    public static final ProviderType PROV_EC_ECNRA_FULL = new ProviderType(
	    0x11);
    public static final ProviderType PROV_DH_SCHANNEL = new ProviderType(0x12);
    public static final ProviderType PROV_SPYRUS_LYNKS = new ProviderType(0x14);
    public static final ProviderType PROV_RNG = new ProviderType(0x15);
    public static final ProviderType PROV_INTEL_SEC = new ProviderType(0x16);
    public static final ProviderType PROV_REPLACE_OWF = new ProviderType(0x17);
    public static final ProviderType PROV_RSA_AES = new ProviderType(0x18);

    public static final ProviderType PROV_ENTRUST_SYMMETRIC = new ProviderType(
	    0x65);

    private ProviderType(final int value) {
	super(value);
	// A later instance with the same value would replace the earlier map entry.
	s_types.put(value, this);
    }

    /**
     * For example, 0x0C returns PROV_RSA_SCHANNEL. 0x30 has no entry, so a new instance is built
     * and registered, and a second call with 0x30 returns that same instance.
     */
    static ProviderType intToProviderType(final int providerType) {
	ProviderType pt = s_types.get(providerType);

	if (pt == null) {
	    // Unknown types get a new instance, which also registers itself.
	    pt = new ProviderType(providerType);
	}

	return pt;
    }

}
