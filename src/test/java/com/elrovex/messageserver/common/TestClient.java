package com.elrovex.messageserver.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrovex.dualrpc.common.RpcCallPayload;
import com.elrovex.dualrpc.common.RpcFaultPayload;
import com.elrovex.dualrpc.common.RpcResultPayload;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;

/**
 * A test's client over loopback. It reads and writes the message lines itself, so it starts no
 * InboundMessageHandler thread that the server's connection count would include.
 */
public class TestClient {
  public interface Listener {
    void listen() throws Exception;
  }

  private static int lastId = 0;

  private Socket socket;
  private BufferedReader reader;
  private Writer writer;
  private IMessageSerializer serializer;
  private IMessageEncoder encoder;

  public TestClient(Socket socket, IMessageSerializer serializer, IMessageEncoder encoder)
    throws IOException {
    this.socket = socket;
    this.serializer = serializer;
    this.encoder = encoder;
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
  }

  /** Connects with the default serializer and encoder. */
  public static TestClient connect(int port) throws Exception {
    return new TestClient(connect(SocketFactory.getDefault(), port), new JavaSerializer(),
      new Base64Encoder());
  }

  /** Connects to 127.0.0.1, waiting for a server that is still starting. */
  public static Socket connect(SocketFactory factory, int port) throws Exception {
    for (int i = 0;; i++) {
      try {
        return factory.createSocket("127.0.0.1", port);
      }
      catch (ConnectException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  public static int freePort() throws IOException {
    try (ServerSocket probe = new ServerSocket(0)) {
      return probe.getLocalPort();
    }
  }

  /** Runs a server's blocking listen on a daemon thread. */
  public static void startInBackground(Listener listener) {
    Thread thread = new Thread(() -> {
      try {
        listener.listen();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.getAsBoolean()) {
      assertTrue("condition not met in time", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  public void send(Message message) throws IOException {
    writer.write(encoder.encode(serializer.serialize(message)));
    writer.write('\n');
    writer.flush();
  }

  /**
   * @return the next message, or null when none comes in time.
   * @throws EOFException when the server has closed the connection.
   */
  public Message receive(int timeoutMillis) throws IOException {
    socket.setSoTimeout(timeoutMillis);
    String line;
    try {
      line = reader.readLine();
    }
    catch (SocketTimeoutException e) {
      return null;
    }
    if (line == null) {
      throw new EOFException("connection closed");
    }
    return serializer.deserialize(encoder.decode(line));
  }

  /** Sends a call that waits for its result and returns the reply, which must carry its id. */
  public Message call(String handler, String method, Object... args) throws IOException {
    String id = "t" + (++lastId);
    send(new Message(id, "c", new RpcCallPayload(handler, method, new ArrayList(Arrays.asList(args)), true)));
    Message reply = receive(5000);
    assertNotNull("no reply to " + method, reply);
    assertEquals(id, reply.getMessageId());
    return reply;
  }

  public Object callResult(String handler, String method, Object... args) throws IOException {
    Message reply = call(handler, method, args);
    assertEquals("r", reply.getMessageType());
    return ((RpcResultPayload) reply.getPayload()).getResultObject();
  }

  public String callFault(String handler, String method, Object... args) throws IOException {
    Message reply = call(handler, method, args);
    assertEquals("f", reply.getMessageType());
    return ((RpcFaultPayload) reply.getPayload()).getFaultMessage();
  }

  public void close() throws IOException {
    socket.close();
  }
}
