/*
 * Maps each ProxyOrder constant, by ordinal, to a fixed code from 1 to 4 for use in switch
 * statements. Each assignment is guarded, so a constant missing at run time is skipped.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.smproxy.ProxyOrder;

class ProxyOrderSwitchMap {
    /**
     * The array is sized from ProxyOrder.values(), so any constant not assigned below keeps code
     * 0.
     */
    static final int[] PROXY_ORDER_CODES = new int[ProxyOrder.values().length];

    static {
        try {
            PROXY_ORDER_CODES[ProxyOrder.PROXYFIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            PROXY_ORDER_CODES[ProxyOrder.PROXYLAST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            PROXY_ORDER_CODES[ProxyOrder.ALWAYSPROXY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            PROXY_ORDER_CODES[ProxyOrder.NEVERPROXY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

    }
}
