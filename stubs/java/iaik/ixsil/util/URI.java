// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.URIException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI reference as of RFC 3986: scheme, authority, path, query and fragment ("reference"), kept
 * in their escaped form. Relative references are resolved with {@link #absolutizeURI(URI, URI)}.
 */
public class URI {

  /** The parsing expression of RFC 3986, appendix B. */
  private static final Pattern SYNTAX_ =
      Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?$", Pattern.DOTALL);

  private static final Pattern SCHEME_ = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*");

  protected String scheme_;
  protected String authority_;
  protected String path_;
  protected String query_;
  protected String fragment_;

  /**
   * Parses a URI reference.
   *
   * @throws URIException if the string is no URI reference
   */
  public URI(String uri) throws URIException {
    Utils.checkArgForNull(uri, "uri");
    Matcher m = SYNTAX_.matcher(uri);
    if (!m.matches() || uri.indexOf(' ') >= 0
        || (m.group(2) != null && !SCHEME_.matcher(m.group(2)).matches())
        || !escapesValid(uri)) {
      throw new URIException("URI.01", new Object[] {uri});
    }
    scheme_ = m.group(2);
    authority_ = m.group(4);
    path_ = m.group(5);
    query_ = m.group(7);
    fragment_ = m.group(9);
  }

  /**
   * Builds a URI from its components, each given in escaped form or as null; a null path counts
   * as the empty path.
   */
  public URI(String scheme, String authority, String path, String query, String fragment) {
    scheme_ = scheme;
    authority_ = authority;
    path_ = (path == null) ? "" : path;
    query_ = query;
    fragment_ = fragment;
  }

  private static boolean escapesValid(String s) {
    for (int i = s.indexOf('%'); i >= 0; i = s.indexOf('%', i + 1)) {
      if (i + 2 >= s.length() || Character.digit(s.charAt(i + 1), 16) < 0
          || Character.digit(s.charAt(i + 2), 16) < 0) {
        return false;
      }
    }
    return true;
  }

  /** @return true if the URI has a scheme */
  public boolean isAbsolute() {
    return scheme_ != null;
  }

  /** @return true for the empty reference "", which denotes the current document */
  public boolean isEmpty() {
    return scheme_ == null && authority_ == null && path_.length() == 0 && query_ == null
        && fragment_ == null;
  }

  /** @return true for a same-document reference made of a fragment only, e.g. "#id" */
  public boolean isReference() {
    return scheme_ == null && authority_ == null && path_.length() == 0 && query_ == null
        && fragment_ != null;
  }

  /** @return the fragment (reference part) as written, or null */
  public String getReference() {
    return fragment_;
  }

  /** @return the fragment with its %-escapes decoded, or null */
  public String getReferenceUnescaped() {
    return unescape(fragment_);
  }

  /** @return this URI as string without its fragment */
  public String getURIWithoutReference() {
    return new URI(scheme_, authority_, path_, query_, null).toString();
  }

  public String getScheme() {
    return scheme_;
  }

  public String getPath() {
    return path_;
  }

  /** @return the path with its %-escapes decoded */
  public String getPathUnescaped() {
    return unescape(path_);
  }

  /**
   * Resolves a reference against an absolute base URI (RFC 3986, section 5.2).
   *
   * @throws URIException if the base is missing or not absolute
   */
  public static URI absolutizeURI(URI base, URI reference) throws URIException {
    Utils.checkArgForNull(reference, "reference");
    if (reference.isAbsolute()) {
      return new URI(reference.scheme_, reference.authority_,
          removeDotSegments(reference.path_), reference.query_, reference.fragment_);
    }
    if (base == null || !base.isAbsolute()) {
      throw new URIException("URI.02", new Object[] {String.valueOf(base), reference.toString()});
    }
    String authority;
    String path;
    String query;
    if (reference.authority_ != null) {
      authority = reference.authority_;
      path = removeDotSegments(reference.path_);
      query = reference.query_;
    } else {
      authority = base.authority_;
      if (reference.path_.length() == 0) {
        path = base.path_;
        query = (reference.query_ != null) ? reference.query_ : base.query_;
      } else {
        if (reference.path_.startsWith("/")) {
          path = removeDotSegments(reference.path_);
        } else if (base.authority_ != null && base.path_.length() == 0) {
          path = removeDotSegments("/" + reference.path_);
        } else {
          int slash = base.path_.lastIndexOf('/');
          path = removeDotSegments(base.path_.substring(0, slash + 1) + reference.path_);
        }
        query = reference.query_;
      }
    }
    return new URI(base.scheme_, authority, path, query, reference.fragment_);
  }

  /** RFC 3986, section 5.2.4. */
  private static String removeDotSegments(String path) {
    StringBuilder in = new StringBuilder(path);
    StringBuilder out = new StringBuilder();
    while (in.length() > 0) {
      String s = in.toString();
      if (s.startsWith("../")) {
        in.delete(0, 3);
      } else if (s.startsWith("./")) {
        in.delete(0, 2);
      } else if (s.startsWith("/./")) {
        in.delete(0, 2);
      } else if (s.equals("/.")) {
        in.replace(0, 2, "/");
      } else if (s.startsWith("/../") || s.equals("/..")) {
        in.replace(0, 3, "");
        if (in.length() == 0) {
          in.append('/');
        }
        int last = out.lastIndexOf("/");
        out.setLength(Math.max(last, 0));
      } else if (s.equals(".") || s.equals("..")) {
        in.setLength(0);
      } else {
        int next = s.indexOf('/', s.startsWith("/") ? 1 : 0);
        if (next < 0) {
          next = s.length();
        }
        out.append(s, 0, next);
        in.delete(0, next);
      }
    }
    return out.toString();
  }

  private static String unescape(String s) {
    if (s == null || s.indexOf('%') < 0) {
      return s;
    }
    StringBuilder out = new StringBuilder(s.length());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int i = 0;
    while (i < s.length()) {
      if (s.charAt(i) == '%' && i + 2 < s.length()
          && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 3;
      } else {
        if (bytes.size() > 0) {
          out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
          bytes.reset();
        }
        out.append(s.charAt(i++));
      }
    }
    out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    return out.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (scheme_ != null) {
      sb.append(scheme_).append(':');
    }
    if (authority_ != null) {
      sb.append("//").append(authority_);
    }
    sb.append(path_);
    if (query_ != null) {
      sb.append('?').append(query_);
    }
    if (fragment_ != null) {
      sb.append('#').append(fragment_);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object other) {
    return (other instanceof URI) && toString().equals(other.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
