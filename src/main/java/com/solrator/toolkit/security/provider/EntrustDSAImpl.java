/*
 * Final subclass adding nothing; it signs through DsaWithSha1Signature like EntrustDSA.
 */
package com.solrator.toolkit.security.provider;

public final class EntrustDSAImpl extends EntrustDSA {};
