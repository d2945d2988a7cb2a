/*
 * Runs one of three background jobs chosen by kind: 0 for the mDNS publication loop, 1 for the
 * pause loop of a legacy PCM device, and any other value for stopping a reference receiver's
 * AudioTrack. In each case, target and payload are cast to the types that job expects.
 */
package com.pelvilia.receiver.airplay;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

public final class WorkerTask implements Runnable {
    public final Object payload;
    public final int kind;
    public final AutoCloseable target;

    public WorkerTask(AutoCloseable target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MdnsPublication publication = (MdnsPublication) target;
                byte[] name = (byte[]) payload;
                ByteBuffer packet = ByteBuffer.allocateDirect(8192).order(ByteOrder.LITTLE_ENDIAN);
                long handle = 0L; MdnsInterface connection = null;
                try {
                    connection = publication.config.createConnection();
                    // The start time and a random value from 0 to 250 go into the native state;
                    // the other inputs are the service name and key.
                    handle = NativeAirPlay.mdnsCreate(name, publication.key, System.nanoTime() / 1_000_000L, new Random().nextInt(251));
                    if (handle == 0L) throw new IllegalStateException("invalid publication");
                    long windowStartMs = System.nanoTime() / 1_000_000L;
                    int receivesInWindow = 0;
                    TxtRecord datagram = null;
                    while (!publication.stopped) {
                        long nowMs = System.nanoTime() / 1_000_000L;
                        packet.clear();
                        int outputLength = MdnsStepper.step(handle, nowMs, datagram, packet);
                        // A step result outside 14 to 8192 bytes is treated as a native error; 14
                        // is also the minimum length the close step must reach before it is sent.
                        if (outputLength < 14 || outputLength > packet.capacity()) throw new IllegalStateException("publication step " + outputLength);
                        connection.handlePacket(packet, outputLength);
                        if (packet.get(1) != 0) throw new IllegalStateException("DNS-SD identity conflict");
                        // Byte 0 of the packet selects state 2 while the publication is running;
                        // any stop forces state 0.
                        publication.state = publication.stopped || packet.get(0) == 0 ? 0 : 2;
                        if (publication.stopped) break;
                        if (nowMs - windowStartMs >= 1_000L) {
                            windowStartMs = nowMs; receivesInWindow = 0;
                        }
                        // Limits receives to 64 per one-second window. Example: the 64th receive
                        // happens with 950 ms elapsed, so the thread sleeps min(100, max(1, 50)) =
                        // 50 ms; the datagram is then cleared so the next step has no input.
                        if (receivesInWindow >= 64) { Thread.sleep(Math.min(100L, Math.max(1L, 1_000L - (nowMs - windowStartMs)))); datagram = null; continue; }
                        // The native wait hint at offset 4 is clamped to 1 to 1000 ms, so 5000
                        // becomes 1000 and 0 becomes 1.
                        int timeout = Math.max(1, Math.min(1000, packet.getInt(4)));
                        datagram = connection.receive(timeout);
                        if (datagram != null) receivesInWindow++;
                    }
                } catch (Exception | LinkageError e) {
                    // A failure that happens after a stop is not recorded as an error.
                    if (!publication.stopped) publication.error = "mDNS " + e.getClass().getSimpleName() + ": " + e.getMessage();
                } finally {
                    publication.state = 0;
                    try {
                        if (handle != 0L) {
                            try {
                                packet.clear();
                                // The native close writes a final packet, which is sent only if it
                                // is at least 14 bytes long.
                                int closedLength = NativeAirPlay.mdnsClose(handle, packet);
                                if (connection != null && closedLength >= 14) connection.handlePacket(packet, closedLength);
                            } catch (Exception | LinkageError ignored) {
                            } finally {
                                // Retry closing until the connection reports itself closed.
                                if (connection != null) while (true) {
                                    // Close is retried every 25 ms until isClosed reports true, so
                                    // cleanup can block this thread indefinitely.
                                    try { connection.close(); if (connection.isClosed()) break; } catch (RuntimeException | LinkageError ignored) {}
                                    LockSupport.parkNanos(25_000_000L);
                                }
                            }
                        } else if (connection != null) while (true) {
                            try { connection.close(); if (connection.isClosed()) break; } catch (RuntimeException | LinkageError ignored) {}
                            LockSupport.parkNanos(25_000_000L);
                        }
                    } finally {
                        // Set last of all, so isFinished reports true only after the connection is
                        // confirmed closed.
                        publication.finished = true;
                    }
                }
                break;
            case 1:
                LegacyPcmAudioDevice d = (LegacyPcmAudioDevice) target; AudioTrackOutput o = (AudioTrackOutput) payload;
                try {
                    while (true) {
                        // Pauses again every 10 ms until the device clears cancelOnClose under its
                        // lock; the finally block then clears cancelling and wakes the audio
                        // thread.
                        try { o.audioTrack.pause(); } catch (RuntimeException ignored) {}
                        synchronized (d.lock) {
                            if (!d.cancelOnClose) break;
                        }
                        LockSupport.parkNanos(10_000_000L);
                    }
                } finally {
                    synchronized (d.lock) { d.cancelling = false; }
                    LockSupport.unpark(d.audioThread);
                }
                break;
            default:
                ReferenceAudioReceiver r = (ReferenceAudioReceiver) target; AudioTrack tr = (AudioTrack) payload;
                try {
                    // Stops the track every 10 ms while it is still the receiver's attached track;
                    // afterwards, trackSafe is set and the render thread is woken.
                    while (!r.trackDetached && r.audioTrack == tr) {
                        try { tr.stop(); } catch (RuntimeException ignored) {}
                        LockSupport.parkNanos(10_000_000L);
                    }
                } finally {
                    r.trackSafe = true;
                    LockSupport.unpark(r.renderThread);
                }
                break;
        }
    }
}
