package com.elrovex.dualrpc.common;

/**
 * Marks a class whose public methods can be called over the connection.
 */
public interface IRpcHandler {
}
