// Replacement for outside code that no registry serves, written from this project's callers.
package iaik;

/**
 * The switch the CMS and S/MIME classes read once, in their static initializers, to decide whether
 * they print debug output. Debug output is off in this build.
 */
public final class DebugCMS {

  private static final boolean DEBUG_MODE = false;

  private DebugCMS() {
  }

  /** @return whether the CMS classes print debug output */
  public static boolean getDebugMode() {
    return DEBUG_MODE;
  }
}
