/*
 * Checked exception for CMS errors, handing an optional message and nested cause to Exception.
 */
package iaik.cms;

public class CMSException extends Exception {

  public CMSException() {
  }

  public CMSException(String message) {
    super(message);
  }

  public CMSException(String message, Throwable nestedE)
  {
    super(message, nestedE);
  }

}
