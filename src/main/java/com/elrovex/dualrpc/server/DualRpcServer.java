package com.elrovex.dualrpc.server;

import com.elrovex.dualrpc.common.IMethodAccessControl;
import com.elrovex.dualrpc.common.IRpcWorkerFactory;
import com.elrovex.dualrpc.common.NullMethodAccessControl;
import com.elrovex.dualrpc.common.RpcWorkerFactory;
import com.elrovex.messageserver.common.IMessageEncoder;
import com.elrovex.messageserver.common.IMessageSerializer;
import com.elrovex.messageserver.server.MessageServer;

import java.io.IOException;
import java.util.ArrayList;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * You create one of these objects, add a few server handler classnames and then
 * call the listen method to serve the clients that connect to it.
 * 
 */
public class DualRpcServer {

   private static final Logger logger = Logger.getLogger(DualRpcServer.class.getName());

   private String host = null;
   private int port = 0;
   /**
    * Raw list of handler classnames in registration order. Duplicates are kept.
    */
   private ArrayList listServerSideHandlerClassnames = new ArrayList();
   private MessageServer messageServer = null;
   private Object serverHandlerConfigurationObject = null;
   private DualRpcServerApplicationFactory applicationFactory = null;

   /**
    * The maximum number of simultaneous connections.
    */
   private int maxConnections = MessageServer.DEFAULT_MAX_CONNECTIONS;
   private ServerSocketFactory socketFactory = null;

   private IMessageSerializer messageSerializer = null;
   private IMessageEncoder messageEncoder = null;

   private long messageSequence = 0L;
   /**
    * Makes ids from different server instances distinct. For example, identity hash 1234 and time
    * 5000 give the seed "s1234-5000-", and the ids become "s1234-5000-1", "s1234-5000-2" and so
    * on.
    */
   private String messageIdSeed = "s" + System.identityHashCode(this) + "-" + System.currentTimeMillis() + "-";

   private IMethodAccessControl methodAccessControl = null;
   /**
    * Default worker factory, used unless setRpcWorkerFactory replaces it.
    */
   private IRpcWorkerFactory rpcWorkerFactory = new RpcWorkerFactory();

   /**
    * Sets various properties to their initial default values.
    * 
    * @param host
    *           The hostname. Use null to create for all network interfaces.
    * @param port
    *           The port to listen to.
    * @param serverHandlerConfigurationObject
    *           You can provide an Object here for configuration information. It
    *           is available to the server-side handlers through
    *           AbstractServerRpcHandler.getServerHandlerConfigurationObject.
    *           This value is null if you do not provide an object here.
    */
   public DualRpcServer(String host, int port, Object serverHandlerConfigurationObject) {
      this.host = host;
      this.port = port;
      this.serverHandlerConfigurationObject = serverHandlerConfigurationObject;
      // The factory's configuration object is this server, not the caller's configuration object.
      // Dispatchers reach the caller's object through this server.
      this.applicationFactory = new DualRpcServerApplicationFactory(this);
      // Starts with NullMethodAccessControl, so a configured instance exists until
      // setMethodAccessControl replaces it.
      this.setMethodAccessControl(new NullMethodAccessControl());
   }

   /**
    * Starts the server running on the port. Shortcut for creating a
    * MessageServer object with this server's application factory, setting its
    * properties, then calling listen on the MessageServer object.
    * 
    * @throws java.io.IOException
    *            If it cannot create a server socket at the host and port used
    *            in the constructor.
    */
   public void listen() throws IOException {
      // Each call builds a new MessageServer and copies settings into it at this moment. Setters
      // called after listen never reach the running message server.
      this.setMessageServer(new MessageServer(this.host, this.port, this.applicationFactory));

      getMessageServer().setMaxConnections(this.getMaxConnections());
      // A null field leaves the message server's own default in place. The same applies to the
      // serializer and encoder below.
      if (this.socketFactory != null)
         getMessageServer().setSocketFactory(this.socketFactory);
      if (this.messageSerializer != null)
         getMessageServer().setMessageSerializer(this.messageSerializer);
      if (this.messageEncoder != null)
         getMessageServer().setMessageEncoder(this.messageEncoder);

      getMessageServer().listen();

   }

   /**
    * You call this method to register the classname of a server-side handler.
    * 
    * @param classname
    *           The classname of the handler.
    */
   public void registerServerSideHandlerClassname(String classname) throws ClassNotFoundException {
      // Only records the name. No class is loaded here, so an unknown name is not detected at this
      // point.
      this.getListServerSideHandlerClassnames().add(classname);
   }

   /**
    * Returns the number of connections which currently are open by this server.
    * @return The number of open connections.
    */
   public int currentConnectionCount() {
      // Before listen has been called there is no message server, so this throws
      // NullPointerException.
      return this.getMessageServer().currentConnectionCount();
   }
   
   //----------------------------------------------------------------------------------

   protected ArrayList getListServerSideHandlerClassnames() {
      return listServerSideHandlerClassnames;
   }

   /**
    * Returns the Object which was provided into the DualRpcServer constructor. This object
    * can be used to provide configuration information to the server-side handlers. 
    * 
    * @return The serverHandlerConfigurationObject property value.
    */
   protected Object getServerHandlerConfigurationObject() {
      return this.serverHandlerConfigurationObject;
   }

   /**
    * The maximum number of simultaneous connections.
    * <P>
    * You must call this method before calling the listen method.
    * 
    * @param maxConnections
    *           The value. Must be 1 or higher.
    */
   public synchronized void setMaxConnections(int maxConnections) {
      // Read only when listen copies it into the message server, so later changes have no effect
      // on a running server.
      this.maxConnections = maxConnections;
   }

   public synchronized int getMaxConnections() {
      return maxConnections;
   }

   /**
    * Set if the DualRpcServer is sending and receiving messages.
    * <P>
    * If true then the server is fully operational, sending and receiving messages.
    * <P>
    * If false then the server is not operational. It is still listening to incoming connection requests 
    * but will send no messages and any messages received are ignored.
    * <P>
    * This server must be listening for client connections before this can be called.
    * 
    * @param sendAndReceiveMessages Set true for fully operational. False for not sending/receiving.
    * @throws ServerNotRunningException Thrown if the server is not listening.
    * 
    */
   public synchronized void setSendAndReceiveMessages(boolean sendAndReceiveMessages) throws ServerNotRunningException {
      // A null message server means listen has not been called yet.
      if (this.getMessageServer() != null) 
         this.getMessageServer().setSendAndReceiveMessages(sendAndReceiveMessages);
      else 
         throw new ServerNotRunningException("Method can only be called after DualRpcServer is listening.");
   }
   
   /**
    * Shut down the server. A quiet time is ensured before the server is shutdown. Any new connections
    * are not allowed in the quiet time period.
    * @param quietTimeInSeconds Time before the server is shutdown.
    * @throws ServerNotRunningException Thrown if server is not active.
    */
   public void shutdown(int quietTimeInSeconds) throws ServerNotRunningException {
      logger.info("Received command to shutdown server, quietTimeInSeconds=" + quietTimeInSeconds);
      if (this.getMessageServer() == null)
         throw new ServerNotRunningException("Method can only be called after DualRpcServer is listening.");
      // New connections are refused first, then messaging stops, and only then does the quiet
      // period run. Existing connections stay open but silent during the wait.
      this.getMessageServer().setAcceptNewConnections(false);       
      this.setSendAndReceiveMessages(false);
      ShutdownThread thread = new ShutdownThread(quietTimeInSeconds, logger);
      thread.start();  
   }

   /**
    * Set the server socket factory for the message server. Shortcut for setting
    * the property on the internal message server.
    * <P>
    * You do not have to call this method. If it is not set then the message
    * server's own setting is kept.
    * <P>
    * You must call this method before calling the listen method.
    * 
    * @param socketFactory
    *           The object to use.
    */
   public void setSocketFactory(ServerSocketFactory socketFactory) {
      this.socketFactory = socketFactory;
   }

   /**
    * Set the message serializer for the message server. Shortcut for setting
    * the property on the internal message server.
    * <P>
    * You do not have to call this method. If it is not set then the message
    * server's own setting is kept.
    * <P>
    * You must call this method before calling the listen method.
    * 
    * @param messageSerializer
    *           The object to use.
    */
   public void setMessageSerializer(IMessageSerializer messageSerializer) {
      this.messageSerializer = messageSerializer;
   }

   /**
    * Set the message encoder for the message server. Shortcut for setting the
    * property on the internal message server.
    * <P>
    * You do not have to call this method. If it is not set then the message
    * server's own setting is kept.
    * <P>
    * You must call this method before calling the listen method.
    * 
    * @param messageEncoder
    *           The object to use.
    */
   public void setMessageEncoder(IMessageEncoder messageEncoder) {
      this.messageEncoder = messageEncoder;
   }

   /**
    * Generate the next unique message id.
    * 
    * @return The ID
    */
   protected synchronized String getNextMessageId() {
      // Incrementing before appending makes the first id end in 1. The method is synchronized, so
      // concurrent callers never get the same sequence number.
      this.messageSequence++;
      StringBuffer buff = new StringBuffer();
      buff.append(this.messageIdSeed);
      buff.append(this.messageSequence);
      return buff.toString();
   }

   public void setMethodAccessControl(IMethodAccessControl methodAccessControl) {
      this.methodAccessControl = methodAccessControl;
   }

   protected IMethodAccessControl getMethodAccessControl() {
      return this.methodAccessControl;
   }

   public void setRpcWorkerFactory(IRpcWorkerFactory rpcWorkerFactory) {
      this.rpcWorkerFactory = rpcWorkerFactory;
   }

   protected IRpcWorkerFactory getRpcWorkerFactory() {
      return this.rpcWorkerFactory;
   }

   private void setMessageServer(MessageServer messageServer) {
      this.messageServer = messageServer;
   }

   public MessageServer getMessageServer() {
      return messageServer;
   }

}
