/*
 * Declares the callbacks an event sink receives about a MediaSource2. They cover failures,
 * summaries, channel errors, requests, starts, phases, recovery steps, per-entry records, notices,
 * warnings and samples. It also exposes hasPending and beginBatch, which returns a
 * ListenerCallbacks for grouped dispatch. tryRunFor takes a ReceiverAdapter and a Runnable and
 * reports a boolean. Several callbacks take a GuardedCheck or SessionFlags, which carry readiness
 * conditions.
 */
package app.cast;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import cast.extension.ReceiverAdapter;

public interface EventSink {
    /**
     * As an interface field, NOOP is implicitly public static final, so it is a single
     * StubCastHost shared by every user.
     */
    StubCastHost NOOP = new StubCastHost(12);

    boolean hasPending(MediaSource2 source);

    void recordFailure(String key, MediaSource2 source);

    void recordSummary(long first, long second, long third, long fourth, String key, MediaSource2 source, boolean flag);

    void onChannelError(MediaSource2 source, int code, String message, SessionFlags flags);

    void onRequest(MediaSource2 source, int from, int to, SessionFlags flags);

    ListenerCallbacks beginBatch(MediaSource2 source);

    void onStart(MediaSource2 source, long value, String key, GuardedCheck check);

    void onRecoveryStep(MediaSource2 source, int code, SessionFlags check);

    boolean tryRunFor(MediaSource2 source, ReceiverAdapter target, Runnable action);

    void recordEntry(SenderHandle entry, String key, String name, MediaSource2 source);

    void onEvent(String key, String name, MediaSource2 source, String message);

    void onNotice(String key, String name, MediaSource2 source);

    void onFinish(String key, String name, MediaSource2 source);

    void recordEntryAt(MediaSource2 source, SenderHandle entry);

    void onComplete(MediaSource2 source, SenderHandle entry);

    void onPhase(MediaSource2 source, int first, int second, long value, GuardedCheck check);

    void recordStep(SenderHandle entry, String key, String name, MediaSource2 source);

    void onSample(MediaSource2 source, ViewportConfig viewport, CanvasState canvas, SenderHandle entry, SessionFlags flags);

    void onWarning(String key, String name, MediaSource2 source, String value, SenderHandle entry);
}
