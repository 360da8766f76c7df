/*
 * Base for revocation stores that look up CRLs: each store keeps the ValidationInfo given at
 * construction and an offline-lookup flag, while subclasses supply the CRL search by type and
 * names and a name. Trace output goes through one shared log, prefixed by the subclass's
 * getLogPrefix.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.Collection;

/**
 * Internal base class for accessing a revocation store.
 * A revocation store requires a ValidationInfo object.
 */
public abstract class RevocationStore {
	/**
	 * Shared across the package; InternalCRL also traces through this log.
	 */
	static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation", "Revocation");

	protected ValidationInfo m_validationInfo;

	protected boolean m_enableOfflineLookup = false;

	final void trace(String statement) {
		log.trace(getLogPrefix() + ": " + statement);
	}

	final void trace(String statement, Throwable throwable) {
		log.trace(getLogPrefix() + ": " + statement, throwable);
	}

	/**
	 * Subclasses override this; with the default empty prefix, a trace line starts with ": ".
	 */
	String getLogPrefix() {
		return "";
	}

	protected RevocationStore(ValidationInfo validationInfo) {
		if(validationInfo == null) {
			throw new IllegalArgumentException("'validationInfo' cannot be null");
		}
		this.m_validationInfo = validationInfo;
	}

	protected abstract GeneralName getCrlsByType(Collection results, CRLType type, GeneralNames names) throws CertificationException;

	protected abstract String getName();

	public void enableOfflineLookup(boolean enableOfflineLookup) {
		m_enableOfflineLookup = enableOfflineLookup;
	}
}
