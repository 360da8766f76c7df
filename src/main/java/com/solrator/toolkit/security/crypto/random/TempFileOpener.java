package com.solrator.toolkit.security.crypto.random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Creates a temporary file in the system temp directory, used to collect
 * timing data.
 *
 */
class TempFileOpener implements PrivilegedExceptionAction<FileOutputStream> {
  final FileTimingCollector collector;

  TempFileOpener(FileTimingCollector collector) {
    this.collector = collector;
  }

    @Override
    public FileOutputStream run() throws IOException {
      long now;
      String tmpDir = System.getProperty("java.io.tmpdir");

      // Appends the separator only when tmpdir does not already end in one, so no path contains a
      // doubled separator.
      if (!(tmpDir.endsWith("/") || tmpDir.endsWith("\\"))) {
        tmpDir += System.getProperty("file.separator");
      }

      // Keep the file name counter a small non-negative number
      now = System.nanoTime() & 0xEFFFFL;
      collector.tempFile = new File(tmpDir + "jt" + now + ".tmp");
      // createNewFile fails when the name already exists, so the counter is bumped until an unused
      // name is found.
      while(!collector.tempFile.createNewFile()) {
        now++;
        collector.tempFile = new File(tmpDir + "jt" + now + ".tmp");
      }

      return new FileOutputStream(collector.tempFile);
    }
}
