/*
 * Builds JSON interaction messages and owns a transport created at construction, along with the
 * session, queue and a one-thread executor. buildMessage copies fixed identity fields from the
 * session and can embed the queue's current state and a receipt. close stops the sender, detaches
 * its state listener from the queue, and shuts down the executor and transport. The static helpers
 * read typed JSON fields and return a sentinel instead of throwing.
 */
package app.system;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import app.capability.ChannelResult;
import app.capability.SessionFlags;
import app.capability.TrackInfo;
import app.playback.PlaybackAdapter;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import outbound.WebSocketSession;

/** Builds interaction messages carrying the session identity, navigation state and receipts. */
public final class MessageSender {
    public final WebSocketSession transport;
    public final TrackInfo session;
    public final NavigationQueue queue;
    /**
     * close compares the queue's listener with pendingTask by identity, so it clears the listener
     * only while it is still this sender's task.
     */
    public final StateCheckTask pendingTask = new StateCheckTask(this, 0);
    public final AtomicLong sequence = new AtomicLong(1L);
    /**
     * The executor has at most one worker and one waiting task. A newer task replaces a waiting
     * one, and an idle worker ends after 5 seconds.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1,
            5L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
            new NamedThreadFactory(0),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * ready and stopped are volatile, so other threads read them without taking a lock.
     */
    public volatile boolean ready;
    public volatile boolean stopped;

    public MessageSender(TrackInfo session, NavigationQueue queue, SessionFlags identity) {
        this.session = session;
        this.queue = queue;
        this.transport = new WebSocketSession(
                new PlaybackAdapter(session.mimeType, session.codecs, "cast-interaction.v1", 26),
                new EncryptedPayload(this, identity, 15, false),
                new PlaybackAdapter(10, this, identity, queue));
    }

    /**
     * Returns -1 for anything that is not a finite whole number in 0..limit. For example, 3.0
     * gives 3, while 3.5, -1, NaN, a string or a missing key all give -1, so -1 means absent or
     * invalid.
     */
    public static long optBoundedLong(JSONObject object, String key, long limit) {
        Object value = object.opt(key);
        if (!(value instanceof Number)) {
            return -1;
        }
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number) || number < 0 || number > limit || Math.floor(number) != number) {
            return -1;
        }
        return (long) number;
    }

    public static String optString(JSONObject object, String key) {
        Object value = object.opt(key);
        // Non-string values such as numbers give null; they are not converted.
        return value instanceof String ? (String) value : null;
    }

    public final String buildMessage(String type, boolean includeState, ChannelResult receipt) {
        TrackInfo s = session;
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("protocolVersion", 1);
            object.put("moduleId", s.mediaId);
            object.put("sessionId", s.label);
            object.put("senderGeneration", s.startTimeMs);
            object.put("mediaRevision", s.endTimeMs);
            object.put("operationId", s.language);
            object.put("receiverGeneration", s.durationMs);
            // seq is always written as 0 here.
            object.put("seq", 0);
            if (includeState) {
                // The queue's state string is parsed again so that it nests as an object rather
                // than a quoted string.
                object.put("state", new JSONObject(queue.getStateJson()));
            }
            if (receipt != null) {
                JSONObject object2 = new JSONObject();
                object2.put("requestId", receipt.requestId);
                object2.put("status", receipt.status);
                object2.put("reason", receipt.reason);
                object.put("receipt", object2);
            }
            return object.toString();
        } catch (Exception exception) {
            // Any JSON failure yields an empty string, so callers get no message rather than an
            // exception.
            return "";
        }
    }

    public final void close() {
        // stopped is set before the lock is taken, so other threads can see shutdown as early as
        // possible.
        stopped = true;
        NavigationQueue q = queue;
        StateCheckTask task = pendingTask;
        synchronized (q) {
            if (q.listener == task) {
                q.listener = null;
            }
        }
        // shutdownNow interrupts a running task and drops the waiting one.
        executor.shutdownNow();
        transport.close();
    }
}
