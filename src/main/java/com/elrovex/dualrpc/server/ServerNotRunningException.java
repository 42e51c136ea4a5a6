package com.elrovex.dualrpc.server;

/**
 * Checked exception signalling the server is not running. All constructors just pass their message
 * and cause to Exception.
 */
public class ServerNotRunningException extends Exception {
    private static final long serialVersionUID = 8738815901374490789L;

    /**
     * Default constructor
     */
    public ServerNotRunningException() {
    }

    /**
     * Constructor with a detail message
     */
    public ServerNotRunningException(String message) {
        super(message);
    }

    /**
     * Constructor with a cause
     */
    public ServerNotRunningException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with a detail message and a cause
     */
    public ServerNotRunningException(String message, Throwable cause) {
        super(message, cause);
    }
}
