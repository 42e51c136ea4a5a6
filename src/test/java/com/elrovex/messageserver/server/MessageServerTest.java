/*
 * Runs a MessageServer on a free loopback port and drives it through TestClient. The tests check
 * that a factory-made application echoes messages on its session. They also check that a
 * connection closed at accept, or one without an application, ends with end-of-stream while later
 * connections are still served.
 */
package com.elrovex.messageserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elrovex.messageserver.common.ApplicationFactoryException;
import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.Session;
import com.elrovex.messageserver.common.SessionException;
import com.elrovex.messageserver.common.TestClient;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

import org.junit.Test;

public class MessageServerTest {
  /** Answers each message on its session with the configuration object and the payload. */
  public static class EchoApplication extends AbstractServerApplication {
    public EchoApplication(MessageServer server, Session session, Object configuration) {
      super(server, session, configuration);
    }

    public void run() {
      try {
        // Loops until getMessage throws SessionException, which ends run.
        for (;;) {
          Message message = getMessage(true);
          // Example: configuration "prefix" and payload "world" give the payload "prefix:world",
          // with the request id reused so the client can match the reply.
          sendMessage(new Message(message.getMessageId(), "echo",
              getConfigurationObject() + ":" + message.getPayload()));
        }
      }
      catch (SessionException e) {
        // the client went away
      }
    }
  }

  @Test
  public void applicationAnswersOnItsSession() throws Exception {
    int port = TestClient.freePort();
    MessageServer server = new MessageServer("127.0.0.1", port,
        new AbstractServerApplicationFactory("prefix") {
          public AbstractServerApplication getApplication(Session session) {
            return new EchoApplication(getMessageServer(), session, getConfigurationObject());
          }
        });
    // listen blocks, so it runs in the background, and connect retries while the server socket is
    // not yet bound.
    TestClient.startInBackground(server::listen);
    TestClient client = TestClient.connect(port);

    client.send(new Message("m1", "hello", "world"));
    Message reply = client.receive(5000);
    assertEquals("m1", reply.getMessageId());
    assertEquals("echo", reply.getMessageType());
    assertEquals("prefix:world", reply.getPayload());
    client.close();
  }

  /**
   * The first accepted socket is already gone, as when a client resets at once; the first
   * application cannot be made. Both connections end, and the server goes on serving.
   */
  @Test
  public void failedConnectionIsClosedAndServingGoesOn() throws Exception {
    int port = TestClient.freePort();
    MessageServer server = new MessageServer("127.0.0.1", port,
        new AbstractServerApplicationFactory("prefix") {
          // Only the first application request fails; later connections get an EchoApplication.
          private boolean isFirst = true;

          public AbstractServerApplication getApplication(Session session)
            throws ApplicationFactoryException {
            if (isFirst) {
              isFirst = false;
              throw new ApplicationFactoryException("no application", null);
            }
            return new EchoApplication(getMessageServer(), session, getConfigurationObject());
          }
        });
    server.setSocketFactory(new ServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
          // The shorter overloads delegate to the three-argument one, so the server socket gets
          // the accept override whichever overload the server calls.
          return createServerSocket(port, 50, null);
        }

        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
          return createServerSocket(port, backlog, null);
        }

        public ServerSocket createServerSocket(int port, int backlog, InetAddress host)
          throws IOException {
          return new ServerSocket(port, backlog, host) {
              private boolean isFirst = true;

              public Socket accept() throws IOException {
                Socket socket = super.accept();
                // Closes only the first accepted socket but still returns it, so the server works
                // with a dead socket instead of failing in accept.
                if (isFirst) {
                  isFirst = false;
                  socket.close();
                }
                return socket;
              }
            };
        }
      });
    TestClient.startInBackground(server::listen);

    TestClient reset = TestClient.connect(port);
    // End-of-stream makes receive throw EOFException; a timeout would return null instead, and the
    // assertion would fail.
    assertThrows(EOFException.class, () -> reset.receive(5000));
    TestClient noApplication = TestClient.connect(port);
    // This is the factory's first request, which throws, so the server also ends this connection.
    assertThrows(EOFException.class, () -> noApplication.receive(5000));

    TestClient client = TestClient.connect(port);
    client.send(new Message("m2", "hello", "again"));
    assertEquals("prefix:again", client.receive(5000).getPayload());
    client.close();
  }
}
