package iaik.cms;

/**
 * The CMSParsingException is used to indicate parsing errors in
 * CMS structures.
 *
*/
public class CMSParsingException extends CMSException {

  /**
   * Subtype for parse failures, so callers can catch parsing separately from other CMS errors.
   */
  public CMSParsingException() {
  }

  public CMSParsingException(String message) {
    super(message);
  }

  public CMSParsingException(String message, Throwable nestedE)
  {
    super(message, nestedE);
  }

}
