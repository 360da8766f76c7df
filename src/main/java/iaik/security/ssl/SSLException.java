package iaik.security.ssl;

import java.io.IOException;

/**
 * This exception is thrown to indicate problems in the SSL protocol.
 */
public class SSLException
  extends IOException
{
  /**
   * Receiving an ErrorAlert or sending an ErrorAlert caused this exception.
   * If this is the case, this field contains an ErrorDetail object that
   * describes the cause of this exception. If this field is null, this 
   * exception was thrown for another reason outside the alert protocol.
   */
  ErrorDetail cause;

  /**
   * Constructs a new SSLException object with a detail message.
   */
  SSLException (String s)
  {
    // Delegates with a null cause, marking the exception as raised outside the alert protocol.
    this (s,null);
  }

  /**
   * Constructs a new SSLException object with a detail message and a cause.
   */
  SSLException (String s, ErrorDetail cause)
  {
    super (s);
    this.cause = cause;
  }

  /**
   * Constructs a new SSLException object without a detail message.
   */
  SSLException ()
  {
    // The cause field stays null here as well.
    super ();
  }

}
