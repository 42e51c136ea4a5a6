package com.elrovex.dualrpc.common;

/**
 * Default access control: every call is allowed.
 */
public class NullMethodAccessControl implements IMethodAccessControl {
    public boolean isAccessAllowed(IRpcMessageDispatcher dispatcher, String handlerClassName, String methodName) {
        return true;
    }
}
