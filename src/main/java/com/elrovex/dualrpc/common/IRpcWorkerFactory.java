package com.elrovex.dualrpc.common;

import com.elrovex.messageserver.common.Message;

/**
 * Makes the thread that handles one incoming message. The dispatcher starts it.
 */
public interface IRpcWorkerFactory {
    public Thread getRpcWorkerThread(IRpcMessageDispatcher dispatcher, Message message);
}
