package com.elrovex.dualrpc.server;

/**
 * Callback interface notified when the session to a client is closed.
 *
 */
public interface IServerCallbackHandler {
    /**
     * Method is called when the session to the client was closed and the
     * dispatcher stops processing messages for it.
     */
    public void brokenConnection();
}
