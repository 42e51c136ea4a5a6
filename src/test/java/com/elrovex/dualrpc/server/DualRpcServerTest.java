/*
 * Starts a DualRpcServer on a free loopback port and drives it through TestClient connections. The
 * tests cover calls both ways, faults, access control, a custom worker factory, serializer and
 * encoder, the connection limit, pausing, shutdown in a child JVM, and SSL with client
 * certificates. server(...) registers the test handler under NAME, and every client opened is
 * listed so that closeClients can close it after each test. dispatcher(...) returns one session's
 * dispatcher, so tests call it only after their client has connected.
 */
package com.elrovex.dualrpc.server;

import static com.elrovex.dualrpc.server.TestHandler.NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elrovex.dualrpc.common.CallException;
import com.elrovex.dualrpc.common.RpcCallPayload;
import com.elrovex.dualrpc.common.RpcFaultPayload;
import com.elrovex.dualrpc.common.RpcResultPayload;
import com.elrovex.dualrpc.common.RpcWorkerFactory;
import com.elrovex.dualrpc.server.net.AuthSSLServerSocketFactory;
import com.elrovex.messageserver.common.Base64Encoder;
import com.elrovex.messageserver.common.IMessageEncoder;
import com.elrovex.messageserver.common.JavaSerializer;
import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.TestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;

public class DualRpcServerTest {
   /**
    * Set by server(...) or by shutdownEndsTheProcess, then used for every connect.
    */
   private int port;
   private List<TestClient> clients = new ArrayList<>();

   /**
    * Runs after each test, even a failed one, so no socket outlives its test.
    */
   @After
   public void closeClients() throws IOException {
      for (TestClient client : clients)
         client.close();
   }

   private DualRpcServer server(Object configuration) throws Exception {
      port = TestClient.freePort();
      DualRpcServer server = new DualRpcServer("127.0.0.1", port, configuration);
      server.registerServerSideHandlerClassname(NAME);
      return server;
   }

   private TestClient start(DualRpcServer server) throws Exception {
      // listen blocks, so it runs in the background before the client connects.
      TestClient.startInBackground(server::listen);
      TestClient client = TestClient.connect(port);
      clients.add(client);
      return client;
   }

   static DualRpcServerDispatcher dispatcher(DualRpcServer server) throws InterruptedException {
      // Applications appear only once a session exists; waiting up to 5 seconds keeps the lookup
      // from running ahead of the accept.
      TestClient.waitFor(() -> !server.getMessageServer().getApplications().isEmpty(), 5000);
      // Whichever application comes first is taken; with one session open, that is its dispatcher.
      return (DualRpcServerDispatcher) server.getMessageServer().getApplications().values().iterator().next();
   }

   @Test
   public void clientCallsServerHandler() throws Exception {
      TestClient client = start(server(null));

      // add with 2 and 3 gives 5, and an unknown method comes back as a fault that names it.
      assertEquals(5, client.callResult(NAME, "add", 2, 3));
      assertEquals("echo", client.callResult(NAME, "ping", "echo"));
      assertTrue(client.callFault(NAME, "nosuch", 1).contains("nosuch"));
   }

   @Test
   public void faultsAndCallsWithoutReply() throws Exception {
      TestClient client = start(server(null));

      // Each fault text names its cause: the unknown handler, or the text of the handler's own
      // exception.
      assertTrue(client.callFault("no.such.Handler", "ping", "x").contains("no.such.Handler"));
      assertTrue(client.callFault(NAME, "fail", "boom").contains("boom"));
      // parameters of the wrong type find no method
      assertTrue(client.callFault(NAME, "add", "2", "3").contains("add"));

      ArrayList parameters = new ArrayList(Arrays.asList("kept"));
      // With waitForResult false, no message arrives within 500 ms, yet recall shows that remember
      // did run.
      client.send(new Message("nowait", "c", new RpcCallPayload(NAME, "remember", parameters, false)));
      assertNull(client.receive(500));
      assertEquals("kept", client.callResult(NAME, "recall"));
   }

   @Test
   public void handlerReadsConfigurationObject() throws Exception {
      // A value unique to this run shows that the handler read this server's configuration and not
      // a constant.
      String configuration = "configuration-" + System.nanoTime();
      TestClient client = start(server(configuration));

      assertEquals(configuration, client.callResult(NAME, "config"));
   }

   @Test
   public void serverCallsClientBack() throws Exception {
      DualRpcServer server = server(null);
      TestClient client = start(server);
      DualRpcServerDispatcher dispatcher = dispatcher(server);
      ExecutorService pool = Executors.newCachedThreadPool();

      // call blocks until the client answers, so it runs on the pool while the test plays the
      // client.
      Future<Object> result = pool.submit(() -> dispatcher.call("ClientHandler", "twice", 21));
      Message call = client.receive(5000);
      RpcCallPayload payload = (RpcCallPayload) call.getPayload();
      assertEquals("c", call.getMessageType());
      assertEquals("ClientHandler", payload.getHandlerClassName());
      assertEquals("twice", payload.getMethodName());
      assertTrue(payload.isWaitForResult());
      // The test answers by hand: 21 doubled is 42, sent back as a result under the call's id.
      int doubled = 2 * (Integer) payload.getCallParameters().get(0);
      client.send(new Message(call.getMessageId(), "r", new RpcResultPayload(doubled)));
      assertEquals(42, result.get(5, TimeUnit.SECONDS));

      Future<Object> fault = pool.submit(() -> dispatcher.call("ClientHandler", "broken"));
      call = client.receive(5000);
      client.send(new Message(call.getMessageId(), "f", new RpcFaultPayload("client says no")));
      // A fault reply makes call throw a CallException carrying the fault text; the Future wraps
      // it.
      ExecutionException e = assertThrows(ExecutionException.class, () -> fault.get(5, TimeUnit.SECONDS));
      assertTrue(e.getCause() instanceof CallException);
      assertTrue(e.getCause().getMessage().contains("client says no"));

      long start = System.currentTimeMillis();
      // With no answer, the call fails with CallException after at least a second, and its
      // registry entry is gone.
      assertThrows(CallException.class, () -> dispatcher.call("ClientHandler", "silent", 1, new ArrayList()));
      assertTrue(System.currentTimeMillis() - start >= 1000);
      assertTrue(dispatcher.getCallWaitingRegistry().isEmpty());
      // The unanswered call message was still sent.
      assertEquals("silent", ((RpcCallPayload) client.receive(5000).getPayload()).getMethodName());

      start = System.currentTimeMillis();
      // callAsync returns without waiting, in well under a second, and sends waitForResult false
      // with its arguments as the parameter list.
      dispatcher.callAsync("ClientHandler", "notice", "a");
      assertTrue(System.currentTimeMillis() - start < 1000);
      payload = (RpcCallPayload) client.receive(5000).getPayload();
      assertFalse(payload.isWaitForResult());
      assertEquals(Arrays.asList("a"), payload.getCallParameters());
      pool.shutdown();
   }

   @Test
   public void everyCallOverloadSendsItsArguments() throws Exception {
      DualRpcServer server = server(null);
      TestClient client = start(server);
      DualRpcServerDispatcher d = dispatcher(server);
      // the client answers each waiting call with its parameters, and keeps the async ones
      Vector<List> asyncParameters = new Vector<>();
      Vector<String> ids = new Vector<>();
      // Echoes each waiting call's parameter list back as its result, so each return value shows
      // exactly what was sent. It stops after 3 seconds with nothing received, or when the client
      // is closed.
      Thread responder = new Thread(() -> {
         try {
            for (Message call; (call = client.receive(3000)) != null;) {
               RpcCallPayload payload = (RpcCallPayload) call.getPayload();
               ids.add(call.getMessageId());
               if (payload.isWaitForResult())
                  client.send(new Message(call.getMessageId(), "r", new RpcResultPayload(payload.getCallParameters())));
               else
                  asyncParameters.add(payload.getCallParameters());
            }
         } catch (IOException e) {
            // the test has closed the client
         }
      });
      responder.start();
      String h = "ClientHandler";

      // Zero to five arguments, then a list, then a number with a list: the list alone becomes the
      // parameters, so 5 with [8] yields [8].
      assertEquals(Arrays.asList(), d.call(h, "m"));
      assertEquals(Arrays.asList(1), d.call(h, "m", 1));
      assertEquals(Arrays.asList(1, 2), d.call(h, "m", 1, 2));
      assertEquals(Arrays.asList(1, 2, 3), d.call(h, "m", 1, 2, 3));
      assertEquals(Arrays.asList(1, 2, 3, 4), d.call(h, "m", 1, 2, 3, 4));
      assertEquals(Arrays.asList(1, 2, 3, 4, 5), d.call(h, "m", 1, 2, 3, 4, 5));
      assertEquals(Arrays.asList(6, 7), d.call(h, "m", new ArrayList(Arrays.asList(6, 7))));
      assertEquals(Arrays.asList(8), d.call(h, "m", 5, new ArrayList(Arrays.asList(8))));
      d.callAsync(h, "m");
      d.callAsync(h, "m", 1);
      d.callAsync(h, "m", 1, 2);
      d.callAsync(h, "m", 1, 2, 3);
      d.callAsync(h, "m", 1, 2, 3, 4);
      d.callAsync(h, "m", 1, 2, 3, 4, 5);
      d.callAsync(h, "m", new ArrayList(Arrays.asList(6, 7)));
      // Async calls get no reply, so the test waits until the responder has stored all seven.
      TestClient.waitFor(() -> asyncParameters.size() == 7, 5000);

      // The first six async calls carried 0 to 5 arguments, so list n has size n.
      for (int n = 0; n < 6; n++)
         assertEquals(n, asyncParameters.get(n).size());
      assertEquals(Arrays.asList(6, 7), asyncParameters.get(6));
      // Eight waiting calls and seven async ones, each with its own id, make 15 distinct ids.
      assertEquals(15, new HashSet(ids).size());
   }

   @Test
   public void methodAccessControlRefusesCalls() throws Exception {
      DualRpcServer server = server(null);
      // Refuses only methods named add, whatever the handler or dispatcher.
      server.setMethodAccessControl((dispatcher, handler, method) -> !method.equals("add"));
      TestClient client = start(server);

      // The fault for the refused call names the method, while ping still gets through.
      assertTrue(client.callFault(NAME, "add", 1, 2).contains("add"));
      assertEquals("allowed", client.callResult(NAME, "ping", "allowed"));
   }

   @Test
   public void ownWorkerFactorySerializerAndEncoderAreUsed() throws Exception {
      DualRpcServer server = server(null);
      AtomicInteger workers = new AtomicInteger();
      AtomicInteger serialized = new AtomicInteger();
      // Wraps the default factory so that each worker thread made is counted.
      server.setRpcWorkerFactory((dispatcher, message) -> {
         workers.incrementAndGet();
         return new RpcWorkerFactory().getRpcWorkerThread(dispatcher, message);
      });
      server.setMessageSerializer(new JavaSerializer() {
         public byte[] serialize(Message message) throws IOException {
            serialized.incrementAndGet();
            return super.serialize(message);
         }
      });
      // Base64 written backwards
      IMessageEncoder reversed = new IMessageEncoder() {
         public String encode(byte[] data) {
            return new StringBuilder(new Base64Encoder().encode(data)).reverse().toString();
         }

         public byte[] decode(String text) {
            return new Base64Encoder().decode(new StringBuilder(text).reverse().toString());
         }
      };
      server.setMessageEncoder(reversed);
      TestClient.startInBackground(server::listen);
      // The client uses the same reversed encoder; with any other, neither side could decode the
      // other's lines.
      TestClient client = new TestClient(TestClient.connect(SocketFactory.getDefault(), port),
            new JavaSerializer(), reversed);
      clients.add(client);

      assertEquals(7, client.callResult(NAME, "add", 3, 4));
      // One incoming call makes one worker, and the single count of serialize is the server's
      // result message, since the client uses its own plain JavaSerializer.
      assertEquals(1, workers.get());
      assertEquals(1, serialized.get());
   }

   @Test
   public void connectionsAreCountedLimitedAndClosed() throws Exception {
      DualRpcServer server = server(null);
      server.setMaxConnections(1);
      TestClient.startInBackground(server::listen);
      // the count takes in every session of this JVM, so wait for those of earlier tests to end
      TestClient.waitFor(() -> server.getMessageServer() != null && server.currentConnectionCount() == 0, 10000);
      TestClient first = TestClient.connect(port);
      clients.add(first);
      assertEquals(3, first.callResult(NAME, "add", 1, 2));
      // One connected client brings the count to 1, which is the limit.
      assertEquals(1, server.currentConnectionCount());

      TestClient second = TestClient.connect(port);
      clients.add(second);
      // The second connection is over the limit, so reading from it fails instead of yielding a
      // message.
      assertThrows(IOException.class, () -> second.receive(5000));
      first.callResult(NAME, "remember", "first");
      // The refused connection leaves the first session as it was, and its handler still holds
      // what remember stored.
      assertEquals("first", ((TestHandler) dispatcher(server).getHandler(NAME)).recall());

      // Read before closing, so the wait below looks for exactly one more broken connection.
      int broken = TestHandler.brokenConnections.get();
      first.close();
      TestClient.waitFor(() -> TestHandler.brokenConnections.get() == broken + 1, 5000);
      TestClient.waitFor(() -> server.currentConnectionCount() == 0, 5000);

      TestClient third = TestClient.connect(port);
      clients.add(third);
      // Calling quit on the third client ends in IOException, and the broken-connection count then
      // reaches two more than before.
      assertThrows(IOException.class, () -> third.call(NAME, "quit"));
      TestClient.waitFor(() -> TestHandler.brokenConnections.get() == broken + 2, 5000);
      // the cleanup thread passes once a minute
      TestClient.waitFor(() -> server.getMessageServer().getApplications().isEmpty(), 75000);
   }

   @Test
   public void pausedServerAcceptsButDoesNotAnswer() throws Exception {
      DualRpcServer server = server(null);
      // Pausing before listen has started is refused with ServerNotRunningException.
      assertThrows(ServerNotRunningException.class, () -> server.setSendAndReceiveMessages(false));
      start(server);

      server.setSendAndReceiveMessages(false);
      TestClient client = TestClient.connect(port);
      clients.add(client);
      ArrayList parameters = new ArrayList(Arrays.asList("paused"));
      client.send(new Message("paused", "c", new RpcCallPayload(NAME, "remember", parameters, true)));
      // While paused, the call gets no reply within a second.
      assertNull(client.receive(1000));

      server.setSendAndReceiveMessages(true);
      // what arrived meanwhile never reached the handler
      assertNull(client.callResult(NAME, "recall"));
   }

   /**
    * The child JVM of shutdownEndsTheProcess: serves on the given port and shuts down, with a
    * quiet time of 3 seconds, at the first line on its input.
    */
   public static void main(String[] args) throws Exception {
      // args[0] is the port chosen by the parent test.
      DualRpcServer server = new DualRpcServer("127.0.0.1", Integer.parseInt(args[0]), null);
      server.registerServerSideHandlerClassname(NAME);
      TestClient.startInBackground(server::listen);
      System.out.println("started");
      new BufferedReader(new InputStreamReader(System.in)).readLine();
      server.shutdown(3);
   }

   @Test
   public void shutdownEndsTheProcess() throws Exception {
      port = TestClient.freePort();
      // Runs this class's main in a new JVM with the same Java and class path; error output is
      // merged into the output read below.
      Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), getClass().getName(), "" + port).redirectErrorStream(true).start();
      try {
         BufferedReader output = new BufferedReader(new InputStreamReader(child.getInputStream()));
         for (String line = ""; !line.equals("started");)
            line = output.readLine();
         TestClient before = TestClient.connect(port);
         clients.add(before);
         assertEquals("up", before.callResult(NAME, "ping", "up"));

         child.getOutputStream().write('\n');
         child.getOutputStream().flush();
         // Half a second lets shutdown begin before the late client connects.
         Thread.sleep(500);
         TestClient late = TestClient.connect(port);
         clients.add(late);
         // After shutdown has begun, a new connection yields no message and reading from it fails.
         assertThrows(IOException.class, () -> late.receive(2000));
         before.send(new Message("late", "c", new RpcCallPayload(NAME, "ping", new ArrayList(Arrays.asList("x")), true)));
         // A call on the connection opened earlier gets no reply within a second.
         assertNull(before.receive(1000));

         // The child must exit by itself, with status 0, within 10 seconds.
         assertTrue(child.waitFor(10, TimeUnit.SECONDS));
         assertEquals(0, child.exitValue());
      } finally {
         // Kills the child if it is still running, so a failed assertion leaves no process behind.
         child.destroyForcibly();
      }
   }

   @Test
   public void sslServerRequiresClientCertificate() throws Exception {
      // createTempFile only reserves a unique name; the file is deleted so that keytool can create
      // the store there.
      File store = File.createTempFile("dualrpc", ".p12");
      store.delete();
      store.deleteOnExit();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "dualrpc", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype",
            "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
      // keytool must succeed before the server is set up.
      assertEquals(0, keytool.waitFor());
      // the one key serves as the server's and the trusted client's, and the trust store trusts it
      for (String kind : new String[] { "keyStore", "trustStore" }) {
         System.setProperty("javax.net.ssl." + kind, store.getPath());
         System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
      }
      DualRpcServer server = server(null);
      // The server's sockets come from AuthSSLServerSocketFactory, and the checks below show that
      // it refuses a client with no certificate.
      server.setSocketFactory(new AuthSSLServerSocketFactory());
      TestClient.startInBackground(server::listen);

      // The default SSL socket factory reads the store properties set above, so this client
      // presents the generated key and trusts the server's.
      TestClient trusted = new TestClient(TestClient.connect(SSLSocketFactory.getDefault(), port),
            new JavaSerializer(), new Base64Encoder());
      clients.add(trusted);
      assertEquals("secure", trusted.callResult(NAME, "ping", "secure"));

      SSLContext noCertificate = SSLContext.getInstance("TLS");
      // Null key managers give a context that presents no client certificate.
      noCertificate.init(null, null, null);
      TestClient refused = new TestClient(noCertificate.getSocketFactory().createSocket("127.0.0.1", port),
            new JavaSerializer(), new Base64Encoder());
      clients.add(refused);
      // Without a client certificate, the call fails with IOException.
      assertThrows(IOException.class, () -> refused.call(NAME, "ping", "x"));
   }
}
