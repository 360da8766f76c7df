/*
 * Holds one DRBGusingSHA512's state; reset and getStatus both lock this object, so a status check
 * cannot interleave with a reset wiping the 111-byte key and value buffers.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.SecureUtils;

/**
 * Holds the state variables of the DRBG.
 */
class DRBGState {
    char statusHigh, statusLow;
    EntropySource entropySource;
    int reseedCounter;
    boolean reseeded;
    long bytesGenerated;
    byte[] key, value;

    DRBGState(DRBGusingSHA512 drbg) {
        this.drbg = drbg;
        key = new byte[111];
        value = new byte[111];
    }

    synchronized void reset() {
        statusHigh = 0;
        reseedCounter = 0;
        reseeded = false;
        bytesGenerated = 0;
        SecureUtils.wipe(key);
        SecureUtils.wipe(value);
        statusLow = 0;
    }

    synchronized int getStatus() {
        // Yields 0 only when both halves equal '\f'; anything else, including the zeros reset
        // leaves, yields -5.
        if ((statusHigh == '\f') && (statusLow == '\f')) {
            return 0;
        } else {
            return -5;
        }
    }

    final DRBGusingSHA512 drbg;
}
