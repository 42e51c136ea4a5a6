package com.elrovex.messageserver.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * One end of a connection. Messages travel one per line: the encoder's text of the serializer's
 * bytes. The inbound thread reads lines into a queue that getMessage takes from; sendMessage
 * writes a line at once. Used alike by the server and by a client.
 */
public class Session {
  private static final Logger logger = Logger.getLogger(Session.class.getName());

  private static long lastSessionId = 0;

  private ISessionControl sessionControl = null;
  private Socket socket = null;
  private long sessionId = 0;
  private BufferedReader reader = null;
  private Writer writer = null;
  /** Messages read and not yet taken; also the lock for isClosed */
  private LinkedList inboundMessages = new LinkedList();
  private boolean isClosed = false;

  public Session(ISessionControl pSessionControl, Socket pSocket)
    throws IOException {
    sessionControl = pSessionControl;
    socket = pSocket;
    sessionId = nextSessionId();
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
          StandardCharsets.UTF_8));
    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
          StandardCharsets.UTF_8));
  }

  private static synchronized long nextSessionId() {
    return ++lastSessionId;
  }

  /**
   * Starts the daemon thread that reads this session's messages until the connection ends.
   */
  public void startMessageHandlers() {
    Thread inbound = new Thread("InboundMessageHandler:sessionId=" + sessionId) {
        public void run() {
          readMessages();
        }
      };
    inbound.setDaemon(true);
    inbound.start();
  }

  private void readMessages() {
    try {
      String line;

      while ((line = reader.readLine()) != null) {
        if (!sessionControl.isSendAndReceiveMessages()) {
          continue;
        }

        try {
          Message message = sessionControl.getMessageSerializer().deserialize(
              sessionControl.getMessageEncoder().decode(line));

          synchronized (inboundMessages) {
            inboundMessages.add(message);
            inboundMessages.notifyAll();
          }
        }
        catch (Exception e) {
          logger.error(sessionId + ":unreadable message dropped:" + e);
        }
      }
    }
    catch (IOException e) {
      logger.info(sessionId + ":connection ended:" + e);
    }

    closeSession();
  }

  /**
   * Takes the next message. Blocking waits for one; otherwise null is returned when none is
   * waiting.
   *
   * @throws SessionException if the session is closed and no message is left.
   */
  public Message getMessage(boolean blocking) throws SessionException {
    synchronized (inboundMessages) {
      while (blocking && inboundMessages.isEmpty() && !isClosed) {
        try {
          inboundMessages.wait();
        }
        catch (InterruptedException e) {
          throw new SessionException(sessionId + ":interrupted", e);
        }
      }

      if (!inboundMessages.isEmpty()) {
        return (Message) inboundMessages.removeFirst();
      }

      if (isClosed) {
        throw new SessionException(sessionId + ":session closed");
      }

      return null;
    }
  }

  /**
   * Writes the message as one line; does nothing while messaging is off.
   */
  public void sendMessage(Message message) throws SessionException {
    if (!sessionControl.isSendAndReceiveMessages()) {
      return;
    }

    try {
      String line = sessionControl.getMessageEncoder().encode(
          sessionControl.getMessageSerializer().serialize(message));

      synchronized (writer) {
        writer.write(line);
        writer.write('\n');
        writer.flush();
      }
    }
    catch (IOException e) {
      throw new SessionException(sessionId + ":cannot send message", e);
    }
  }

  public void closeSession() {
    synchronized (inboundMessages) {
      isClosed = true;
      inboundMessages.notifyAll();
    }

    try {
      socket.close();
    }
    catch (IOException e) {
      logger.info(sessionId + ":close failed:" + e);
    }
  }

  public long getSessionId() {
    return sessionId;
  }

  public String getRemoteHost() {
    return socket.getInetAddress().getHostAddress();
  }

  public int getRemotePort() {
    return socket.getPort();
  }
}
