/*
 * Installing this provider registers no algorithms; constructing it calls
 * SecurityEngine.initialize(true), and each new instance repeats that call.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.Version;

import java.security.Provider;

public final class EntrustFIPSInitializer extends Provider
{

    public EntrustFIPSInitializer()
    {

        super("EntrustFIPSInitializer", Version.VERSION_NUMBER, "Entrust Provider for Initializing the toolkit in FIPS mode");

        SecurityEngine.initialize(true);

    }

}
