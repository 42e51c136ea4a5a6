package com.elrovex.dualrpc.server;

import com.elrovex.messageserver.common.ApplicationFactoryException;
import com.elrovex.messageserver.common.Session;
import com.elrovex.messageserver.server.AbstractServerApplication;
import com.elrovex.messageserver.server.AbstractServerApplicationFactory;

/**
 * The message server asks this factory for a new application for each session, so every client
 * connection gets its own dispatcher.
 */
public class DualRpcServerApplicationFactory extends AbstractServerApplicationFactory {

   public DualRpcServerApplicationFactory(Object configurationObject) {
      super(configurationObject);
   }

   /**
    * Returns a DualRpcServerDispatcher object. The effect of this is to get the response side of the dispatcher 
    * working so that it can handle requests from the client.
    */
   public AbstractServerApplication getApplication(Session session) throws ApplicationFactoryException {
      DualRpcServerDispatcher obj = null;
      try {
         // The configuration object here is the DualRpcServer given by DualRpcServer's
         // constructor. Any construction failure is wrapped with its cause kept, so the message
         // server only sees ApplicationFactoryException.
         obj = new DualRpcServerDispatcher(this.getMessageServer(), session, this.getConfigurationObject());
      } 
      catch (Exception e) {              
         throw new ApplicationFactoryException("Cannot instantiate server application. See cause -->.", e);
      }
      
      return obj;
   }
}
