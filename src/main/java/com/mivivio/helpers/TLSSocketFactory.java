/*
 * SSLSocketFactory that passes every call to a wrapped factory and limits each SSL socket it makes
 * to TLS 1.2. The wrapped factory is the platform default until setContext swaps in an
 * SSLContext's factory. The cipher suite methods pass straight through; each createSocket variant
 * makes the socket with the wrapped factory, then sets its enabled protocols.
 */
package com.mivivio.helpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory whose sockets have TLS 1.2 enabled.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private static final String[] PROTOCOLS = new String[]{"TLSv1.2"};

    private SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * @param context - SSLContext whose socket factory makes the sockets
     */
    public void setContext(SSLContext context) {
        // Only sockets created after this call use the new context, so call it before the factory
        // is handed to a connection.
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLS(Socket socket) {
        // Non-SSL sockets come back unchanged. For SSL sockets this list replaces the enabled
        // protocols, so every other TLS version is switched off.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }
}
