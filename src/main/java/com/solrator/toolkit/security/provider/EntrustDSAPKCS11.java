/*
 * Final subclass adding nothing; it behaves exactly like EntrustDSA.
 */
package com.solrator.toolkit.security.provider;

public final class EntrustDSAPKCS11 extends EntrustDSA {};
