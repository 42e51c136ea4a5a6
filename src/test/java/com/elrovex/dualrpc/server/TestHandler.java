/*
 * Serves test RPC calls: adding two integers, throwing a fault, storing and returning one string
 * per instance, returning the handler configuration and disconnecting. The constructor registers
 * the instance as its dispatcher's callback handler.
 */
package com.elrovex.dualrpc.server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' server-side handler. It registers itself for broken connections.
 */
public class TestHandler extends AbstractServerRpcHandler implements IServerCallbackHandler {
   public static final String NAME = TestHandler.class.getName();
   /**
    * Static, so the count is shared by every instance and is never reset by this code.
    */
   public static final AtomicInteger brokenConnections = new AtomicInteger();

   private String remembered = null;

   public TestHandler(DualRpcServerDispatcher dispatcher) {
      super(dispatcher);
      getDispatcher().setCallbackHandler(this);
   }

   public Integer add(Integer a, Integer b) {
      return Integer.valueOf(a.intValue() + b.intValue());
   }

   public String fail(String why) {
      throw new IllegalStateException(why);
   }

   public void remember(String value) {
      remembered = value;
   }

   public String recall() {
      return remembered;
   }

   public Object config() {
      return getServerHandlerConfigurationObject();
   }

   public void quit() {
      getDispatcher().disconnect();
   }

   public void brokenConnection() {
      brokenConnections.incrementAndGet();
   }
}
