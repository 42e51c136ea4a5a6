package com.elrovex.dualrpc.server;

import com.elrovex.dualrpc.common.IRpcHandler;

/**
 * Base class for server-side rpc handlers. Gives access to the dispatcher
 * which sends messages to the handler and to the server's configuration object.
 * 
 */
public abstract class AbstractServerRpcHandler implements IRpcHandler {

   /**
    * Remembers the DualRpcServerDispatcher object which is sending messages to 
    * this server handler.
    */
   private DualRpcServerDispatcher dispatcher = null;

   /**
    * The dispatcher is needed later, because getServerHandlerConfigurationObject reaches the
    * server only through it.
    */
   public AbstractServerRpcHandler(DualRpcServerDispatcher dispatcher) {
      setDispatcher(dispatcher);
   }
   
   //-------------------------------- handler rpc function -----------------------------

   /**
    * Returns the x parameter that is passed into it. Possibly useful for testing network traffic.
    * @param x The string that is to be returned.
    * @return The string provided.
    */
   public String ping(String x) {
      // Echoes the argument unchanged, null included.
      return x;
   }
   
   //--------------------------------      getters      -----------------------------

   protected void setDispatcher(DualRpcServerDispatcher dispatcher) {
      this.dispatcher = dispatcher;
   }

   /**
    * Returns the value of the dispatcher property, which is the DualRpcServerDispatcher object which is
    * sending messages to this server handler.
    * @return The dispatcher property value
    */
   protected DualRpcServerDispatcher getDispatcher() {
      return dispatcher;
   }

   /**
    * Returns the Object which was provided into the DualRpcServer constructor. This object
    * can be used to provide configuration information to the handler. 
    * <P>
    * Note that it is not retrieved from the DualRpcServer until this method is called.
    * 
    * @return The serverHandlerConfigurationObject property value.
    */
   protected Object getServerHandlerConfigurationObject() {
      // Looked up on every call through dispatcher and server, so it reflects the server's current
      // value. With no dispatcher set, this throws NullPointerException.
      return getDispatcher().getDualRpcServer().getServerHandlerConfigurationObject();
   }

}
