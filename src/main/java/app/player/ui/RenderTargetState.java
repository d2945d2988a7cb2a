/*
 * Holds the last render target (owner, surface, secure flag and timestamp) confirmed by an
 * asynchronous request, with requestId naming the request whose result is accepted.
 * updateRenderState applies only the matching request's result, clearing the target on failure.
 * matchesRender compares owner and surface by identity.
 */
package app.player.ui;

import android.view.Surface;

import app.cache.net.MediaSpan;
import app.capability.PlaybackSession;

public final class RenderTargetState {
    public Object owner;
    public Surface surface;
    public boolean secureFlag;
    public long timestamp = -1;
    public MediaSpan eventSink;
    public PlaybackSession decoderInfo;
    public Object renderTag;
    public String renderTagTag = "";
    public int pendingCount;
    public long requestId;

    public final void updateRenderState(long requestId, Object owner,
                                        Surface surface, boolean secureFlag, long timestamp, boolean success) {
        if (requestId == this.requestId) {
            if (!success) {
                this.owner = null;
                this.surface = null;
                this.timestamp = -1;
                this.secureFlag = false;
            } else {
                this.owner = owner;
                this.surface = surface;
                this.secureFlag = secureFlag;
                this.timestamp = timestamp;
            }
        }
        // Decremented for stale replies too, so every issued request must be answered once to keep
        // the count balanced.
        pendingCount--;
    }

    public final boolean matchesRender(Object owner, Object surface,
                                       boolean secureFlag, long timestamp) {
        // A cleared target never matches, even when the arguments are null.
        return this.owner != null && this.owner == owner
                && this.surface != null && this.surface == surface
                && this.secureFlag == secureFlag
                && this.timestamp == timestamp;
    }
}
