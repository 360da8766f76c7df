// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.random;

/**
 * Thrown when a random number generator cannot be set up. Unchecked: the callers create
 * generators without declaring it.
 */
public class RandomException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RandomException(String message) {
    super(message);
  }
}
