/*
 * Serves three roles chosen by kind: 0 is the periodic write watchdog, 1 the writer thread, and
 * any other value the reader thread. The writer takes a frame under the connection lock, arms a
 * 500 ms deadline and writes outside the lock. The watchdog closes the connection once that
 * deadline passes, and the reader forwards acknowledged sequence numbers and raw frames to the
 * listener. Each exit reports through owner.failSession.
 */
package app.cast;

import app.legal.TimedPayload;
import app.playback.PlaybackAdapter;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class SessionIoTask implements Runnable {
    public final int kind;
    public final SessionControlChannel owner;
    public final SessionConnection session;

    public SessionIoTask(SessionControlChannel owner, SessionConnection session, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
    }

    /**
     * Queued frames take priority over the latest-only slot, and the slot is cleared whenever the
     * queue is empty after a take, so its frame is sent at most once.
     */
    private final void pumpWrites() {
        SessionControlChannel host = this.owner;
        SessionConnection connection = this.session;
        while (connection.open) {
            TimedPayload timedPayload;
            synchronized (connection.lock) {
                while (true) {
                    boolean open = connection.open;
                    timedPayload = null;
                    if (!open || !connection.queue.isEmpty() || connection.pendingWrite != null) {
                        if (!connection.open) {
                            break;
                        }
                        byte[] bytes = connection.queue.isEmpty() ? connection.pendingWrite : (byte[]) connection.queue.removeFirst();
                        if (connection.queue.isEmpty()) {
                            connection.pendingWrite = null;
                        }
                        connection.writing = true;
                        // Sequences start at 1 and grow with each write, letting extendDeadline
                        // and completeWrite tell this write apart from a later one.
                        long sequence = connection.sequence + 1L;
                        connection.sequence = sequence;
                        connection.writeSeq = sequence;
                        connection.deadline = Long.MAX_VALUE;
                        timedPayload = new TimedPayload(bytes, sequence);
                        break;
                    }
                    // Sleeps until there is work or the connection closes, since close and both
                    // send methods call notifyAll; an interrupt restores the flag and ends the
                    // writer.
                    try {
                        connection.lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (timedPayload == null) {
                break;
            }
            // Armed just before the blocking write, so the watchdog can fail a write stuck on a
            // full socket buffer.
            connection.extendDeadline(timedPayload.timestamp);
            try {
                DataOutputStream output = connection.output;
                output.write(timedPayload.bytes);
                output.flush();
            } catch (IOException e2) {
                host.failSession(connection, e2.getClass().getSimpleName());
                break;
            } finally {
                // Runs even on failure, so the watchdog does not fire for a write that has already
                // ended.
                connection.completeWrite(timedPayload.timestamp);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SessionControlChannel timeoutHost = this.owner;
                SessionConnection timeoutSession = this.session;
                long timedOutWrite = 0;
                synchronized (timeoutSession.lock) {
                    // Fires only while a write is past its deadline, when writeSeq is at least 1,
                    // so 0 means nothing timed out.
                    if (!timeoutSession.open || !timeoutSession.writing || System.nanoTime() < timeoutSession.deadline) {
                        timedOutWrite = 0;
                    } else {
                        timedOutWrite = timeoutSession.writeSeq;
                        // Closed under the lock first so the writer and senders see it at once;
                        // failSession then closes the socket and notifies.
                        timeoutSession.open = false;
                        timeoutSession.ready = false;
                        timeoutSession.queue.clear();
                        timeoutSession.pendingWrite = null;
                        timeoutSession.lock.notifyAll();
                    }
                }
                if (timedOutWrite != 0) {
                    timeoutHost.failSession(timeoutSession, "write_timeout");
                    return;
                }
                return;
            case 1:
                pumpWrites();
                return;
            default:
                SessionControlChannel host = this.owner;
                SessionConnection session = this.session;
                String reason = "peer_closed";
                try {
                    while (session.open) {
                        String frame = SessionControlChannel.readFrame(session.input);
                        // A positive acknowledgedEventSeq takes priority, and heartbeat_ack or
                        // hello_ack frames without one fall back to eventSeq. Only positive values
                        // reach onPositionUpdate, while every frame goes to dispatchCommand.
                        long positionMs = SessionControlChannel.readLongField(frame, "acknowledgedEventSeq");
                        if (positionMs <= 0 && ("heartbeat_ack".equals(SessionControlChannel.readStringField(frame, "type")) || "hello_ack".equals(SessionControlChannel.readStringField(frame, "type")))) {
                            positionMs = SessionControlChannel.readLongField(frame, "eventSeq");
                        }
                        PlaybackAdapter listener = session.listener;
                        if (positionMs > 0 && listener != null) {
                            listener.onPositionUpdate(positionMs);
                        }
                        if (listener != null) {
                            listener.dispatchCommand(frame);
                        }
                    }
                } catch (EOFException unused) {
                    host.failSession(session, reason);
                    return;
                } catch (IOException error) {
                    reason = error.getClass().getSimpleName();
                    host.failSession(session, reason);
                    return;
                } catch (Throwable error) {
                    host.failSession(session, "connection_closed");
                    throw error;
                }
                host.failSession(session, "connection_closed");
                return;
        }
    }
}
