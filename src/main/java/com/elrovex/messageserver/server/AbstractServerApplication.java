/*
 * Base for per-connection server applications: each instance is a thread that holds the
 * MessageServer, the Session for one client connection and an opaque configuration object, all
 * fixed at construction, and it sends and receives messages by delegating to that Session.
 */
package com.elrovex.messageserver.server;

import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.Session;
import com.elrovex.messageserver.common.SessionException;

public abstract class AbstractServerApplication extends Thread {
  private Session session = null;
  private MessageServer messageServer = null;
  private Object configurationObject = null;

  public AbstractServerApplication(MessageServer pMessageServer,
    Session pSession,
                                   Object pConfigurationObject) {
    setMessageServer(pMessageServer);
    setSession(pSession);
    setConfigurationObject(pConfigurationObject);
  }

  /**
   * Subclasses put their per-connection logic here; MessageServer marks the thread as a daemon and
   * starts it once the factory has built it.
   */
  public abstract void run();

  public void sendMessage(Message message) throws SessionException {
    getSession().sendMessage(message);
  }

  /**
   * The blocking flag is passed through to the session unchanged.
   */
  public Message getMessage(boolean blocking) throws SessionException {
    return getSession().getMessage(blocking);
  }

  private void setSession(Session session) {
    this.session = session;
  }

  public Session getSession() {
    return this.session;
  }

  private void setConfigurationObject(Object configurationObject) {
    this.configurationObject = configurationObject;
  }

  public Object getConfigurationObject() {
    return (this.configurationObject);
  }

  public MessageServer getMessageServer() {
    return messageServer;
  }

  private void setMessageServer(MessageServer messageServer) {
    this.messageServer = messageServer;
  }
}
