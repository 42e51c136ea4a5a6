package com.elrovex.messageserver.common;

/**
 * Thrown by a Session that cannot send, or that is closed with no message left to read.
 */
public class SessionException extends Exception {
  private static final long serialVersionUID = 1L;

  public SessionException(String message) {
    super(message);
  }

  public SessionException(String message, Throwable cause) {
    super(message, cause);
  }
}
