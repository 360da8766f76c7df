package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import iaik.utils.Base64Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 *  <p>The <code>UALCredentialReader</code> class supports the use of a temporary Digital Identity stored in a file
 *  created using the <code>UALCreator</code> class.</p>
 */
public final class UALCredentialReader extends CredentialReader
{
  /**
   * Creates an instance of <code>UALCredentialReader</code>.
   *
   * @param tmpProfileStream
   *          A stream containing the temporary profile
   *
   * @param ualStream
   *          A stream containing the UAL
   *
   * @exception Base64Exception
   *          if a problem with the UAL occurs
   *
   * @exception UserFatalException
   *          if an error occurs
   *
   * @exception IOException
   *          if a file problem occurs
   */
  public UALCredentialReader(
    InputStream                 tmpProfileStream,
    InputStream                 ualStream)
    throws Base64Exception,
    UserFatalException,
    IOException
  {
    // Wraps the profile stream in a StreamProfileReader; a null output path means no temporary
    // files are recreated.
    this.verifier = new UalCredentials(new StreamProfileReader(tmpProfileStream), ualStream, null);
  }

  /**
   * Creates an instance of <code>UALCredentialReader</code>.
   *
   * @param tmpProfileStream
   *          a stream containing the temporary profile
   *
   * @param ualStream
   *          a stream containing the UAL
   *
   * @param outputPath
   *          the path for the temporary files that can be recreated on the disk subsequently. If no path is provided, then no
   *          file will be recreated.
   *
   * @exception Base64Exception
   *          if a problem with the Base64-encoded credential file occurs
   *
   * @exception UserFatalException
   *          if an error occurs
   *
   * @exception IOException
   *          if a file problem occurs
   */
  public UALCredentialReader(
    InputStream                tmpProfileStream,
    InputStream                ualStream,
    String                     outputPath)
    throws Base64Exception,
    UserFatalException,
    IOException
  {
    this.verifier = new UalCredentials(new StreamProfileReader(tmpProfileStream), ualStream, outputPath);
  }

  /**
   * Creates an instance of <code>UALCredentialReader</code>.
   *
   * @param reader
   *          A reader for the credential file
   *
   * @param ualStream
   *          A stream containing the UAL
   *
   * @exception Base64Exception
   *          if a problem with the Base64-encoded credential file occurs
   *
   * @exception UserFatalException
   *          if an error occurs
   *
   * @exception IOException
   *          if a file problem occurs
   */
  public UALCredentialReader(
    CredentialReader            reader,
    InputStream                 ualStream)
    throws Base64Exception,
    UserFatalException,
    IOException
  {
    // Uses the given reader directly instead of a stream-based one; no temporary files are
    // recreated.
    this.verifier = new UalCredentials(reader, ualStream, null);
  }

  /**
   * Creates an instance of <code>UALCredentialReader</code>.
   *
   * @param reader
   *          a reader for the credential file
   *
   * @param ualStream
   *          a stream containing the UAL
   *
   * @param outputPath
   *          the path for the temporary files that can be recreated on the disk subsequently. If no path is provided, then no
   *          file will be recreated.
   *
   * @exception Base64Exception
   *          if a problem with the Base64-encoded credential file occurs
   *
   * @exception UserFatalException
   *          if an error occurs
   *
   * @exception IOException
   *          if a file problem occurs
   */
  public UALCredentialReader(
    CredentialReader           reader,
    InputStream                ualStream,
    String                     outputPath)
    throws Base64Exception,
    UserFatalException,
    IOException
  {
    // All four constructors only build the verifier, and any stream or UAL error surfaces here at
    // construction.
    this.verifier = new UalCredentials(reader, ualStream, outputPath);
  }

  /**
   * @return "UALCredentialReader".
   */
  @Override
  public String getType()
  {
    return "UALCredentialReader";
  }

}
