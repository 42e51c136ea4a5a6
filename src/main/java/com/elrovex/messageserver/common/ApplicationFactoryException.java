package com.elrovex.messageserver.common;

/**
 * Thrown by an application factory that cannot create the application for a session.
 */
public class ApplicationFactoryException extends Exception {
  private static final long serialVersionUID = 1L;

  public ApplicationFactoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
