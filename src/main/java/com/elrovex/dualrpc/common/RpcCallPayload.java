package com.elrovex.dualrpc.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Payload of a call message: which method of which handler, with which parameters.
 */
public class RpcCallPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    private String handlerClassName = null;
    private String methodName = null;
    private ArrayList callParameters = null;
    /** False: the method runs and no reply is sent. */
    private boolean waitForResult = true;

    public RpcCallPayload(String handlerClassName, String methodName, ArrayList callParameters,
            boolean waitForResult) {
        this.handlerClassName = handlerClassName;
        this.methodName = methodName;
        this.callParameters = callParameters;
        this.waitForResult = waitForResult;
    }

    public String getHandlerClassName() {
        return handlerClassName;
    }

    public String getMethodName() {
        return methodName;
    }

    public ArrayList getCallParameters() {
        return callParameters;
    }

    public boolean isWaitForResult() {
        return waitForResult;
    }
}
