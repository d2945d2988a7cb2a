/*
 * Runnable that runs one of several deferred actions on a target object, chosen by the kind code
 * given at construction. Kind 0 re-reads the system volume into a RenderingControlService, kind 1
 * passes a pending wake reason to a player, kind 2 opens an SSDP multicast socket and runs the
 * responder's receive loop, and kind 3 runs a WebSocket client session through to its close. Kind
 * 4 and every other code act on overlay views. The target is cast to the type its kind expects, so
 * a kind paired with the wrong target fails with ClassCastException when run.
 */
package cast.extension;

import android.util.Base64;
import android.view.View;

import app.overlay.MessageOverlay;
import app.overlay.OverlayRootView;
import outbound.SessionException;
import outbound.WebSocketSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch taken in run; the target must be of the type that branch casts to.
     */
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) { this.kind = kind; this.target = target; }


    /**
     * Takes and clears the monitor's pending reason under its lock, so each stored reason is taken
     * once, then wakes the router's player outside the lock. An empty reason becomes
     * "screen-wake", a whitespace-only one becomes "lifecycle", and anything else is trimmed, so "
     * resume " wakes with "resume". If no listener is set, the reason is still cleared.
     */
    private final void flushWakeReason() {
        ScreenWakeMonitor monitor = (ScreenWakeMonitor)this.target;
        DebugFaultRouter router;
        String reason;
        synchronized(monitor)  {
            router = (DebugFaultRouter)monitor.listener;
            reason = monitor.reason.length() == 0 ? "screen-wake" : monitor.reason;
            monitor.reason = "";
        }
        if (router != null) {
            PlayerHandle player = router.owner;
            String cause;
            if (reason != null) {
                player.getClass();
                if (reason.trim().length() != 0) {
                    cause = reason.trim();
                } else {
                    cause = "lifecycle";
                }
            } else {
                cause = "lifecycle";
            }

            player.wake(cause);
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: ((MessageOverlay)this.target).clearAll(); break;
            // Any kind without its own case hides the overlay root's hint view.
            default: ((OverlayRootView)this.target).hintView.setVisibility(View.GONE); break;
            case 0: {
                // Re-reads the system volume and publishes it if it changed meanwhile.
                RenderingControlService service = (RenderingControlService)this.target;
                DlnaVolumeLimiter limiter = service.volumeLimiter;
                int volume;
                boolean muted;
                long changeCount;
                // The snapshot is taken under the service lock so the slower limiter reads below
                // run without holding it; changeCount records which state the snapshot came from.
                synchronized(service)  {
                    changeCount = service.changeCount;
                    volume = service.volume;
                    muted = service.muted;
                }

                // The limiter's reading is clamped to 0..100, so 130 becomes 100 and -4 becomes 0.
                // A volume of 0 is passed to readMuted as muted.
                volume = Math.min(100, limiter.readVolumePercent(volume));
                int clampedVolume = Math.max(0, volume);
                muted = limiter.readMuted(muted || clampedVolume == 0);
                boolean changed;
                synchronized(service)  {
                    // SetVolume, SetMute and syncVolume bump changeCount. If any of them ran since
                    // the snapshot, this reading may predate their write, so it is dropped instead
                    // of overwriting it.
                    if (changeCount != service.changeCount) {
                        return;
                    }

                    changed = clampedVolume != service.volume || muted != service.muted;
                    service.volume = clampedVolume;
                    service.muted = muted;
                    // lastVolume records only audible levels, so that unmuting through SetMute can
                    // restore it.
                    if (!muted && clampedVolume > 0) {
                        service.lastVolume = clampedVolume;
                    }

                    service.output.setLevel(service.volume);
                    service.output.setEnabled(service.muted);
                }
                // Publishing happens after the service lock is released; it takes the publisher's
                // lock instead.
                if (changed) {
                    service.publishRenderingDevices();
                }
                break;
            }
            case 1: this.flushWakeReason(); break;
            case 2: {
                // Binds a multicast socket to the SSDP port and joins the group on the responder's
                // interface. It then runs receiveLoop on this thread with that socket.
                SsdpResponder responder = (SsdpResponder)this.target;
                responder.getClass();
                MulticastSocket socket = null;

                try {
                    NetworkInterface networkInterface = responder.endpoint.networkInterface;
                    // SSDP multicast group
                    InetAddress group = InetAddress.getByName("239.255.255.250");
                    // The socket is created unbound so that reuse-address is set before binding,
                    // which it must be to take effect.
                    socket = new MulticastSocket((SocketAddress)null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(1900));
                    // started marks that the bind succeeded; the catch uses it to tell a bind
                    // failure from a later one.
                    responder.started = true;
                    responder.lastAliveSummary = "";

                    socket.setNetworkInterface(networkInterface);
                    socket.setTimeToLive(responder.config.timeToLive);
                    socket.setSoTimeout(responder.config.soTimeoutMs);
                    socket.joinGroup(new InetSocketAddress(group, 1900), networkInterface);
                    // receiving marks that the group join succeeded, which separates join failures
                    // from errors raised by the receive loop.
                    responder.receiving = true;
                    responder.lastSearchSummary = "";
                    // From here the responder holds the socket, so the catch below leaves it open.
                    responder.socket = socket;
                    responder.lastAliveMillis = System.currentTimeMillis();

                    responder.receiveLoop(socket);
                } catch (IOException error) {
                    // The socket is closed only if it was never handed to the responder, that is,
                    // when the failure came before the join completed.
                    if (socket != null && responder.socket != socket) {
                        socket.close();
                    }
                    // Failures are logged only while the responder is still marked running; either
                    // way it is marked stopped afterwards. A bind failure fills lastAliveSummary
                    // and a join failure fills lastSearchSummary, each as "ClassName: message".
                    if (responder.running) {
                        if (!responder.started) {
                            StringBuilder builder = (new StringBuilder()).append(error.getClass().getSimpleName()).append(": ");
                            String message = error.getMessage();
                            responder.lastAliveSummary = builder.append(message != null ? message : "").toString();
                            responder.logger.warn("dlna-ssdp", "socket-bind-failed", "interface=" + responder.getInterfaceName() + " address=" + responder.endpoint.address.getHostAddress() + " error=" + responder.lastAliveSummary);
                        } else if (!responder.receiving) {
                            StringBuilder builder = (new StringBuilder()).append(error.getClass().getSimpleName()).append(": ");
                            String message = error.getMessage();
                            responder.lastSearchSummary = builder.append(message != null ? message : "").toString();
                            responder.logger.warn("dlna-ssdp", "join-group-failed", "interface=" + responder.getInterfaceName() + " address=" + responder.endpoint.address.getHostAddress() + " error=" + responder.lastSearchSummary);
                        }

                        responder.logger.warn("dlna-ssdp", "responder-error", "interface=" + responder.getInterfaceName() + " address=" + responder.endpoint.address.getHostAddress() + " error=" + error.getMessage());
                    }

                    responder.running = false;
                }
                break;
            }
            case 3: {
                WebSocketSession session = (WebSocketSession)this.target;
                session.getClass();
                // stage records how far the session got, so errorCode can tell connect, handshake
                // and session failures apart.
                String stage = "connect";
                String closeReason = "closed";

                try {
                    try {
                        URI uri = URI.create((String)session.options.uri);
                        SocketChannel channel = SocketChannel.open();
                        Socket socket = channel.socket();
                        // The socket is stored before connecting so the finally block closes it
                        // even when connect fails. If the session is already closed, nothing is
                        // connected and onClose still runs with "closed".
                        session.socket = socket;
                        if (!session.closed.get()) {
                            int port;
                            // getPort returns -1 when the URI has no port, which falls back to 80.
                            if (uri.getPort() > 0) {
                                port = uri.getPort();
                            } else {
                                port = 80;
                            }

                            // The connect, and each read during the handshake, is limited to 3000
                            // ms.
                            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
                            socket.setTcpNoDelay(true);
                            socket.setSoTimeout(3000);
                            InputStream input = socket.getInputStream();
                            OutputStream output = socket.getOutputStream();
                            // The 16 random bytes, Base64-encoded, form the Sec-WebSocket-Key. The
                            // same key is passed to validateHandshake.
                            byte[] nonce = new byte[16];
                            (new SecureRandom()).nextBytes(nonce);
                            String key = Base64.encodeToString(nonce, 2);
                            String path = uri.getRawPath();
                            if (path == null || path.length() == 0) {
                                path = "/";
                            }

                            String token = (String)session.options.token;
                            String protocol = (String)session.options.protocol;
                            // WebSocket upgrade request written by hand over the raw socket
                            output.write(("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: " + protocol + "\r\nAuthorization: Bearer " + token + "\r\n\r\n").getBytes(WebSocketSession.UTF_8));
                            output.flush();
                            stage = "handshake";
                            // validateHandshake returns an empty string on success. Any other text
                            // becomes the SessionException message and, through the catch, the
                            // close reason.
                            String handshakeError = WebSocketSession.validateHandshake(WebSocketSession.readHeaders(input), key, (String)session.options.protocol);
                            if (handshakeError.length() > 0) {
                                throw new SessionException(handshakeError);
                            }

                            stage = "session";
                            // The channel must be non-blocking before it can be registered with a
                            // selector; the handshake above used blocking stream I/O.
                            channel.configureBlocking(false);
                            // The selector is exposed on the session while runLoop runs, and
                            // try-with-resources closes it when runLoop returns or throws.
                            try (Selector selector = Selector.open()) {
                                session.selector = selector;
                                session.runLoop(channel, selector, channel.register(selector, 1));
                            }
                        }
                    } catch (Throwable error) {
                        // Catching Throwable turns any failure, including one from runLoop, into a
                        // stage-tagged close reason.
                        closeReason = WebSocketSession.errorCode(stage, error);
                    }
                } finally {
                    session.selector = null;
                    Socket socket = session.socket;
                    session.socket = null;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }

                    session.handler.onClose(session, closeReason);
                }

                return;
            }
        }

    }

    /**
     * Second constructor for the SSDP branch; it fixes kind at 2.
     */
    public ActionTask(SsdpResponder target, String inter) { this.kind = 2; this.target = target; }
}
