package com.solrator.toolkit.security.crypto.random;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

abstract class TimingEntropyCollector implements Runnable {
  private long[] samples = new long[128];
  private List<SampleBin> bins = new LinkedList<SampleBin>();
  private int sampleCount;
  private long maxBinCount;
  private double entropyEstimate;
  private int minEntropyBits;
  private ByteArrayOutputStream output;
  long timeLimitMillis;

  TimingEntropyCollector(int minEntropyBits,
      ByteArrayOutputStream output,
      long timeLimitMillis) {
    this.minEntropyBits = minEntropyBits;
    this.output = output;
    this.timeLimitMillis = timeLimitMillis;
  }

  /**
   * Returns a timing sample.
   */
  abstract long nextSample();

  /**
   * Hook that runs after the samples are written, letting subclasses free resources.
   */
  void onFinished() {};

  int getEntropyEstimate() {
    return (int) entropyEstimate;
  }

  @Override
  public void run() {
    SampleBin  temp = null;
    long binValue, timeLimitTimestamp;
    double minEntropy = (double) minEntropyBits;

    // Generate samples until we reach the required amount of entropy or we
    // exceed the specified time limit.
    timeLimitTimestamp = System.currentTimeMillis() + timeLimitMillis;
    do {
      long sample = nextSample();

      // Expand sample array as needed.
      if(sampleCount >= samples.length) {
        // The array doubles in size when full; the old array is zeroed before it is dropped.
        long[] temp2 = new long[samples.length * 2];
        System.arraycopy(samples, 0, temp2, 0, samples.length);
        Arrays.fill(samples, 0);
        samples = temp2;
      }

      // Store the sample.
      samples[sampleCount] = sample;
      ++sampleCount;

      // Add sample to bin and recalculate the entropy estimate.
      boolean               found = false;
      ListIterator<SampleBin> iterator;
      iterator = bins.listIterator();

      // Bins are kept sorted by value, so the scan stops at the first bin that is equal to or
      // larger than the sample.
      while(iterator.hasNext()) {
        temp = iterator.next();
        binValue = temp.value;

        if(binValue >= sample) {
          if(binValue == sample) {
            temp.count += 1;
            found = true;
          } else {
            iterator.previous();
          }

          break;
        }
      }

      if(!found) {
        temp = new SampleBin(this, null);
        temp.count = 1;
        temp.value = sample;
        // When the loop broke on a larger bin, the cursor was stepped back before that bin, so add
        // places the new bin ahead of it.
        iterator.add(temp);
      }

      if(temp.count > maxBinCount) {
        maxBinCount = temp.count;
      }

      // This is a min-entropy estimate per sample, scaled by the sample count and divided by 128.
      // Example: 100 samples with a largest bin of 25 gives 100*2/128, about 1.56.
      entropyEstimate =
        ((double) sampleCount)
        * (-Math.log10(((double) maxBinCount) /
              ((double) sampleCount))
            / (128 * Math.log10(2)));
    } while((entropyEstimate < minEntropy)
        && ((timeLimitMillis == 0)
          || (timeLimitTimestamp > System.currentTimeMillis())));

    // Write all the samples out as bytes.
    for (int i = 0; i < sampleCount; i++) {
      long curr = samples[i];
      output.write((byte)(curr >>> 56));
      output.write((byte)(curr >>> 48));
      output.write((byte)(curr >>> 40));
      output.write((byte)(curr >>> 32));
      output.write((byte)(curr >>> 24));
      output.write((byte)(curr >>> 16));
      output.write((byte)(curr >>>  8));
      output.write((byte)curr);
    }

    onFinished();
  }
}
