/*
 * Runs each incoming message on its own thread. A call is found and invoked by reflection on the
 * session's handler and, unless the caller asked for no reply, answered under the same message id
 * with a result or a fault. A result or fault is stored in the container that the waiting call
 * registered under its id, and the waiting thread is woken. Failures become fault text or a log
 * line, so no exception leaves run.
 */
package com.elrovex.dualrpc.common;

import com.elrovex.messageserver.common.Message;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Default worker factory. Its thread runs a call on the session's handler and answers it with a
 * result or a fault, or hands a reply to the call that waits for it.
 */
public class RpcWorkerFactory implements IRpcWorkerFactory {
    private static final Logger logger = Logger.getLogger(RpcWorkerFactory.class.getName());

    /**
     * Each message gets a new thread that is not yet started.
     */
    public Thread getRpcWorkerThread(IRpcMessageDispatcher dispatcher, Message message) {
        return new RpcWorkerThread(dispatcher, message);
    }

    private static class RpcWorkerThread extends Thread implements IDualRpcMessageConstants {
        private IRpcMessageDispatcher dispatcher = null;
        private Message message = null;

        RpcWorkerThread(IRpcMessageDispatcher dispatcher, Message message) {
            // The message must be non-null, since its id goes into the thread name before any
            // field is set.
            super("RpcWorker:messageId=" + message.getMessageId());
            this.dispatcher = dispatcher;
            this.message = message;
        }

        public void run() {
            try {
                String type = message.getMessageType();
                if (MESSAGE_TYPE_CALL.equals(type)) {
                    // A payload that is not an RpcCallPayload fails this cast; the exception is
                    // logged below and no reply is sent.
                    handleCall((RpcCallPayload) message.getPayload());
                } else if (MESSAGE_TYPE_RESULT.equals(type) || MESSAGE_TYPE_FAULT.equals(type)) {
                    handleReply();
                } else {
                    logger.error("Unknown message type " + type + ", message id=" + message.getMessageId());
                }
            } catch (Exception e) {
                // Failures outside invoke, such as a send that throws SessionException, end here:
                // they are only logged, and the other side gets no answer.
                logger.error("Cannot handle message id=" + message.getMessageId() + ":" + e);
            }
        }

        private void handleCall(RpcCallPayload call) throws Exception {
            String replyType = MESSAGE_TYPE_RESULT;
            Object reply = null;
            try {
                // Only CallException becomes a fault; invoke wraps every reflection failure in
                // one, so the fault text carries the reason.
                reply = new RpcResultPayload(invoke(call));
            } catch (CallException e) {
                replyType = MESSAGE_TYPE_FAULT;
                reply = new RpcFaultPayload(e.getMessage());
            }
            // With waitForResult false the result or fault is dropped. A reply reuses the call's
            // id, so a call sent as "7" is answered by a message "7" of type "r" or "f".
            if (call.isWaitForResult()) {
                dispatcher.sendMessage(new Message(message.getMessageId(), replyType, reply));
            }
        }

        private Object invoke(RpcCallPayload call) throws CallException {
            String name = call.getHandlerClassName() + "." + call.getMethodName();
            IRpcHandler handler = dispatcher.getHandler(call.getHandlerClassName());
            // The checks run in this order: handler, access control, then method lookup, so a
            // refused call is reported as access denied even when no such method exists.
            if (handler == null) {
                throw new CallException("Unknown handler: " + call.getHandlerClassName());
            }
            if (!dispatcher.getMethodAccessControl().isAccessAllowed(dispatcher, call.getHandlerClassName(),
                    call.getMethodName())) {
                throw new CallException("Access denied: " + name);
            }
            ArrayList parameters = call.getCallParameters();
            // A null parameter list counts as no parameters and matches only zero-argument
            // methods.
            Object[] args = parameters == null ? new Object[0] : parameters.toArray();
            Method method = findMethod(handler.getClass(), call.getMethodName(), args);
            if (method == null) {
                throw new CallException("Unknown method: " + name + " with " + args.length + " parameter(s)");
            }
            try {
                return method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                // An exception thrown by the handler method arrives wrapped; its cause's text goes
                // into the fault.
                throw new CallException("Exception in " + name + ": " + e.getCause());
            } catch (Exception e) {
                throw new CallException("Cannot call " + name + ": " + e);
            }
        }

        /**
         * Finds a public method of that name whose parameters accept the arguments.
         */
        private static Method findMethod(Class handlerClass, String methodName, Object[] args) {
            // getMethods lists public methods, inherited ones included, in no fixed order; the
            // first whose name matches and whose parameters accept the arguments wins.
            Method[] methods = handlerClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Class[] types = methods[i].getParameterTypes();
                boolean matches = methods[i].getName().equals(methodName) && types.length == args.length;
                for (int j = 0; matches && j < types.length; j++) {
                    // Primitive parameter types are boxed, int to Integer, so an Integer argument
                    // fits an int parameter. For a method declared add(int, int), the arguments 2
                    // and 3 pass both checks; "2" and "3" fail the first, and invoke reports an
                    // unknown method.
                    Class type = MethodType.methodType(types[j]).wrap().returnType();
                    // A null argument fits any reference parameter but no primitive one.
                    matches = args[j] == null ? !types[j].isPrimitive() : type.isInstance(args[j]);
                }
                if (matches) {
                    return methods[i];
                }
            }
            return null;
        }

        /**
         * Hands a result or fault to the call waiting under the message id and wakes it.
         */
        private void handleReply() {
            RpcResultPayloadContainer container = (RpcResultPayloadContainer) dispatcher.getCallWaitingRegistry()
                    .get(message.getMessageId());
            // An id with no container, either unknown or already removed, is logged and the reply
            // is dropped.
            if (container == null) {
                logger.warn("No call is waiting for reply id=" + message.getMessageId());
                return;
            }
            // The caller waits on this same lock. Both fields are set before notifyAll, and the
            // type turning non-null is the signal that a reply came.
            synchronized (container) {
                container.setRpcResultPayloadType(message.getMessageType());
                container.setRpcMessagePayload(message.getPayload());
                container.notifyAll();
            }
        }
    }
}
