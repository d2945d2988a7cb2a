/*
 * Immutable player settings that are normalised on construction and then pushed into a
 * PlayerAdapter by applyTo.
 */
package app.capability;

public final class PlaybackOptions {
    public final int audioSessionId;
    public final BufferPolicy bufferPolicy;
    public final boolean hardwareRendering;
    public final boolean looping;
    public final boolean playWhenReady;
    public final LiveTransportPlan transportPlan;

    public PlaybackOptions(boolean z, BufferPolicy bufferPolicy, int i, boolean z2, boolean z3, LiveTransportPlan transportPlan) {
        this.looping = z;
        // A null policy falls back to DISABLED, and an audio session id of 0 becomes 1. So applyTo
        // never passes a null policy or id 0.
        this.bufferPolicy = bufferPolicy != null ? bufferPolicy : BufferPolicy.DISABLED;
        this.audioSessionId = i != 0 ? i : 1;
        this.hardwareRendering = z2;
        this.playWhenReady = z3;
        this.transportPlan = transportPlan;
    }

    /**
     * The buffer policy goes to setPlaybackListener and the transport plan, which may be null,
     * goes to setRenderListener.
     */
    public final void applyTo(PlayerAdapter adapter) {
        adapter.setLooping(this.looping);
        adapter.setPlaybackListener(this.bufferPolicy);
        adapter.setAudioSessionId(this.audioSessionId);
        adapter.setHardwareRendering(this.hardwareRendering);
        adapter.setPlayWhenReady(this.playWhenReady);
        adapter.setRenderListener(this.transportPlan);
    }
}
