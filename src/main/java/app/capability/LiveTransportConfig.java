package app.capability;

/**
 * The live transport settings of a PlaybackSession: live mode (1 default, 2 low latency), buffer
 * profile, transport strategy (1 player default, 2 force TCP, 3 force UDP, 4 UDP then TCP), system
 * audio and its route, the negotiated transport descriptor and the trusted low-latency flag. An
 * overridden setting stays as set; the others return to their defaults when new media is not a
 * continuation of a live session. The session locks this object around every change.
 */
public final class LiveTransportConfig {
    public int mode = 1;
    public BufferPolicy profile = BufferPolicy.DISABLED;
    public boolean profileOverridden;
    public int strategy = 1;
    public boolean strategyOverridden;
    public boolean systemAudio;
    public boolean systemAudioOverridden;
    public boolean audioRoute;
    public boolean audioRouteOverridden;
    public LiveTransportPlan descriptor;
    public boolean descriptorOverridden;
    public boolean trustedLowLatency;
    public boolean trustedOverridden;
    /** Whether the current media is a live stream. */
    public boolean live;
    /** Whether the transport is held (kept open while playback is stopped). */
    public boolean held;
    public long revision;

    public synchronized void markChanged() {
        revision += 1L;
    }

    public synchronized void setHeld(boolean held) {
        this.held = held;
    }

    public synchronized void applyMedia(MediaSource2 media) {
        live = media != null && (media.type == MediaType.RTSP || PlaybackDecision.isLiveSource(media));
        held = false;
    }

    public synchronized boolean isLiveSession() {
        return live;
    }

    public synchronized boolean treatsAsLive() {
        return live || mode == 2 || trustedLowLatency;
    }

    /** A live session keeps its transport when playback completes, so it can resume. */
    public synchronized boolean holdsOnCompletion() {
        return live;
    }

    public synchronized boolean forceTcp() {
        return strategy == 2;
    }

    public synchronized int modeCode() {
        return mode;
    }

    /** 1 default, 2 short, 3 medium, 4 long buffer. */
    public synchronized int profileCode() {
        return profile == BufferPolicy.GAME_LIVE ? 2 : profile == BufferPolicy.REGULAR_LIVE ? 3
                : profile == BufferPolicy.RELAXED ? 4 : 1;
    }

    public synchronized int strategyCode() {
        return strategy;
    }

    public boolean tuningEnabled;
    public long targetDelayMs;
    public long minDelayMs;
    public long maxDelayMs;
    public String tuningSource = "";

    /**
     * Stores the live feedback's clock-sync state as given (CastReceiver.updateTelemetry): whether
     * it is available, the offset (which may be negative), the round trip, the time it was updated
     * and the confidence source; the adapter receives them through snapshot().
     */
    public synchronized void applyRuntimeState(boolean enabled, long targetDelayMs, long minDelayMs, long maxDelayMs,
            String source) {
        this.tuningEnabled = enabled;
        this.targetDelayMs = targetDelayMs;
        this.minDelayMs = minDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.tuningSource = source == null ? "" : source;
    }

    public synchronized LiveTuning snapshot() {
        return new LiveTuning(tuningEnabled, targetDelayMs, minDelayMs, maxDelayMs);
    }

    private boolean carriesOver(boolean wasLive) {
        return wasLive && live;
    }

    public synchronized BufferPolicy resolveProfile(MediaSource2 media, boolean wasLive) {
        if (!profileOverridden && !carriesOver(wasLive)) {
            profile = live ? BufferPolicy.REGULAR_LIVE : BufferPolicy.DISABLED;
        }
        return profile;
    }

    public synchronized int resolveStrategy(boolean wasLive) {
        if (!strategyOverridden && !carriesOver(wasLive)) {
            strategy = 1;
        }
        return strategy;
    }

    public synchronized boolean resolveSystemAudio(boolean wasLive) {
        if (!systemAudioOverridden && !carriesOver(wasLive)) {
            systemAudio = false;
        }
        return systemAudio;
    }

    public synchronized LiveTransportPlan resolveDescriptor(boolean wasLive) {
        if (!descriptorOverridden && !carriesOver(wasLive)) {
            descriptor = null;
        }
        return descriptor;
    }

    /** The options a prepare hands to the adapter. */
    public synchronized PlaybackOptions prepareOptions() {
        return new PlaybackOptions(live, profile, strategy, forceTcp(), systemAudio, descriptor);
    }

    /** The options an adapter gets when it is attached: low latency and the system audio route. */
    public synchronized PlaybackOptions adapterOptions() {
        return new PlaybackOptions(mode == 2 || trustedLowLatency, profile, strategy, forceTcp(), audioRoute, descriptor);
    }

    public synchronized String describe(boolean verbose) {
        StringBuilder builder = new StringBuilder("live transport mode=").append(mode)
                .append(" profile=").append(profileCode())
                .append(" strategy=").append(strategy)
                .append(" systemAudio=").append(systemAudio)
                .append(" audioRoute=").append(audioRoute)
                .append(" descriptor=").append(descriptor == null ? "none" : String.valueOf(descriptor.topology))
                .append(" live=").append(live)
                .append(" held=").append(held);
        if (verbose) {
            builder.append(" trustedLowLatency=").append(trustedLowLatency)
                    .append(" overridden=").append(profileOverridden ? "profile," : "")
                    .append(strategyOverridden ? "strategy," : "")
                    .append(systemAudioOverridden ? "systemAudio," : "")
                    .append(audioRouteOverridden ? "audioRoute," : "")
                    .append(descriptorOverridden ? "descriptor," : "")
                    .append(trustedOverridden ? "trusted" : "")
                    .append(" revision=").append(revision);
        }
        return builder.toString();
    }
}
