package com.elrovex.messageserver.server;

import static org.junit.Assert.assertEquals;

import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.Session;
import com.elrovex.messageserver.common.SessionException;
import com.elrovex.messageserver.common.TestClient;

import org.junit.Test;

public class MessageServerTest {
  /** Answers each message on its session with the configuration object and the payload. */
  public static class EchoApplication extends AbstractServerApplication {
    public EchoApplication(MessageServer server, Session session, Object configuration) {
      super(server, session, configuration);
    }

    public void run() {
      try {
        for (;;) {
          Message message = getMessage(true);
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
    TestClient.startInBackground(server::listen);
    TestClient client = TestClient.connect(port);

    client.send(new Message("m1", "hello", "world"));
    Message reply = client.receive(5000);
    assertEquals("m1", reply.getMessageId());
    assertEquals("echo", reply.getMessageType());
    assertEquals("prefix:world", reply.getPayload());
    client.close();
  }
}
