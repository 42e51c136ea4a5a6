package com.elrovex.dualrpc.common;

import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.SessionException;

import java.util.Hashtable;

/**
 * What a worker thread needs of the dispatcher of its session.
 */
public interface IRpcMessageDispatcher {
    /**
     * @return the session's handler instance of that class, or null.
     */
    public IRpcHandler getHandler(String handlerClassName);

    public IMethodAccessControl getMethodAccessControl();

    /**
     * @return the RpcResultPayloadContainer of each waiting call, keyed by message id.
     */
    public Hashtable getCallWaitingRegistry();

    public String getNextMessageId();

    public void sendMessage(Message message) throws SessionException;
}
