/*
 * Immutable bundle for a render: adapter, source, request, surface, start position, snapshot,
 * visibility, speed, volume and match condition, plus a PlaybackOptions built from the remaining
 * arguments.
 */
package app.capability;

import android.view.Surface;
import app.cache.net.MatchCondition;

public final class RenderConfig {
    public final PlayerAdapter adapter;
    public final MatchCondition matchCondition;
    public final PlaybackOptions options;
    public final long positionMs;
    public final PlaybackRequest request;
    public final MediaSource2 source;
    public final PlaybackSnapshot snapshot;
    public final Surface surface;
    public final float volume;
    public final float speed;
    public final boolean visible;

    public RenderConfig(PlayerAdapter adapter, MediaSource2 source, PlaybackRequest request, Surface surface, long j, PlaybackSnapshot snapshot, boolean z, float f, float f2, boolean z2, BufferPolicy bufferPolicy, int i, boolean z3, boolean z4, LiveTransportPlan transportPlan, MatchCondition matchCondition) {
        this.adapter = adapter;
        this.matchCondition = matchCondition;
        this.source = source;
        // A null request is replaced by one built from the source, with default markers and a zero
        // window.
        this.request = request != null ? request : PlaybackRequest.fromSource(source);
        this.surface = surface;
        // A negative start position becomes 0.
        this.positionMs = Math.max(0, j);
        this.snapshot = snapshot;
        this.visible = z;
        // Speed is taken from f and volume from f2, in that argument order.
        this.speed = f;
        this.volume = f2;
        BufferPolicy resolved = bufferPolicy != null ? bufferPolicy : BufferPolicy.DISABLED;
        int i2 = i != 0 ? i : 1;
        this.options = new PlaybackOptions(z2, resolved, i2, z3, z4, transportPlan);
    }
}
