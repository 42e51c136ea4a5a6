package com.elrovex.dualrpc.common;

/**
 * Holds the reply to a waiting call. The calling thread waits on it; the worker that receives the
 * reply fills it and wakes the caller. The type stays null until a reply arrives.
 */
public class RpcResultPayloadContainer {
    private String rpcResultPayloadType = null;
    private Object rpcMessagePayload = null;

    public String getRpcResultPayloadType() {
        return rpcResultPayloadType;
    }

    public void setRpcResultPayloadType(String rpcResultPayloadType) {
        this.rpcResultPayloadType = rpcResultPayloadType;
    }

    public Object getRpcMessagePayload() {
        return rpcMessagePayload;
    }

    public void setRpcMessagePayload(Object rpcMessagePayload) {
        this.rpcMessagePayload = rpcMessagePayload;
    }
}
