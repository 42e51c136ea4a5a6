/*
 * Accepts TCP connections on one host and port. For each one it wraps the socket in a Session,
 * starts the session's message handlers and asks the application factory for an application thread
 * to serve it. Running applications go into a shared table that a daemon CleanupThread prunes of
 * finished threads. A connection is refused while new connections are switched off or once the
 * live connection count reaches the limit. The serializer, encoder and socket factory can be
 * replaced, but the socket factory only takes effect if it is set before listen runs.
 */
package com.elrovex.messageserver.server;

import com.elrovex.messageserver.common.Base64Encoder;
import com.elrovex.messageserver.common.IMessageEncoder;
import com.elrovex.messageserver.common.IMessageSerializer;
import com.elrovex.messageserver.common.ISessionControl;
import com.elrovex.messageserver.common.JavaSerializer;
import com.elrovex.messageserver.common.Session;
import com.elrovex.messageserver.common.SysUtils;
import com.elrovex.messageserver.common.ThreadDiagnostics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

public class MessageServer implements ISessionControl {
  public static final int DEFAULT_MAX_CONNECTIONS = 200;

  private static final Logger logger = Logger.getLogger(MessageServer.class.getName());

  private String host = null;
  private int port = 0;
  private AbstractServerApplicationFactory applicationFactory = null;
  private boolean isAcceptNewConnections = true;
  private boolean isSendAndReceiveMessages = true;
  private int maxConnections = DEFAULT_MAX_CONNECTIONS;
  /**
   * Keyed by the application class name joined with the session id; the same reference is handed
   * to CleanupThread, which removes entries whose thread has died.
   */
  private Hashtable applications = new Hashtable();
  private int cleanupThreadSleepTimeInSeconds = 60;
  private ServerSocketFactory socketFactory = ServerSocketFactory.getDefault();
  private IMessageSerializer messageSerializer = new JavaSerializer();
  private IMessageEncoder messageEncoder = new Base64Encoder();

  public MessageServer(String host, int port,
    AbstractServerApplicationFactory appFactory) {
    this.host = host;
    this.port = port;
    applicationFactory = appFactory;
    // Gives the factory a back-reference so it can reach this server when it builds applications.
    applicationFactory.setMessageServer(this);
  }

  public void listen() throws UnknownHostException, IOException {
    // Set thread name
    Thread.currentThread().setName(getClass().getName() + ":hashcode=" +
      hashCode());
    // Allows a backlog of 100 pending connections and binds only to the address that host resolves
    // to; an unknown host name throws UnknownHostException here.
    ServerSocket server = socketFactory.createServerSocket(port, 100,
        InetAddress.getByName(host));
    server.setSoTimeout(0); //zero is never-timeout... so this is ok for
    // this MessageServer

    logger.info("started server:host=" + host + ":port=" + port +
      ":max connections=" + maxConnections);

    // launch "cleanup" thread to remove "finished" threads from the
    // thread table
    CleanupThread cleanupThread = new CleanupThread(logger, getApplications(),
        cleanupThreadSleepTimeInSeconds);
    // Made a daemon so the endless cleanup loop cannot keep the JVM alive on its own.
    cleanupThread.setDaemon(true);
    cleanupThread.start();
    String remoteHost = null;
    int remotePort = 0;

    //
    // main server thread: accepts/handles client requests
    //
    try {
      while (true) {
        boolean isRejectConnection = false;
        // Blocks until a client connects, since the listening socket's timeout is zero.
        Socket client = server.accept();

        if (isAcceptNewConnections) {
          // The count comes from live handler threads, not from the applications table: with the
          // default limit of 200, when 200 such threads already run, the next client is closed at
          // once.
          if (currentConnectionCount() >= maxConnections) {
            logger.info("maximum connection limit reached (" +
              maxConnections + "). rejected connection from host: " +
              client.getInetAddress().toString() +
              ", port: " +
              client.getPort());
            isRejectConnection = true;
          }
        }
        else {
          logger.info("not accepting new connections. rejected connection from host: " +
            client.getInetAddress().toString() +
            ", port: " +
            client.getPort());
          isRejectConnection = true;
        }

        if (isRejectConnection) {
          client.close();
        }
        else {
          AbstractServerApplication appObj = null;
          Session session;

          try {
            client.setTcpNoDelay(true);
            client.setSoTimeout(0);
            session = new Session(this, client);
          }
          catch (IOException e) {
            // the client went away while its connection was set up
            logger.error("connection setup failed:" + e);
            client.close();
            // Skips to the next accept without starting handlers or an application for the broken
            // connection.
            continue;
          }

          // Handlers start before the factory is called, so a later failure in the factory or in
          // registration has to close the session explicitly below.
          session.startMessageHandlers();

          try {
            // get info for startup from the session
            remoteHost = session.getRemoteHost();
            remotePort = session.getRemotePort();

            long sessionId = session.getSessionId();
            logger.info(sessionId + ":new connection:host=" + remoteHost +
              ":port=" + remotePort);
            appObj = applicationFactory.getApplication(session);
            appObj.setDaemon(true);
            appObj.start();
            // The application is registered only after it has started; the name-plus-id key keeps
            // entries for different sessions apart.
            getApplications().put(appObj.getClass().getName() + sessionId,
              appObj);
            logger.info("Number of applications (connections)=" +
              getApplications().size());
          }
          catch(Exception e) {
            // Failures from the factory, thread start or registration all end here; the stack
            // trace is logged and the session is closed so the connection does not linger.
            String exceptionStackTrace = SysUtils.getExceptionStackTrace(e, 1);
            logger.error(session.getSessionId() + ":application exception:" +
              exceptionStackTrace);
            session.closeSession();
          }
        }
      } // handle inbound connection requests
    }
    finally {
      // Reached only when an exception escapes the accept loop; the listening socket is closed
      // before the exception propagates to the caller.
      server.close();
    }
  }

  public int currentConnectionCount() {
    int count = 0;
    // Counts JVM threads whose name contains InboundMessageHandler; for example, three such
    // threads give 3 whatever the applications table holds.
    ArrayList allThreads = new ThreadDiagnostics().getAllThreads();
    Iterator iterator = allThreads.iterator();

    while (iterator.hasNext()) {
      Thread currentThread = (Thread) iterator.next();
      String currentThreadName = currentThread.getName();

      if (currentThreadName.indexOf("InboundMessageHandler") > -1) {
        count++;
      }
    }

    return count;
  }

  public void setSocketFactory(ServerSocketFactory socketFactory) {
    this.socketFactory = socketFactory;
  }

  public synchronized void setAcceptNewConnections(boolean
    isAcceptNewConnections) {
    this.isAcceptNewConnections = isAcceptNewConnections;
    logger.info("isAcceptNewConnections set to " +
      this.isAcceptNewConnections);
  }

  public synchronized void setSendAndReceiveMessages(boolean
    isSendAndReceiveMessages) {
    this.isSendAndReceiveMessages = isSendAndReceiveMessages;
    logger.info("isSendAndReceiveMessages set to " +
      isSendAndReceiveMessages());
  }

  public synchronized boolean isSendAndReceiveMessages() {
    return isSendAndReceiveMessages;
  }

  /**
   * Read when the next connection is accepted; connections already open are not dropped when the
   * limit is lowered.
   */
  public synchronized void setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
  }

  public void setMessageSerializer(IMessageSerializer pMessageSerializer) {
    messageSerializer = pMessageSerializer;
  }

  public IMessageSerializer getMessageSerializer() {
    return messageSerializer;
  }

  public void setMessageEncoder(IMessageEncoder pMessageEncoder) {
    messageEncoder = pMessageEncoder;
  }

  public IMessageEncoder getMessageEncoder() {
    return messageEncoder;
  }

  /**
   * Returns the live table itself, which the cleanup thread also uses, so callers see and change
   * its current entries.
   */
  public Hashtable getApplications() {
    return applications;
  }
}
