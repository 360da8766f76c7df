package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

/**
 * This class contains the Transfer-Encoding headers for a body part.
 */
class TransferEncodingHeaders {
  private InternetHeaders headers;

  /**
   * Set the headers array. Return true if headers were set or previously set headers were removed.
   */
  boolean setHeaderArray(Header[] headers) {
    boolean result = false;

    // An empty array counts like null: existing headers are cleared and nothing is added.
    if (headers != null && headers.length>0) {
      this.headers = new InternetHeaders();
      for (int i = 0; i < headers.length; i++) {
        // The array is copied into a new InternetHeaders, replacing any previous headers entirely.
        this.headers.addHeader(headers[i].getName(), headers[i].getValue());
      }
      result = true;
    }else if (this.headers != null) {
        // the new headers are null but we had some previously
        this.headers = null;
        result=true;
    }

    return result;
  }

  /**
   * Set the headers.
   */
  void setHeaders(InternetHeaders headers) {
    this.headers = headers;
  }

  /**
   * Set the transfer encoding header. Return true if the Content-Transfer-Encoding
   * headers were changed.
   */
  boolean setTransferEncoding(String encoding) {
    boolean alreadySet=false;
    if (headers!=null) {
      String encodings[] = headers.getHeader("Content-Transfer-Encoding");
      if (encodings==null) {
        // there is no Content-Transfer-Encoding header

        if (encoding!=null) {
          // there is an encoding parameter, so we set the encoding
          headers.setHeader("Content-Transfer-Encoding", encoding);
          alreadySet=true;
        }

      }else{
        // This is the normal case, there is exactly one
        // Content-Transfer-Encoding header which is replaced or removed
        if (encodings.length == 1) {

          if (encoding != null) {
            // The result is true only when the value differs ignoring case; the header is
            // rewritten either way.
            if (!encoding.equalsIgnoreCase(encodings[0])) {
              alreadySet=true;
            }
            headers.setHeader("Content-Transfer-Encoding", encoding);

          }else{
            headers.removeHeader("Content-Transfer-Encoding");
            alreadySet=true;
          }

        }else{
          // There are more Content-Transfer-Encoding headers.
          // We replace them all with the new one
          // or remove them all
          alreadySet=true;
          if (encoding!=null) {
            // There is an encoding parameter, we set this as the only one
            headers.setHeader("Content-Transfer-Encoding", encoding);
          }else{
            headers.removeHeader("Content-Transfer-Encoding");

          }
        }
      }
    }else{
      if (encoding!=null) {
        // there are no headers set so far, we simply generate them here
        headers = new InternetHeaders();
        headers.setHeader("Content-Transfer-Encoding", encoding);
        alreadySet=true;
      }
    }

    return alreadySet;
  }

  /**
   * @return headers   The headers.
   */
  InternetHeaders getHeaders() {
    return headers;
  }
}
