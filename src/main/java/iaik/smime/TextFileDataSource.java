package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

/**
 * This class provides a FileDataSource for text Attachments.
 */
public class TextFileDataSource extends FileDataSource {
  /**
   * Construct a TextFileDataSource to handle a data stream stored in a file.
   *
   * @param file  The data source.
   */
  public TextFileDataSource(File file) {
    super(file);
  }

  /**
   * Construct a TextFileDataSource to handle a data stream stored in a file.
   *
   * @param fileName  The name of the file
   */
  public TextFileDataSource(String fileName) {
    super(fileName);
  }

  /**
   * Return the input stream of the file, unchanged.
   *
   * @return InputStream  The Attachment stream.
   * @exception IOException  IOError while processing the stream.
   */
  @Override
  public InputStream getInputStream() throws IOException {
    // Returns the file bytes unchanged; no line-ending conversion is done here despite the text
    // purpose.
    return super.getInputStream();
  }

}
