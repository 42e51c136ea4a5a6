/*
 * Shows a full round trip in one process. A server listens on a free loopback port on a daemon
 * thread. A plain socket wrapped in a Session acts as the client, and each call is one call
 * message followed by a blocking read of the next inbound message.
 */
package com.elrovex.dualrpc.example;

import com.elrovex.dualrpc.common.IDualRpcMessageConstants;
import com.elrovex.dualrpc.common.RpcCallPayload;
import com.elrovex.dualrpc.common.RpcFaultPayload;
import com.elrovex.dualrpc.common.RpcResultPayload;
import com.elrovex.dualrpc.server.AbstractServerRpcHandler;
import com.elrovex.dualrpc.server.DualRpcServer;
import com.elrovex.dualrpc.server.DualRpcServerDispatcher;
import com.elrovex.messageserver.common.Base64Encoder;
import com.elrovex.messageserver.common.IMessageEncoder;
import com.elrovex.messageserver.common.IMessageSerializer;
import com.elrovex.messageserver.common.ISessionControl;
import com.elrovex.messageserver.common.JavaSerializer;
import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.Session;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The README's example: starts a DualRpcServer on 127.0.0.1 with one handler class, connects to
 * it as a client over TCP, calls a handler method and ping, and prints what comes back.
 */
public class DualRpcExample {

   /**
    * The example's handler. The server creates one instance for each client session.
    */
   public static class CalculatorHandler extends AbstractServerRpcHandler {
      public CalculatorHandler(DualRpcServerDispatcher dispatcher) {
         super(dispatcher);
      }

      /**
       * The call's Integer arguments fit these Integer parameters as they are; with 6 and 7 the
       * result is 42.
       */
      public Integer multiply(Integer a, Integer b) {
         return Integer.valueOf(a.intValue() * b.intValue());
      }
   }

   public static void main(String[] args) throws Exception {
      // a free port on this machine
      ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      // The probe is closed so that the server can bind this port itself.
      int port = probe.getLocalPort();
      probe.close();

      // Null here means the handlers get no configuration object.
      final DualRpcServer server = new DualRpcServer("127.0.0.1", port, null);
      server.registerServerSideHandlerClassname(CalculatorHandler.class.getName());
      // listen blocks, so it gets a thread of its own
      Thread serverThread = new Thread() {
         public void run() {
            try {
               server.listen();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      };
      // As a daemon, the listening thread does not keep the JVM alive after main returns.
      serverThread.setDaemon(true);
      serverThread.start();

      Socket socket = null;
      // The server may not be listening yet, so a refused connection is retried every 100 ms.
      while (socket == null) {
         try {
            socket = new Socket("127.0.0.1", port);
         } catch (java.net.ConnectException e) {
            Thread.sleep(100);
         }
      }

      // the client's end uses the same serializer and encoder as the server's defaults
      Session session = new Session(new ISessionControl() {
         public boolean isSendAndReceiveMessages() {
            return true;
         }

         public IMessageSerializer getMessageSerializer() {
            return new JavaSerializer();
         }

         public IMessageEncoder getMessageEncoder() {
            return new Base64Encoder();
         }
      }, socket);
      // The inbound reader must be running before call reads a reply; without it the blocking
      // getMessage would never receive anything.
      session.startMessageHandlers();

      // Both numbers are used only when at least two arguments are given; otherwise the defaults 6
      // and 7 apply.
      int a = args.length > 1 ? Integer.parseInt(args[0]) : 6;
      int b = args.length > 1 ? Integer.parseInt(args[1]) : 7;
      System.out.println("multiply(" + a + ", " + b + ") = "
            + call(session, "1", "multiply", new Object[] { Integer.valueOf(a), Integer.valueOf(b) }));
      // ping is not declared in CalculatorHandler; whatever comes back, a result or a fault's
      // text, is printed.
      System.out.println("ping(hello) = " + call(session, "2", "ping", new Object[] { "hello" }));
      // Closing marks the session closed and closes the socket, which makes the inbound reader's
      // readLine fail and its thread end.
      session.closeSession();
   }

   private static Object call(Session session, String id, String methodName, Object[] args) throws Exception {
      // Parameters travel as an ArrayList, the type RpcCallPayload holds; waitForResult is true,
      // so an answer is expected.
      RpcCallPayload payload = new RpcCallPayload(CalculatorHandler.class.getName(), methodName,
            new ArrayList(Arrays.asList(args)), true);
      session.sendMessage(new Message(id, IDualRpcMessageConstants.MESSAGE_TYPE_CALL, payload));
      // Each call waits for its answer before the next one is sent, so the next inbound message is
      // this call's reply.
      Message reply = session.getMessage(true);
      // A fault becomes text so that main prints it; any other reply is read as a result.
      if (reply.getPayload() instanceof RpcFaultPayload)
         return "fault: " + ((RpcFaultPayload) reply.getPayload()).getFaultMessage();
      return ((RpcResultPayload) reply.getPayload()).getResultObject();
   }
}
