package app.legal;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import app.cache.net.EndpointHolder;
import app.cache.net.LanEndpoint;
import app.castplayer.NetworkMonitor;
import app.mirror.InterfaceOwner;
import app.mirror.MirrorSession;
import app.playback.PlaybackAdapter;
import net.belvelio.MdnsSession;
import net.belvelio.PacketQueue;
import net.belvelio.ReceivedPacket;

/**
 * The body of a worker thread, by kind: 0 the legal manifest worker of ManifestFetcher, 1 the
 * AirPlay host loop of MirrorSession, 2 the AirPlay interface owner, 5 the mDNS socket reader.
 */
public final class ReaderTask implements Runnable {
    public final int kind;
    public final Object target;

    public ReaderTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                runManifestWorker((ManifestFetcher) target);
                return;
            case 1: {
                MirrorSession session = (MirrorSession) target;
                while (!session.closed) {
                    try {
                        session.tick();
                    } catch (UnknownHostException e) {
                        // The local address is not known yet; the next step tries again.
                    }
                    LockSupport.parkNanos(10_000_000L);
                }
                return;
            }
            case 2: {
                InterfaceOwner owner = (InterfaceOwner) target;
                PlaybackAdapter controller = owner.interfaceController;
                // One mirror session per LAN endpoint, keyed by address; a vanished or changed
                // endpoint closes its session. The thread owns the interface until close() unparks it.
                Map<String, EndpointHolder> holders = (Map<String, EndpointHolder>) controller.secondary;
                try {
                    while (!owner.closed) {
                        List<LanEndpoint> endpoints = owner.runtime.listNetworkInterfaces();
                        for (Iterator<EndpointHolder> it = holders.values().iterator(); it.hasNext(); ) {
                            EndpointHolder holder = it.next();
                            boolean present = false;
                            for (LanEndpoint endpoint : endpoints) present |= endpoint.matches(holder.endpoint);
                            if (!present) {
                                holder.session.close();
                                it.remove();
                            }
                        }
                        for (LanEndpoint endpoint : endpoints) {
                            if (!holders.containsKey(endpoint.address)) try {
                                holders.put(endpoint.address, new EndpointHolder(endpoint,
                                        ((PlaybackAdapter) controller.primary).createMirrorSession(endpoint)));
                            } catch (IllegalStateException e) {
                                // identity unavailable or the owner closing: the next pass retries
                            }
                        }
                        LockSupport.parkNanos(owner, 1_000_000_000L);
                    }
                } finally {
                    for (EndpointHolder holder : holders.values()) holder.session.close();
                    holders.clear();
                }
                return;
            }
            case 5: {
                MdnsSession session = (MdnsSession) target;
                net.belvelio.MdnsInterface socket = null;
                try {
                    try {
                        socket = session.interfaceFactory.createInterface();
                        session.socket = socket;
                        socket.open();
                        session.ready = true;
                    } catch (IOException | RuntimeException e) {
                        session.error = e instanceof IOException ? (IOException) e : new IOException("mDNS interface open failed", e);
                    } finally {
                        session.startedLatch.countDown();
                    }
                    while (session.error == null && !session.stopping) {
                        // null on a 25 ms timeout or a filtered datagram
                        ReceivedPacket packet = socket.receive();
                        if (packet == null) continue;
                        synchronized (session) {
                            for (Object queue : session.subscriptions) ((PacketQueue) queue).enqueue(packet);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // release() closes the sockets to wake this loop; that is not an error.
                    if (!session.stopping) session.error = e instanceof IOException ? (IOException) e : new IOException("mDNS receive failed", e);
                } finally {
                    session.unavailable = true;
                    if (socket != null) socket.close();
                    // drops the registry entry of this session
                    session.executor.run();
                }
                return;
            }
            default:
                throw new IllegalStateException("unknown reader kind " + kind);
        }
    }

    /**
     * Serves the active request, hands its result to the listener, then moves on to the queued
     * request if there is one; the worker ends when nothing is left.
     */
    public static void runManifestWorker(ManifestFetcher fetcher) {
        while (true) {
            PendingCallback current;
            synchronized (fetcher.stateLock) {
                current = fetcher.activeRequest;
                if (current == null) {
                    fetcher.executing = false;
                    return;
                }
            }
            NetworkMonitor result;
            try {
                result = fetcher.prepareManifest(current);
            } catch (RuntimeException e) {
                result = new NetworkMonitor(2, fetcher.highestVersion, null, "legal manifest request failed");
            }
            ResultCallback listener;
            synchronized (fetcher.stateLock) {
                listener = current.listener;
                fetcher.activeRequest = fetcher.pendingRequest;
                fetcher.pendingRequest = null;
                if (fetcher.activeRequest == null) fetcher.executing = false;
            }
            if (listener != null) {
                try {
                    listener.onResult(result);
                } catch (RuntimeException callbackError) {
                    // a failing callback must not stop the queued request
                }
            }
            synchronized (fetcher.stateLock) {
                if (!fetcher.executing) return;
            }
        }
    }
}
