package com.elrovex.dualrpc.common;

import java.io.Serializable;

/**
 * Payload of a fault message: why the call failed.
 */
public class RpcFaultPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    private String faultMessage = null;

    public RpcFaultPayload(String faultMessage) {
        this.faultMessage = faultMessage;
    }

    public String getFaultMessage() {
        return faultMessage;
    }
}
