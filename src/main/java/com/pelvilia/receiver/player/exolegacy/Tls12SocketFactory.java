/*
 * Each createSocket overload delegates to the wrapped factory, then passes the new socket through
 * enableTls12 in mode 0 or forceTls12 in any other mode. Cipher suite queries go straight to the
 * delegate in every mode. Both helpers skip sockets that are not SSLSocket, and they narrow the
 * enabled protocols to exactly TLSv1.2 only when the supported list contains it.
 */
package com.pelvilia.receiver.player.exolegacy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

///  Wraps an SSLSocketFactory and limits the sockets it creates to TLSv1.2 when the platform
///  supports it; otherwise the enabled protocols are left as they are. Mode 0 also tolerates
///  missing protocol lists.
public final class Tls12SocketFactory extends SSLSocketFactory {
    public final int mode;

    public final javax.net.ssl.SSLSocketFactory delegate;

    public Tls12SocketFactory(javax.net.ssl.SSLSocketFactory delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    /**
     * A null enabled list becomes empty, and a null supported list skips the search, so
     * setEnabledProtocols may receive an empty array. For example, enabled TLSv1.2 and TLSv1.3
     * with TLSv1.2 supported becomes just TLSv1.2.
     */
    public static void enableTls12(Socket socket) {
        if (!(socket instanceof SSLSocket)) return;
        SSLSocket sslSocket = (SSLSocket) socket;
        String[] protocols = sslSocket.getEnabledProtocols();
        String[] supported = sslSocket.getSupportedProtocols();
        if (protocols == null) protocols = new String[0];
        if (supported != null) {
            for (String p : supported) {
                if ("TLSv1.2".equals(p)) { protocols = new String[]{"TLSv1.2"}; break; }
            }
        }
        sslSocket.setEnabledProtocols(protocols);
    }

    /**
     * Reads both protocol lists without null checks. When TLSv1.2 is not supported, the current
     * enabled list is set back unchanged.
     */
    public static void forceTls12(Socket socket) {
        if (!(socket instanceof SSLSocket)) return;
        SSLSocket sslSocket = (SSLSocket) socket;
        String[] protocols = sslSocket.getSupportedProtocols();
        String[] selected = sslSocket.getEnabledProtocols();
        for (String p : protocols) {
            if ("TLSv1.2".equals(p)) {
                selected = new String[]{"TLSv1.2"};
                break;
            }
        }
        sslSocket.setEnabledProtocols(selected);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        // Both branches return the delegate's defaults, so the mode affects only socket creation.
        switch (mode) {
            case 0:
                return delegate.getDefaultCipherSuites();
            default:
                return delegate.getDefaultCipherSuites();
        }
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        switch (mode) {
            case 0:
                return delegate.getSupportedCipherSuites();
            default:
                return delegate.getSupportedCipherSuites();
        }
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        switch (mode) {
            case 0: {
                // The protocol change is applied after creation and before the socket is returned,
                // so callers never see the delegate's original protocol list.
                Socket socket = delegate.createSocket(s, host, port, autoClose);
                enableTls12(socket);
                return socket;
            }
            default: {
                Socket socket = delegate.createSocket(s, host, port, autoClose);
                forceTls12(socket);
                return socket;
            }
        }
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        switch (mode) {
            case 0: {
                Socket socket = delegate.createSocket(host, port);
                enableTls12(socket);
                return socket;
            }
            default: {
                Socket socket = delegate.createSocket(host, port);
                forceTls12(socket);
                return socket;
            }
        }
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        switch (mode) {
            case 0: {
                Socket socket = delegate.createSocket(host, port, local, localPort);
                enableTls12(socket);
                return socket;
            }
            default: {
                Socket socket = delegate.createSocket(host, port, local, localPort);
                forceTls12(socket);
                return socket;
            }
        }
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        switch (mode) {
            case 0: {
                Socket socket = delegate.createSocket(host, port);
                enableTls12(socket);
                return socket;
            }
            default: {
                Socket socket = delegate.createSocket(host, port);
                forceTls12(socket);
                return socket;
            }
        }
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        switch (mode) {
            case 0: {
                Socket socket = delegate.createSocket(address, port, localAddress, localPort);
                enableTls12(socket);
                return socket;
            }
            default: {
                Socket socket = delegate.createSocket(address, port, localAddress, localPort);
                forceTls12(socket);
                return socket;
            }
        }
    }
}
