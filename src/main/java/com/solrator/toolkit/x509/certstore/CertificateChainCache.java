package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.util.Hashtable;

/**
 * This class caches chains indexed by the root certificate.
 */
class CertificateChainCache
{
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.x509.certstore.b", "CertificateChains");

    /**
     * The Hashtable is keyed by the last certificate of each chain, which addChain treats as the
     * root.
     */
    private Hashtable chains = new Hashtable(5, (float) .75);

    /**
     * This flag is static, so requestClear marks every instance; each instance clears itself on
     * its next access.
     */
    private static boolean clearPending = false;

    /**
     * Retrieves the cached chain indexed by the given certificate.
     */
    synchronized X509Certificate[] getChain(X509Certificate certID)
    {

        // A pending clear empties the cache and reports a miss, even if the chain was present
        // before the clear.
        if (clearPending)
        {
            clearChains();
            return null;
        }

        return (X509Certificate[]) chains.get(certID);
    }

    /**
     * Adds a chain to this chain cache. This chain is then indexed by the root certificate in that
     * chain.
     */
    synchronized void addChain(X509Certificate[] chain)
    {

        // The chain given while a clear is pending is dropped, not stored after the clear.
        if (clearPending)
        {
            clearChains();
            return;
        }

        // The chain must be non-empty; an empty array throws ArrayIndexOutOfBoundsException here.
        X509Certificate key = chain[chain.length - 1]; // Root of the chain
        X509Certificate[] current = (X509Certificate[]) chains.get(key);

        // Only replace a cached chain with a shorter one
        if (current == null || current.length > chain.length)
            chains.put(key, chain);
    }

    /**
     * Removes the chain indexed by the given certificate from this chain cache.
     */
    synchronized void removeChain(X509Certificate certID)
    {
        if (clearPending)
        {
            clearChains();
            return;
        }

        if (certID == null)
            return;

        chains.remove(certID);
    }

    private synchronized void clearChains()
    {
        log.trace("Clearing " + chains.size() + " chains.", TraceLevel.FINE);

        // Resetting the static flag here means that, for two instances, only the first one
        // accessed after requestClear is cleared.
        clearPending = false;
        chains.clear();
    }

    static synchronized void requestClear()
    {
        clearPending = true;
    }

    synchronized boolean isEmpty()
    {
        if (clearPending)
        {
            clearChains();
            return true;
        }

        return chains.isEmpty();
    }

    static synchronized void logChain(X509Certificate[] chain, TraceLog log)
    {
        if (chain == null)
            return;

        if (chain.length < 1)
            return;

        int chainLength = chain.length;
        X509Certificate anX509Cert;

        // Every entry except the last gets a trailing "==>", so a three-certificate chain logs as
        // [0]==>, [1]==>, [2].
        for (int i = 0; i < chainLength; i++)
            if (i < (chainLength - 1))
            {
                anX509Cert = chain[i];
                log.trace("[" + i + "]:" + "[" + CertNode.describe(anX509Cert) + "]" + "==>");
            }
            else
            {
                anX509Cert = chain[i];
                log.trace("[" + i + "]:" + "[" + CertNode.describe(anX509Cert) + "]");
            }

        log.trace("");
    }
}
