// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;

/**
 * Boundary handling of multipart bodies (RFC 2046 5.1.1): a boundary delimiter line is "--"
 * followed by the boundary and may end with white space ("transport padding").
 */
public final class TrailingSpaceTrimmer {

  private TrailingSpaceTrimmer() {
  }

  /** @return the string without the spaces and tabs at its end */
  public static String removeTrailingSpaces(String s) {
    int end = s.length();
    while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) {
      end--;
    }
    return s.substring(0, end);
  }

  /**
   * @return whether the line is a delimiter line (or the close delimiter line) of the boundary
   */
  static boolean isBoundaryLine(String line, String boundary) {
    if (!line.startsWith("--")) {
      return false;
    }
    String delimiter = "--" + removeTrailingSpaces(boundary);
    String l = removeTrailingSpaces(line);
    return l.equals(delimiter) || l.equals(delimiter + "--");
  }

  /**
   * Reads lines up to and including the next delimiter line of the boundary, so that the stream
   * is positioned at the start of the following body part.
   * @exception IOException if the stream ends before a delimiter line
   */
  public static void skipToNextBoundary(LineInputStream lis, String boundary) throws IOException {
    String line;
    while ((line = lis.readLine()) != null) {
      if (isBoundaryLine(line, boundary)) {
        return;
      }
    }
    throw new IOException("Boundary \"" + boundary + "\" not found");
  }
}
