package com.solrator.toolkit.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Streams the data held by a FileBackedOutputStream: first the in-memory buffer, then each
 * temporary storage file in the order it was created. Each file is deleted once it has been read
 * or the stream is closed, so the data can be read only once.
 */
class FileBackedInputStream extends InputStream
{
  /**
   * This constant field defines the size of the buffer that is used by
   * the file backed input stream when working with files from the file
   * system. A {@link BufferedInputStream } is used to buffer read
   * operations from the temporary storage files. This constant field is
   * used to provide the buffer size of this buffered stream. The value
   * of this field is {@value}.
   *
   */
  private static final int BUFFER_SIZE = FileBackedOutputStream.BUFFER_SIZE;

  /**
   * This field defines the list of temporary storage files that
   * contain data that can be read. Data will be read from these files
   * in the order in which they appear in the list. The object contained
   * in this field will be of type <code>Iterator</code>.
   *
   */
  private Iterator files;

  /**
   * This field defines a handle to the input stream that is currently
   * being read from.
   *
   */
  private InputStream stream;

  /**
   * This field defines a temporary storage file that is being used to
   * support the current extraction operation. When one file has been
   * completely consumed by an extraction operation the existing
   * temporary file is deleted and the next is opened in its place.
   *
   */
  private File file;

  /**
   * Creates a file backed input stream that can read data from the
   * backing file backed output stream. The file backed input stream
   * facilitates the extraction of data from the file backed output
   * stream. Once data has been extracted from the file backed output
   * stream the temporary storage files will be deleted.
   *
   * @param             out       The output stream that will be used as
   *                              the source of data that will be read.
   */
  FileBackedInputStream(FileBackedOutputStream out)
  {
    // A null source would otherwise fail later, when the file iterator is requested.
    if (out == null) {
      throw new IllegalArgumentException("A file backed output stream must be supplied when creating a file backed input stream");
    }
    // The iterator must be taken before the files are read. Both openNextFile and close draw files
    // from it, so a file that has been handed out is never visited a second time.
    files = out.fileIterator();
    // The in-memory buffer is always read first, because it holds the earliest bytes written
    // before any file was created.
    stream = out.toInputStream();
  }

  /**
   * Reads the next byte of data from the input stream.
   * <P>
   * This method blocks until an input byte is available, an exception
   * is thrown, or the end of the stream is reached.
   * <P>
   * Where the underlying data source provided by the file backed output
   * stream resides on the file system, and not in memory, the file
   * backed input stream being used to read from the data source will
   * perform buffering of the data that is read from the file system. In
   * this case the 8kB buffer that is used will be filled as a result of
   * this read request.
   * <P>
   * A return value of <code>-1</code> will be returned if no byte is
   * available as a result of this read operation because the end of the
   * stream was reached.
   *
   * @return                        The next byte of data read from the
   *                                stream, or <code>-1</code> if the
   *                                end of the stream was reached.
   * @exception    IOException      If an I/O error occurs while reading
   *                                data from the stream.
   */
  public int read() throws IOException
  {
    // Once close has set stream to null, every later read returns -1 without touching the file
    // iterator.
    if (stream == null) {
      return (-1);
    } else {
      // A result of -1 from the current source only means that part is used up. It is not the end
      // of the whole stream until no file is left.
      int result = stream.read();
      if (result == -1) {
        if (files.hasNext()) {
          // The recursive call reads from the newly opened file. If that file is empty it moves on
          // to the next one, so the recursion can be as deep as the number of empty files.
          openNextFile();
          result = read();
        } else {
          // Err on the side of caution, we may not have even opened a
          // file. If one has been opened, close it down.
          close();
          return (-1);
        }
      }
      // The read has been satisfied, return the data byte as an int;
      return (result);
    }
  }

  /**
   * Reads up to <code>buffer.length</code> bytes of data from the input
   * stream into an array of bytes.  An attempt is made to read as many
   * as <code>buffer.length</code> bytes, but a smaller number may be
   * read.  The number of bytes actually read will be returned as an
   * integer.
   * <P>
   * This method blocks until an input byte is available, an exception
   * is thrown, or the end of the stream is reached.
   * <P>
   * Where the underlying data source provided by the file backed output
   * stream resides on the file system, and not in memory, the file
   * backed input stream being used to read from the data source will
   * perform buffering of the data that is read from the file system. In
   * this case the 8kB buffer that is used will be filled as a result of
   * this read request.
   * <P>
   * A return value of <code>-1</code> will be returned if no byte is
   * available as a result of this read operation because the end of the
   * stream was reached.
   *
   * @param       buffer            The buffer into which the data is
   *                                read.
   * @return                        The number of bytes read into the
   *                                buffer, or <code>-1</code> if the
   *                                end of the stream was reached.
   * @exception   IOException       If an I/O error occurs while reading
   *                                data from the stream.
   */
  public int read(byte[] buffer) throws IOException
  {
    return (read(buffer, 0, buffer.length));
  }

  /**
   * Reads up to a maximum number of bytes of data from the input stream
   * and stores them into a buffer.  An attempt is made to read
   * <code>len</code> bytes, but a smaller number may be read.  The
   * number of bytes actually read will be returned as an integer.
   * <P>
   * This method blocks until an input byte is available, an exception
   * is thrown, or the end of the stream is reached.
   * <P>
   * Where the underlying data source provided by the file backed output
   * stream resides on the file system, and not in memory, the file
   * backed input stream being used to read from the data source will
   * perform buffering of the data that is read from the file system. In
   * this case the 8kB buffer that is used will be filled as a result of
   * this read request.
   * <P>
   * A return value of <code>-1</code> will be returned if no byte is
   * available as a result of this read operation because the end of the
   * stream was reached.
   *
   * @param       buffer            The buffer into which the data is
   *                                read.
   * @param       offset            The start offset of the data.
   * @param       length            The maximum number of bytes to read.
   * @return                        The number of bytes read into the
   *                                buffer, or <code>-1</code> if the
   *                                end of the stream was reached.
   * @exception   IOException       If an I/O error occurs while reading
   *                                data from the stream.
   */
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    if (stream == null) {
      return (-1);
    } else {
      // If length is 0, most streams return 0, not -1, so no file switch happens and 0 is
      // returned.
      int result = stream.read(buffer, offset, length);
      if (result == -1) {
        if (files.hasNext()) {
          openNextFile();
          // The retry uses the same offset and length. This is correct because the failed read
          // stored no bytes in the buffer.
          result = read(buffer, offset, length);
        } else {
          // Err on the side of caution, we may not have even opened a
          // file. If one has been opened, close it down.
          close();
          return (-1);
        }
      }
      // The read has been satisfied, return the number of bytes read.
      return (result);
    }
  }

  /**
   * Closes this input stream by closing the stream that reads from the
   * temporary storage file currently in use. Further reads will return
   * <code>-1</code>.
   *
   * <I>After closing the file backed input stream the underlying file
   * backed output stream data source will have its internal temporary
   * storage files deleted. The data source obtained from a file backed
   * output stream is one-time use only, once the data has been
   * extracted from the stream the temporary storage files are deleted.
   * </I>
   *
   * @exception   IOException       If an I/O error occurs while closing
   *                                the internal input streams.
   */
  public void close() throws IOException
  {
    // Close the stream currently being read from.
    try {
      if (stream != null) {
        stream.close();
      }
      // Set to null even if the stream was already null, so that later reads return -1.
      stream = null;
      // On some systems it is possible for the file to still be opened
      // by this object (windows). Always try to delete it.
      if (file != null) {
        // The current file is deleted only after its stream has been closed above, because an open
        // file may not be deletable on some platforms.
        if (!file.delete()) {
          throw (new IOException("Unable to delete temporary storage file '" + file.getAbsolutePath() + "' following data extraction"));
        }
      }
      file = null;
      /*
       * There may be some files still left in the list if these
       * files have not been opened, if this is the case then
       * step through them and delete them.
       */
      while (files.hasNext()) {
        File fileToDelete = (File)files.next();
        if (!fileToDelete.delete()) {
          throw (new IOException("Unable to delete temporary storage file following data extraction"));
        }
      }
    } catch (IOException ex1) {
      throw ex1;
    }
  }

  /**
   * This method will attempt to open the next temporary storage file
   * for reading.
   *
   */
  private void openNextFile() throws IOException
  {
    try {
      // The caller guarantees stream is non-null here, because openNextFile is only reached from a
      // read that used stream.
      stream.close();
    } catch (IOException ex) {
      throw (new IOException("Unable to close the internal input stream currently being read from: " + ex.toString()));
    }
    stream = null;
    // Delete the file that has now been fully read.
    if (file != null) {
      // The file being left has been read to its end, so it is no longer needed. On the first
      // call, file is null because the in-memory buffer was being read.
      if (!file.delete()) {
        throw (new IOException("Unable to delete temporary storage file '" + file.getAbsolutePath() + "' following data extraction"));
      }
    }
    file = null;
    // If necessary open the next temporary storage file.
    if (files.hasNext()) {
      file = (File)files.next();
      try {
        // BUFFER_SIZE matches the buffer the output stream used when it wrote the file.
        stream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
      } catch (FileNotFoundException ex) {
        // The file can be missing if an earlier input stream over the same output stream has
        // already deleted it.
        throw (new FileNotFoundException("Unable to read from temporary storage file '" + file.getAbsolutePath() + "'; data may have already been extracted from the file backed output stream: " + ex.toString()));
      }
    }
  }
}
