/*
 * Signals SMProxy configuration failures, such as a logged-out user or bad URL, optionally
 * wrapping a cause.
 */
package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.exceptions.ExceptionWithInnerException;

public class SMProxyException extends ExceptionWithInnerException {
  public SMProxyException(String msg) {
    // No underlying cause, so the inner exception is null.
    super(msg, null);
  }

  public SMProxyException(String msg, Exception inner) {
    super(msg, inner);
  }
}
