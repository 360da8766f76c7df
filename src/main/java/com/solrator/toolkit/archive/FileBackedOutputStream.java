package com.solrator.toolkit.archive;

import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An output stream that keeps data in memory up to a set size and then continues in a series of
 * temporary files, each capped at sizeLimit. For example, with memory 1 and sizeLimit 2, the first
 * 1 MB stays in memory and each following 2 MB goes to a new file.
 */
class FileBackedOutputStream extends OutputStream
{
  /**
   * This constant field defines the size of the buffer that is used by
   * the file backed output stream when working with files from the file
   * system. A {@link BufferedOutputStream } is used to buffer write
   * operations to the temporary storage files. This constant field is
   * used to provide the buffer size of this buffered stream. The value
   * of this field is {@value}.
   *
   */
  public static final int BUFFER_SIZE = 8192;

  /**
   * This field contains a <code>ByteArrayOutputStream</code> that is
   * used as the memory storage buffer supported by the file backed
   * output stream.
   *
   */
  private ExposedByteArrayOutputStream memory;

  /**
   * This field contains a reference to the <code>OutputStream</code> in
   * the containment hierarchy that is used as the targe for output
   * operations to the file backed output stream. This reference may
   * reference a memory based stream or a stream writing to the
   * temporary storage files on the file system.
   *
   */
  private OutputStream out;

  /**
   * This field stores the total number of bytes that have been written
   * to the file backed output stream instance. If multiple temporary
   * storage files are in use this field represents the total number of
   * bytes written to all files.
   *
   */
  private long bytesWritten;

  /**
   * This field stores the allotted file prefix for the set of
   * temporary storage files that will be written to for this stream.
   * For every temporary storage file that is opened this prefix will be
   * used as the start of the file name.
   *
   */
  private String filePrefix;

  /**
   * This field stores the allotted file suffix for the set of
   * temporary storage files that will be written to for this stream.
   * For every temporary storage file that is opened this suffix will be
   * used as the end of the file name.
   *
   */
  private String fileSuffix;

  /**
   * This field stores the directory that will contain the temporary
   * storage files written to by this object. A significant amount of
   * data be written to this location.
   *
   */
  private File directory;

  /**
   * This field stores the size limit for each of the temporary storage
   * files that will be used on the file system for this object.
   *
   */
  private long sizeLimit;

  /**
   * This field maintains the list of all available temporary storage
   * files for this stream. The files aggregated in this list may be
   * added back to the file backed input stream when required.
   *
   */
  private List files;

  /**
   * This field stores the amount of allocated space remaining before
   * definitely needing to open a new file for writing when it comes to
   * that.
   *
   */
  private long remaining;

  /**
   * Default constructor for the file backed output stream command.
   *
   * @param               memory              The size of the in memory
   *                                          buffer used for temporary
   *                                          storage of data. The size
   *                                          is interpreted as the
   *                                          number of megabytes
   *                                          available.
   * @param               sizeLimit           The size limit of each of
   *                                          the temporary storage
   *                                          files that will be used on
   *                                          the file system. The size
   *                                          is interpreted as the
   *                                          number of megabytes
   *                                          available.
   * @param               directory           The directory that will
   *                                          contain the temporary
   *                                          storage files written to
   *                                          by this object. This can
   *                                          be set to
   *                                          <code>null</code> to
   *                                          default to the standard
   *                                          temporary directory of
   *                                          the operating system as
   *                                          used as the system
   *                                          default by
   *                                          <code>File.createTempFile()</code>.
   * @param               filePrefix          The file prefix that will
   *                                          be used when naming
   *                                          temporary files. This
   *                                          name must be at least
   *                                          three characters long and
   *                                          must not be
   *                                          <code>null</code>.
   * @param               fileSuffix          The file suffix that will
   *                                          be used when naming
   *                                          temporary files. This may
   *                                          be set to
   *                                          <code>null</code> to
   *                                          default to the standard
   *                                          <I>.tmp</I> that is used
   *                                          by the JDK.
   */
  FileBackedOutputStream(int memory, int sizeLimit, File directory, String filePrefix, String fileSuffix)
  {
    // Ensure that the memory buffer will fit within an addressable
    // constraint.
    if (memory > (Integer.MAX_VALUE >> 20)) {
      // A value of Integer.MAX_VALUE >> 20 is 2047. Any larger count of megabytes would overflow
      // the int shift done below.
      throw (new IllegalArgumentException("Memory storage size is too large; maximum addressable memory size exceeded"));
    }
    if (memory < 0) {
      // A negative memory size becomes 0, so remaining starts at 0 and the first write opens a
      // file at once.
      memory = 0;
    }
    // Ensure that a valid size limitation has been provided
    try {
      if (sizeLimit < 1) {
        throw (new IllegalArgumentException("The size limit of the temporary storage files must be at least 1 MB"));
      }
      this.sizeLimit = sizeLimit;
      // The shift happens on the long field, so large megabyte counts do not overflow. For
      // example, 4096 becomes 4294967296 bytes.
      this.sizeLimit <<= 20;
    } catch (IllegalArgumentException ex1) {
      throw ex1;
    }
    // Ok, its safe to save the directory we will be using for temporary
    // files now.
    if (directory != null) {
      if (!directory.isDirectory()) {
        throw (new IllegalArgumentException("The directory where temporary storage files will be written  '" + directory.getAbsolutePath() + "' must represent a directory that exists on the system"));
      }
      // The read and write check on the directory is made only when Util.doCheckWritePermission()
      // returns true.
      if (Util.doCheckWritePermission()) {
        try {
          if ((!directory.canRead()) || (!directory.canWrite())) {
            throw (new IllegalArgumentException("The directory where temporary storage files will be written  '" + directory.getAbsolutePath() + "' must permit read and write operations"));
          }
        } catch (IllegalArgumentException ex1) {
          throw ex1;
        }
      }
      this.directory = directory;
    }
    // Ensure that a valid file prefix for temporary files has been
    // provided.
    try {
      if (filePrefix == null) {
        throw (new IllegalArgumentException("The storage file prefix cannot be null"));
      }
      // File.createTempFile rejects prefixes shorter than three characters, so checking here fails
      // early with a clearer message.
      if (filePrefix.length() < 3) {
        throw (new IllegalArgumentException("The storage file prefix must be at lease three characters long"));
      }
    } catch (IllegalArgumentException ex1) {
      throw ex1;
    }
    this.filePrefix = filePrefix;
    // A null suffix is passed on to File.createTempFile as it is.
    this.fileSuffix = fileSuffix;
    files = new LinkedList();
    // The file backed output stream will always default to using an
    // in-memory buffer in which data will be stored unless it becomes
    // larger than the specified buffer size limit. So new up this
    // in-memory storage buffer now.
    int buffer = (memory << 20);
    this.memory = new ExposedByteArrayOutputStream(this, buffer);
    this.out = this.memory;
    // Init the amount of space that is left available to write to
    // before needing to open a temporary room.
    this.remaining = buffer;
  }

  /**
   * Writes a byte to the output stream. The write operation must write
   * data to, block or signal an error for the byte.
   * <P>
   * Data will be written to the in memory storate buffer initially. Once
   * the in memory buffer or the current temporary storage file is full,
   * a new temporary storage file is opened before the byte is written.
   *
   * @param             b                 The byte that will be written
   *                                      to the stream.
   * @exception         IOException       If an I/O error occurs while
   *                                      writing to or closing an
   *                                      internal stream.
   */
  public void write(int b) throws IOException
  {
    // Ensure that the stream hasn't been closed and we are still able
    // to write to it.
    try {
      if (out == null) {
        throw (new IOException("This output stream is closed; it cannot perform output operations"));
      }
    } catch (IOException ex1) {
      throw ex1;
    }
    // As soon as the memory storage buffer has run out of room we need
    // to roll over the data to a temporary storage file.
    try {
      // Rollover waits until the next byte actually arrives, so a file is never created for data
      // that is never written.
      if (remaining == 0) {
        openNewFile();
      }
    } catch (IOException ex1) {
      throw ex1;
    }
    // We know that we have some memory available, just write next byte
    // and decrement the remaining space.
    out.write(b);
    bytesWritten++;
    remaining--;
  }

  /**
   * Writes all of the bytes from the specified array of bytes to the
   * output stream. Each byte in the byte array must be written to the
   * output stream, blocking if data cannot be immediately written to
   * the stream (to meet interface requirements), before returning from
   * the method. An <code>IOException</code> may be thrown should the
   * write cause an error.
   * <P>
   * This is an invocation of the canonical multiple-byte write method.
   *
   * @param             buffer            The buffer containing data that
   *                                      will be written to the stream.
   * @exception         IOException       If an I/O error occurs while
   *                                      writing to or closing an
   *                                      internal stream.
   */
  public void write(byte[] buffer) throws IOException
  {
    // Just shift it off to the canonical multiple byte write method.
    write(buffer, 0, buffer.length);
  }

  /**
   * Writes the specified number of bytes from the specified array of
   * bytes to the output stream. A number of bytes equal to
   * <code>length</code> bytes must be written to the output stream,
   * starting at the byte at position <code>start</code> in the arrya.
   * Blocking will occur if data cannot be immediately written to the
   * stream (to meet interface requirements), before returning from the
   * method. An <code>IOException</code> may be thrown should the write
   * cause an error.
   * <P>
   * If the data does not fit into the space remaining in the current
   * output, it is split across the current output and one or more new
   * temporary storage files.
   *
   * @param             buffer            The buffer containing data that
   *                                      will be written to the stream.
   * @param             position          The position that will start
   *                                      the write; data prior to this
   *                                      point will not be written.
   * @param             length            The number of bytes to write
   *                                      from the array.
   * @exception         IOException       If an I/O error occurs while
   *                                      writing to or closing an
   *                                      internal stream.
   */
  public void write(byte[] buffer, int position, int length) throws IOException
  {
    // Ensure that the stream hasn't been closed and we are still able
    // to write to it.
    try {
      if (out == null) {
        throw (new IOException("This output stream is closed; it cannot perform output operations"));
      }
    } catch (IOException ex1) {
      throw ex1;
    }
    // As soon as the memory storage buffer has run out of room we need
    // to roll over the data to a temporary storage file.
    try {
      if (remaining == 0) {
        openNewFile();
      }
    } catch (IOException ex1) {
      throw ex1;
    }
    // Check to see if the current output has enough space to satisfy
    // the write. If it does, then just write the data now and return.
    try {
      // A length of 0 takes this path and writes nothing.
      if (length <= remaining) {
        out.write(buffer, position, length);
        bytesWritten += length;
        remaining -= length;
        return;
      }
    } catch (IOException ex1) {
      throw ex1;
    }
    // In order to split the data in a controlled way we can only write
    // as much as we have remaining to write to the current output.
    out.write(buffer, position, (int)remaining);
    bytesWritten += remaining;
    // Adjust the offset for the amount of data written and the
    // remaining amount of data that will now be written.
    position += remaining;
    length -= remaining;
    remaining = 0;
    // Write the remaining data; a new file will be opened for it.
    write(buffer, position, length);
  }

  /**
   * Flushes the output stream ensuring that all the data is written out
   * to the stream. Blocking will occur while data is being written.
   *
   * @exception         IOException       If an I/O error occurs while
   *                                      writing to or closing an
   *                                      internal stream.
   */
  public void flush() throws IOException
  {
    try {
      out.flush();
    } catch (IOException ex1) {
      throw ex1;
    }
  }

  /**
   * Closes the output stream currently being written to, which is
   * either the in-memory storage buffer or the current temporary
   * storage file.
   * <P>
   * Once the file backed output stream has been closed no more writing
   * shall be performed, a <code>java.io.IOException</code> will be
   * thrown should any attempt be made to do so.
   *
   * @exception         IOException       If an I/O error occurs while
   *                                      writing to or closing an
   *                                      internal stream.
   */
  public void close() throws IOException
  {
    try {
      // Calling close a second time, or after a failed file rollover, does nothing because out
      // is null.
      if (out == null) {
        return;
      }
      out.close();
    } catch (IOException ex1) {
      throw ex1;
    }
    out = null;
  }

  /**
   * This method returns an input stream over the data held in the
   * in-memory storage buffer of this file backed output stream.
   *
   * @return                              An input stream over the
   *                                      contents of the in-memory
   *                                      storage buffer.
   */
  ByteArrayInputStream toInputStream()
  {
    // This reads the memory buffer without copying it, bounded by size(). Once the stream rolls
    // over to a file, the memory buffer is closed but still keeps its contents.
    return (new ByteArrayInputStream(memory.getBuffer(), 0, memory.size()));
  }

  /**
   * This method will return an <code>Iterator</code> over the list of
   * available temporary storage files that are available for
   * extraction.
   *
   * @return                              Returns an iterator over a
   *                                      list of available temporary
   *                                      storage files.
   */
  Iterator fileIterator()
  {
    // Each call gives a new iterator over the same list. Files already deleted by an earlier input
    // stream are still listed.
    return (files.iterator());
  }

  /**
   * Returns the number of bytes that have been written to the stream.
   * Bytes written to the stream could be in the in-memory buffer used
   * by the stream or appended to one of the temporary storage file used
   * by the stream.
   *
   * @return                              Returns the nubmer of bytes
   *                                      that have been written to the
   *                                      stream.
   */
  long getBytesWritten()
  {
    return (bytesWritten);
  }

  /**
   * This method is responsible for opening a new temporary storage file
   * when the current output becomes full.
   * <P>
   * If an attempt to open a new temporary storage file should fail the
   * reason will be included as a message in the thrown exception.
   *
   * @exception         IOException       If an I/O error occurs while
   *                                      writing to or closing an
   *                                      internal stream.
   */
  private void openNewFile() throws IOException
  {
    // Close the existing stream, following this it becomes impossible
    // to write to the file, it is time to go and open another one.
    try {
      // When the first file is opened, this call closes the in-memory buffer. Its contents stay
      // available to toInputStream.
      out.close();
    } catch (IOException ex) {
      throw (new IOException("Unable to close the internal output stream currently being written to: " + ex.toString()));
    }
    // out is cleared before the new file is created. If creation fails, the stream stays closed
    // and later writes fail.
    out = null;
    File newFile = null;
    // Create a temporary file and ensure that the file is removed once
    // the JVM goes down.
    try {
      newFile = File.createTempFile(filePrefix, fileSuffix, directory);
      // deleteOnExit is a fallback for files that are never read back through
      // FileBackedInputStream.
      newFile.deleteOnExit();
      out = new BufferedOutputStream(new FileOutputStream(newFile), BUFFER_SIZE);
    } catch (IOException ex) {
      throw (new IOException("Unable to create temporary storage file: " + ex.toString()));
    }
    // Start off the output stream again at the file size limit.
    remaining = sizeLimit;
    // Record the file so that it can be read back and deleted later.
    files.add(newFile);
  }
}
