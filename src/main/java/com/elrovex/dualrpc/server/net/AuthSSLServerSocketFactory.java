/*
 * Creates server sockets from the platform's default SSL server socket factory and sets each one
 * to require client certificate authentication, so clients that present no certificate fail the
 * handshake. Cipher suite queries pass straight through to that default factory. Any two instances
 * of this exact class are equal, which matches the class-wide hashCode.
 */
package com.elrovex.dualrpc.server.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class AuthSSLServerSocketFactory extends SSLServerSocketFactory {
        
    /**
     * Shared by every instance and typed as ServerSocketFactory, so the cipher suite methods cast
     * it back to SSLServerSocketFactory.
     */
    private static final ServerSocketFactory factory = SSLServerSocketFactory.getDefault();
    
    public ServerSocket createServerSocket(int port) throws IOException {
        // The cast that follows relies on the default factory returning SSLServerSocket instances.
        ServerSocket socket = factory.createServerSocket(port);

        // Enable client`s certificate requiring
        ((SSLServerSocket)socket).setNeedClientAuth(true);

        return socket;
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException, UnknownHostException {
        ServerSocket socket = factory.createServerSocket(port, backlog);

        // Enable client`s certificate requiring
        ((SSLServerSocket)socket).setNeedClientAuth(true);
        
        return socket;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        ServerSocket socket = factory.createServerSocket(port, backlog, address);

        // Enable client`s certificate requiring
        ((SSLServerSocket)socket).setNeedClientAuth(true);
        
        return socket;
    }

    public String[] getDefaultCipherSuites() {
        return ((SSLServerSocketFactory)factory).getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return ((SSLServerSocketFactory)factory).getSupportedCipherSuites();
    }

    public boolean equals(Object o) {
        // Compares exact classes, so a subclass instance is never equal to this one.
        return o != null && o.getClass().equals(AuthSSLServerSocketFactory.class);
    }

    public int hashCode() {
        return AuthSSLServerSocketFactory.class.hashCode();
    }
}
