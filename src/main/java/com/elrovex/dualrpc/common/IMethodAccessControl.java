package com.elrovex.dualrpc.common;

/**
 * Decides which incoming calls reach a handler. A refused call is answered with a fault.
 */
public interface IMethodAccessControl {
    public boolean isAccessAllowed(IRpcMessageDispatcher dispatcher, String handlerClassName, String methodName);
}
