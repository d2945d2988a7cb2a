/*
 * Packages the arguments of a deferred call so it can be posted as a Runnable. The shared fields
 * change meaning with the mode: in mode 1, generation carries a duration, unreadSamples a byte
 * count and payload a fallback MediaSource2.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.capability.MediaSource2;

import app.image.ImageRenderer;

///  Runs one of two deferred actions chosen by the constructor: a media-period rebuild check
///  for [ClockSync], or the post-apply step of an [ImageRenderer].
public final class DeferredPlayerTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final String label;
    public final long timestampMs;
    public final long generation;
    public final int unreadSamples;

    public DeferredPlayerTask(ClockSync owner, Object command, String sessionId,
                       long backlogMs, long generation, int unreadSamples) {
        // The command object and session id are stored so run can check that they are still the
        // session's current source and uri.
        this.mode = 0;
        this.owner = owner;
        this.payload = command;
        this.label = sessionId;
        this.timestampMs = backlogMs;
        this.generation = generation;
        this.unreadSamples = unreadSamples;
    }

    public DeferredPlayerTask(ImageRenderer listener, String message, long positionMs,
                       int bytesRendered, long durationMs, MediaSource2 fallbackHandle) {
        // The assignment order differs from the other constructor: durationMs lands in generation
        // and bytesRendered in unreadSamples.
        this.mode = 1;
        this.owner = listener;
        this.label = message;
        this.timestampMs = positionMs;
        this.unreadSamples = bytesRendered;
        this.generation = durationMs;
        this.payload = fallbackHandle;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ClockSync decoder = (ClockSync) owner;
                LegacyExoPlayer engine = decoder.session;
            // The rebuild goes ahead only while the session is started, in transport state 2, on
            // the same source object (compared by identity) and the same uri, with catch-up
            // enabled and not released. Otherwise the task does nothing.
            if (engine.started && engine.transportState == 2 && engine.currentSource == payload && engine.uri.equals(label) && engine.catchupEnabled && !engine.released) {
                ClockSync resolver = engine.clockSync;
                long backlogMs = timestampMs;
                resolver.scheduleMediaPeriodRecovery(backlogMs, "media-period-severe-signal", false);
                engine.log("rtsp media-period-catchup preempted generation="
                    + generation + " backlogMs=" + backlogMs + " unreadSamples="
                    + unreadSamples + " action=rebuild");
                // Runs after period recovery has been scheduled, with the same backlog and reason.
                engine.recoveryPolicy.rebuildSessionForBacklog(backlogMs, "media-period-severe-signal");
            }
                break;
            }
            default: {
            // Logs the image view's visibility with the presentation timing, then reports the
            // first rendered frame using the stored byte count, duration and fallback source.
            String postApplySummary = "visible=" + ((ImageRenderer) owner).imageView.getVisibility();
            ((ImageRenderer) owner).logTiming(timestampMs, label, "presented", postApplySummary);
            ImageRenderer.onFirstFrameRendered((ImageRenderer) owner, unreadSamples, generation, (MediaSource2) payload, "image-post-apply");
                break;
            }
        }
    }
}
