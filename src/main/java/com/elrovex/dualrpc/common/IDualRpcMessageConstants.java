package com.elrovex.dualrpc.common;

/**
 * The message types of the dual rpc protocol. A result or a fault carries the id of its call.
 */
public interface IDualRpcMessageConstants {
    /** A call, with an RpcCallPayload */
    public static final String MESSAGE_TYPE_CALL = "c";
    /** A result, with an RpcResultPayload */
    public static final String MESSAGE_TYPE_RESULT = "r";
    /** A fault, with an RpcFaultPayload */
    public static final String MESSAGE_TYPE_FAULT = "f";
}
