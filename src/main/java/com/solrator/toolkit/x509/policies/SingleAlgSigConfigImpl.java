/*
 * Provides a concrete SingleAlgSigConfig that adds no behaviour and passes each constructor
 * argument unchanged to the superclass.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

class SingleAlgSigConfigImpl extends EntrustSigConfig.SingleAlgSigConfig {

	SingleAlgSigConfigImpl(String instancename, String defaultSigAlg, ObjectID defaultOID, AlgorithmParameterSpec defaultAlgParamSpec, ObjectID defaultDigestOID, int caKeyUsage){
		super(instancename, defaultSigAlg, defaultOID, defaultAlgParamSpec, defaultDigestOID, caKeyUsage);
	}
}
