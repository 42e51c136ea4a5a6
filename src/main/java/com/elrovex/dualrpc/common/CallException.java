package com.elrovex.dualrpc.common;

/**
 * Thrown when a call cannot be completed: a fault from the other side, a time-out or a failure
 * to send.
 */
public class CallException extends Exception {
    private static final long serialVersionUID = 1L;

    public CallException(String message) {
        super(message);
    }

    public CallException(Throwable cause) {
        super(cause);
    }
}
