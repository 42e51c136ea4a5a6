package com.elrovex.dualrpc.server;

import com.elrovex.dualrpc.common.CallException;
import com.elrovex.dualrpc.common.IDualRpcMessageConstants;
import com.elrovex.dualrpc.common.IMethodAccessControl;
import com.elrovex.dualrpc.common.IRpcHandler;
import com.elrovex.dualrpc.common.IRpcMessageDispatcher;
import com.elrovex.dualrpc.common.RpcCallPayload;
import com.elrovex.dualrpc.common.RpcFaultPayload;
import com.elrovex.dualrpc.common.RpcResultPayload;
import com.elrovex.dualrpc.common.RpcResultPayloadContainer;
import com.elrovex.messageserver.common.Message;
import com.elrovex.messageserver.common.Session;
import com.elrovex.messageserver.common.SessionException;
import com.elrovex.messageserver.server.AbstractServerApplication;
import com.elrovex.messageserver.server.MessageServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Dispatches RPC messages received from and sent to a client. It also
 * instantiates the server-side application handlers for the session.
 * 
 */
public class DualRpcServerDispatcher extends AbstractServerApplication implements IRpcMessageDispatcher,
        IDualRpcMessageConstants {
    private static final Logger logger = Logger.getLogger(DualRpcServerDispatcher.class.getName());
    /**
     * Used for every call and callAsync overload that takes no explicit timeout: 60 seconds, so 60
     * * 1000 = 60000 ms in wait().
     */
    private int defaultCallTimeoutInSeconds = 60;
    // Reference to application configuration
    private DualRpcServer dualRpcServer = null;
    // Server-side Application handlers for this session
    // Key=Application handler classname, value = Application Handler instance
    private HashMap serverHandlers = new HashMap();
    // Registry keeping track of call waiting:
    // Key=message id
    // Value = result container that receives the RPC result or fault payload
    // and serves as the object the calling thread waits on
    private Hashtable callWaitingRegistry = new Hashtable();
    // Server callback handler
    private IServerCallbackHandler callbackHandler = null;

    /**
     * Creates one instance of each configured server-side handler class for this session. Any
     * lookup, constructor or cast failure propagates and aborts creation of the dispatcher.
     */
    public DualRpcServerDispatcher(MessageServer server, Session session, Object configuration)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException {
        super(server, session, configuration);

        // Initialize me
        dualRpcServer = (DualRpcServer) getConfigurationObject();
        // For each server-side application handler class, create an instance
        for (Iterator it = getDualRpcServer().getListServerSideHandlerClassnames().iterator(); it.hasNext();) {
            String handlerClassName = (String) it.next();
            if (logger.isDebugEnabled()) {
                logger.debug("Instantiating application handler: " + handlerClassName);
            }
            // Each handler class needs a public constructor taking a DualRpcServerDispatcher and
            // must extend AbstractServerRpcHandler. Otherwise getConstructor or the cast throws.
            Class handlerClass = Class.forName(handlerClassName);
            Constructor constructor = handlerClass.getConstructor(new Class[] { DualRpcServerDispatcher.class });
            AbstractServerRpcHandler handler = (AbstractServerRpcHandler) constructor.newInstance(new Object[] { this });
            // Keyed by the class's own name, which getHandler looks up. If a class name is listed
            // twice, the later instance replaces the earlier one.
            serverHandlers.put(handlerClass.getName(), handler);
        }
    }

    /**
     * Reads messages for this session until it is closed and hands each one to a new worker
     * thread. This thread only dispatches, so slow handlers do not hold up later messages.
     */
    public void run() {
        long sessionId = getSession().getSessionId();
        Thread rpcWorker = null;

        try {
            // set thread name
            Thread.currentThread().setName(
                    this.getClass().getName() + ":hashcode=" + this.hashCode() + ":sessionId=" + sessionId);

            // Main dispatch loop
            for (;;) {
                try {
                    // Get next message when available and instantiate RPC
                    // worker thread to execute the command.
                    Message message = getSession().getMessage(true);
                    rpcWorker = getDualRpcServer().getRpcWorkerFactory().getRpcWorkerThread(this, message);
                    // Daemon workers do not keep the JVM alive after the server stops.
                    rpcWorker.setDaemon(true);
                    rpcWorker.start();
                } catch (SessionException e) {
                    // Session was closed
                    logger.info(sessionId + ":session is closed");
                    // Notify callbackhandler if set
                    if (callbackHandler != null) {
                        // Only a closed session reaches the callback. A null handler means the
                        // broken connection is only logged.
                        callbackHandler.brokenConnection();
                    }
                    // Exit loop
                    break;
                } catch (Exception e) {
                    // Any other failure, such as the worker factory failing for one message, is
                    // logged and the loop keeps serving the session.
                    logger.error(sessionId + ":exception=" + e.toString());
                }

                // Yield to other threads
                Thread.yield();
            }
        } catch (Exception e) {
            logger.fatal(sessionId + ":main application loop exited:" + e.toString());
        }
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName) throws CallException {
        ArrayList callParameters = new ArrayList();
        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, Object arg1) throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);

        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, Object arg1, Object arg2) throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);

        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @param arg3
     *            the third argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, Object arg1, Object arg2, Object arg3)
            throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);
        callParameters.add(arg3);

        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @param arg3
     *            the third argument for the method.
     * @param arg4
     *            the fourth argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, Object arg1, Object arg2, Object arg3, Object arg4)
            throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);
        callParameters.add(arg3);
        callParameters.add(arg4);

        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @param arg3
     *            the third argument for the method.
     * @param arg4
     *            the fourth argument for the method.
     * @param arg5
     *            the fifth argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, Object arg1, Object arg2, Object arg3, Object arg4,
            Object arg5) throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);
        callParameters.add(arg3);
        callParameters.add(arg4);
        callParameters.add(arg5);

        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName) throws CallException {
        ArrayList callParameters = new ArrayList();
        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName, Object arg1) throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);

        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName, Object arg1, Object arg2) throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);

        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @param arg3
     *            the third argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName, Object arg1, Object arg2, Object arg3)
            throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);
        callParameters.add(arg3);

        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @param arg3
     *            the third argument for the method.
     * @param arg4
     *            the fourth argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName, Object arg1, Object arg2, Object arg3, Object arg4)
            throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);
        callParameters.add(arg3);
        callParameters.add(arg4);

        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param arg1
     *            the first argument for the method.
     * @param arg2
     *            the second argument for the method.
     * @param arg3
     *            the third argument for the method.
     * @param arg4
     *            the fourth argument for the method.
     * @param arg5
     *            the fifth argument for the method.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName, Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5) throws CallException {
        ArrayList callParameters = new ArrayList();
        callParameters.add(arg1);
        callParameters.add(arg2);
        callParameters.add(arg3);
        callParameters.add(arg4);
        callParameters.add(arg5);

        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler asynchronously without waiting for RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param callParameters
     *            the call parameters.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public void callAsync(String handlerClassName, String methodName, ArrayList callParameters) throws CallException {
        call(handlerClassName, methodName, false, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the default timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param callParameters
     *            the call parameters.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, ArrayList callParameters) throws CallException {
        return call(handlerClassName, methodName, true, defaultCallTimeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler and wait for the RPC result using
     * the given timeout.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param timeoutInSeconds
     *            the timeout in seconds; zero or less waits without limit.
     * @param callParameters
     *            the call parameters.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, int timeoutInSeconds, ArrayList callParameters)
            throws CallException {

        return call(handlerClassName, methodName, true, timeoutInSeconds, callParameters);
    }

    /**
     * Call the requested message handler, optionally waiting for the RPC
     * result.
     * 
     * @param handlerClassName
     *            the handler class name.
     * @param methodName
     *            the method name to execute.
     * @param waitForResult
     *            flag that indicates whether to wait for the RPC result
     *            (synchronous call) or return immediately (asynchronous call).
     * @param timeoutInSeconds
     *            the timeout in seconds for a method that is executed
     *            synchronously; zero or less waits without limit. Has no
     *            effect for asynchronous calls.
     * @param callParameters
     *            the call parameters.
     * @throws CallException
     *             thrown if the call could not be executed successfully.
     */
    public Object call(String handlerClassName, String methodName, boolean waitForResult, int timeoutInSeconds,
            ArrayList callParameters) throws CallException {
        // The central call path: every call and callAsync overload ends here. Returns null for
        // asynchronous calls.
        String message_id = null;
        Object resultObject = null;

        try {
            message_id = getNextMessageId();
            // Build the CALL message
            RpcCallPayload payload = new RpcCallPayload(handlerClassName, methodName, callParameters, waitForResult);
            // Marks the message as a call. Replies come back typed as a result ("r") or a fault
            // ("f").
            Message message = new Message(message_id, MESSAGE_TYPE_CALL, payload);
            if (logger.isDebugEnabled()) {
                logger.debug(getSession().getSessionId() + ":Initiating RPC call with message id=" + message_id
                        + ", handler class=" + handlerClassName + ", method name=" + methodName);
            }

            if (waitForResult) {
                // Set up synchronous result container and wait for result
                RpcResultPayloadContainer resultContainer = new RpcResultPayloadContainer();
                // Registered before sending, so a reply that arrives at once still finds its
                // container by message id. Two outstanding calls with the same id would replace
                // each other's container.
                getCallWaitingRegistry().put(message_id, resultContainer);

                boolean hasError = false;
                String errorMsg = null;
                try {
                    // Send message and wait for the result
                    synchronized (resultContainer) {
                        sendMessage(message);
                        // Zero or less blocks until a reply or an interrupt arrives. Otherwise the
                        // limit is converted to milliseconds, e.g. 5 s -> 5000 ms.
                        if (timeoutInSeconds <= 0) {
                            resultContainer.wait();
                        } else {
                            resultContainer.wait(timeoutInSeconds * 1000);
                        }
                    }
                    // Check whether the container holds a result
                    String rpcResultPayloadType = resultContainer.getRpcResultPayloadType();
                    // A null type means no payload was stored before wait() returned, which is
                    // reported as a timeout.
                    if (rpcResultPayloadType != null) {
                        // A payload type other than "r" or "f" raises no error, and the call
                        // returns null.
                        if (rpcResultPayloadType.equals(MESSAGE_TYPE_RESULT)) {
                            // Get the result from the container
                            RpcResultPayload rpcMessagePayload = (RpcResultPayload) resultContainer
                                    .getRpcMessagePayload();
                            resultObject = rpcMessagePayload.getResultObject();
                        } else if (rpcResultPayloadType.equals(MESSAGE_TYPE_FAULT)) {
                            RpcFaultPayload rpcMessagePayload = (RpcFaultPayload) resultContainer.getRpcMessagePayload();
                            // The remote side reported a fault
                            hasError = true;
                            errorMsg = rpcMessagePayload.getFaultMessage();
                        }
                    } else {
                        // Container was empty - time out!
                        hasError = true;
                        errorMsg = "Call timed out. Current timeout=" + timeoutInSeconds;
                    }

                } catch (InterruptedException e) {
                    // Thread has been interrupted
                    hasError = true;
                    errorMsg = "Thread was interrupted. " + e.toString();
                }

                // Removed on timeout, fault and interrupt alike, so abandoned containers do not
                // accumulate in the registry.
                getCallWaitingRegistry().remove(message_id);

                // If an error occurred, throw CallException
                if (hasError) {
                    throw new CallException(errorMsg);
                }
            } else {
                // No registry entry and no waiting. Any reply to this id finds no container.
                sendMessage(message);
            }
        } catch (Throwable e) {
            // Any failure, including the CallException raised above, reaches the caller as a
            // CallException with the original as its cause.
            throw new CallException(e);
        }
        return resultObject;
    }

    /**
     * Returns the application handler class instance.
     * 
     * @param handlerClassName
     *            the application handler class name.
     */
    public IRpcHandler getHandler(String handlerClassName) {
        // Returns null for a class name that was not instantiated in the constructor.
        return (IRpcHandler) serverHandlers.get(handlerClassName);
    }

    /**
     * Disconnect this client
     */
    public void disconnect() {
        getSession().closeSession();
    }

    /**
     * @return instance of dualrpcServer.
     */
    public DualRpcServer getDualRpcServer() {
        return dualRpcServer;
    }

    /**
     * @return Returns the callWaitingRegistry.
     */
    public Hashtable getCallWaitingRegistry() {
        // A Hashtable, so callers registering and removing entries and reply threads looking them
        // up can use it concurrently.
        return callWaitingRegistry;
    }

    /**
     * @param callbackHandler
     *            The callbackHandler to set.
     */
    public void setCallbackHandler(IServerCallbackHandler callbackHandler) {
        // May be set to null; broken connections are then only logged.
        this.callbackHandler = callbackHandler;
    }

    /**
     * @see com.elrovex.dualrpc.common.IRpcMessageDispatcher#getNextMessageId()
     */
    public String getNextMessageId() {
        // Ids become registry keys, so they must be distinct among outstanding calls.
        return getDualRpcServer().getNextMessageId();
    }

    /**
     * @see com.elrovex.dualrpc.common.IRpcMessageDispatcher#getMethodAccessControl()
     */
    public IMethodAccessControl getMethodAccessControl() {
        return getDualRpcServer().getMethodAccessControl();
    }
}
