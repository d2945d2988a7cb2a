package com.pelvilia.receiver.player.exolegacy;

import android.os.SystemClock;

import app.capability.MediaType;

import java.util.ArrayList;

/**
 * Startup stages of the load that is being tracked (ReceiverConstants.milestoneName numbers them:
 * 4 request started, 5 bytes received, 6 tracks, 7 video format, 8 decoder ready, 9 first frame).
 * A stage of another load id restarts the tracking; the furthest stage reached is kept. Marks and
 * configured media are kept as report lines until flush writes them to the player's log.
 */
public final class StageTracker {
    public final LegacyExoPlayer owner;
    public final ArrayList<String> pendingLines = new ArrayList<>();
    public long trackedId;
    public int stage;
    public final long[] stageTimesMs = new long[11];
    public long startedAtMs;
    public boolean stopped;
    public Object source;
    public String resolvedUrl = "";
    public long playbackStartedAtMs;

    public StageTracker(LegacyExoPlayer owner) {
        this.owner = owner;
    }

    public synchronized void recordStage(long id, long timeMs, int newStage) {
        if (id != trackedId) {
            trackedId = id;
            stage = 0;
            java.util.Arrays.fill(stageTimesMs, 0L);
        }
        if (newStage > 0 && newStage < stageTimesMs.length && stageTimesMs[newStage] == 0L) {
            stageTimesMs[newStage] = timeMs;
        }
        stage = Math.max(stage, newStage);
    }

    /** The furthest stage of that load, 0 when it is not the one tracked. */
    public synchronized int stateFor(long id) {
        return id == trackedId ? stage : 0;
    }

    public synchronized void resetStartup() {
        stage = 0;
        java.util.Arrays.fill(stageTimesMs, 0L);
        startedAtMs = SystemClock.elapsedRealtime();
        playbackStartedAtMs = 0L;
        stopped = false;
    }

    public synchronized void stop() {
        stopped = true;
    }

    public synchronized void clearSession() {
        trackedId = 0L;
        stage = 0;
        source = null;
        resolvedUrl = "";
    }

    public synchronized void reset() {
        clearSession();
        resetStartup();
        startedAtMs = 0L;
    }

    public synchronized void setSource(Object source) {
        this.source = source;
    }

    public synchronized void onUrlResolved(String url) {
        resolvedUrl = url == null ? "" : url;
    }

    public synchronized void onPlaybackStarted() {
        playbackStartedAtMs = SystemClock.elapsedRealtime();
    }

    /** Stage 2 (source configured) of the load, with its media type kept for the report. */
    public void reportMediaConfigured(LoadSlot slot, MediaType mediaType) {
        long now = SystemClock.elapsedRealtime();
        recordStage(slot.id, now, 2);
        synchronized (this) {
            pendingLines.add("media-configured slot=" + slot.id + " type=" + mediaType + " atMs=" + now);
        }
    }

    public void mark(String name) {
        synchronized (this) {
            pendingLines.add("mark=" + name + " slot=" + trackedId + " stage=" + stage + " atMs=" + SystemClock.elapsedRealtime());
        }
    }

    /** Writes the report lines gathered since the last flush to the player's log. */
    public void flush() {
        ArrayList<String> lines;
        synchronized (this) {
            lines = new ArrayList<>(pendingLines);
            pendingLines.clear();
        }
        for (String line : lines) {
            owner.log("exo startup " + line);
        }
    }
}
