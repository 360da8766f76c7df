package com.solrator.toolkit.security.crypto.random;

/**
 * Used to collect information for timing data analysis.
 */
class SampleBin {
  long value;
  long count;

  final TimingEntropyCollector collector;

  /**
   * Private, so construction goes through the marker overload.
   */
  private SampleBin(TimingEntropyCollector collector) {
    this.collector = collector;
  }

  SampleBin(TimingEntropyCollector collector, ConstructorMarker marker) {
    this(collector);
  }
}
