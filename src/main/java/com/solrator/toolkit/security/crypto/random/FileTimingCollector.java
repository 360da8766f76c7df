package com.solrator.toolkit.security.crypto.random;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * Generates timing data by measuring how long writes to a temporary file
 * take.
 */
class FileTimingCollector extends TimingEntropyCollector {
  private FileOutputStream tempStream;
  File tempFile;

  FileTimingCollector(int minEntropyBits, ByteArrayOutputStream output, long timeLimitMillis) {
    super(minEntropyBits, output, timeLimitMillis);

    // Initialize the temp file used to collect timing data.
    try {
      tempStream = AccessController.doPrivileged(new TempFileOpener(this));
    }
    catch(Throwable t) {
      // If the temp file cannot be opened, a 1 ms limit makes collection stop almost at once, with
      // every sample being 0.
      this.timeLimitMillis = 1;
    }
  }

  @Override
  long nextSample() {
    // Without a stream every sample is 0, which keeps the entropy estimate low.
    if (tempStream == null) return 0;

    int i = 0;
    long time1, time2;

    time1 = System.nanoTime();
    do {
      try {
        tempStream.write(i);
        tempStream.flush();
      }
      catch(Throwable e) {
      }
      time2 = System.nanoTime();
      ++i;
    } while (time1 == time2);

    // i is an int, so i << 32 shifts by 0 and XORs the raw count into the low bits.
    return (time2 - time1) ^ (i << 32);
  }

  @Override
  void onFinished() {
    if (tempStream != null) {
      try {
        tempStream.close();
      } catch(IOException e) {
        // Ignore any failures to close the temporary file.
      }

      // The file is only deleted when it was opened, which happens only when a stream exists.
      if(tempFile != null)
        tempFile.delete();
    }
  }
}
