package com.elrovex.dualrpc.common;

import java.io.Serializable;

/**
 * Payload of a result message: the value the called method returned.
 */
public class RpcResultPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object resultObject = null;

    public RpcResultPayload(Object resultObject) {
        this.resultObject = resultObject;
    }

    public Object getResultObject() {
        return resultObject;
    }
}
