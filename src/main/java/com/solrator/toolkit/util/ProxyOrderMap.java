/*
 * Maps each ProxyOrder constant's ordinal to a fixed number from 1 to 4. Each assignment catches
 * NoSuchFieldError, so a missing constant leaves its slot at 0 instead of failing class
 * initialization.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.smproxy.ProxyOrder;

class ProxyOrderMap
{
    /**
     * Sized from the enum at load time, so any unlisted constant maps to 0.
     */
    static final int[] ordinals = new int[ProxyOrder.values().length];
    static
    {
        try
        {
            ordinals[ProxyOrder.PROXYFIRST.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex)
        {
        }
        try
        {
            ordinals[ProxyOrder.PROXYLAST.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex)
        {
        }
        try
        {
            ordinals[ProxyOrder.ALWAYSPROXY.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex)
        {
        }
        try
        {
            ordinals[ProxyOrder.NEVERPROXY.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex)
        {
        }
    }
}
