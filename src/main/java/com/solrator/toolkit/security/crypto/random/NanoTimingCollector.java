/*
 * Produces timing samples by spinning on System.nanoTime until the reading changes, returning the
 * elapsed nanoseconds combined by XOR with the spin count.
 */
package com.solrator.toolkit.security.crypto.random;

import java.io.ByteArrayOutputStream;

final class NanoTimingCollector extends TimingEntropyCollector {
  NanoTimingCollector(int minEntropyBits, ByteArrayOutputStream output, long timeLimitMillis) {
    super(minEntropyBits, output, timeLimitMillis);
  }

  @Override
  long nextSample() {
    int i = 0;
    long time1, time2;

    time1 = System.nanoTime();
    // The body runs at least once, so i is at least 1.
    do {
      time2 = System.nanoTime();
      ++i;
    } while(time1 == time2);

    return (time2 - time1) ^ (i << 32);
  }
}
