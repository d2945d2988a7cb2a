package com.pelvilia.receiver.player.exolegacy;

import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class Tls12SocketFactoryTest {

    @Test
    public void socketsOfBothModesSpeakOnlyTls12() throws Exception {
        SSLSocketFactory platform = (SSLSocketFactory) SSLSocketFactory.getDefault();
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            for (int mode = 0; mode <= 1; mode++) {
                try (Socket plain = new Socket(server.getInetAddress(), server.getLocalPort());
                     Socket layered = new Tls12SocketFactory(platform, mode)
                             .createSocket(plain, "localhost", server.getLocalPort(), true)) {
                    assertArrayEquals(new String[] {"TLSv1.2"}, ((SSLSocket) layered).getEnabledProtocols());
                }
            }
        }
    }
}
