/*
 * Holds playback settings in three layers. The live values are mode, appliedMode, sessionId,
 * playWanted, audioEnabled, subtitlesEnabled and pendingTransportPlan; each has a snapshot
 * counterpart, and dirty flags mark values a caller wants kept. Each resolve or update method
 * settles one value: it keeps the live value when its argument is true and the matching dirty flag
 * is set, otherwise resets it, then clears the flag and copies the result to the snapshot.
 * takePendingRequest writes the snapshots back into the live values when the caller's generation
 * matches. Every method except advanceSequence and reset is synchronized on this object.
 */
package app.capability;

import receiver.support.ReceiverSupport;

public final class PlaybackState {
    public boolean audioEnabled;
    public BufferPolicy appliedMode = BufferPolicy.DISABLED;
    public long durationMs;
    public long bufferedMs;
    /**
     * Starts at 0 and only advanceSequence raises it, so before any advance no request generation
     * can match.
     */
    public long generation;
    public long positionMs;
    public int mode = 1;
    public int sessionId = 1;
    public boolean pending;
    public boolean playRequested;
    public boolean playing;
    public boolean playWanted;
    public boolean renderDirty;
    public boolean audioSnapshot;
    public boolean sourceDirty;
    public boolean subtitlesEnabled;
    public int sessionIdSnapshot = 1;
    public BufferPolicy requestedMode = BufferPolicy.DISABLED;
    public String label = "";
    public boolean trackDirty;
    public boolean videoRequested;
    public boolean videoSnapshot;
    public boolean live;
    public boolean transportKept;
    public boolean nextMediaPending;
    public boolean nextMediaLive;
    public LiveTransportPlan pendingTransportPlan;
    public LiveTransportPlan activeTransportPlan;

    public PlaybackState() {
    }

    public final synchronized boolean isPending() {
        return this.pending;
    }

    /**
     * subtitlesEnabled survives only when z is true and videoRequested is set. audioEnabled
     * survives only when z is true and renderDirty is set; otherwise it copies the new
     * subtitlesEnabled. For example, with z true, videoRequested false and renderDirty true,
     * subtitles become false and audio keeps its value.
     */
    public final synchronized boolean updateVideoEnabled(boolean z) {
        if (!z || !this.videoRequested) {
            this.subtitlesEnabled = false;
        }
        this.videoRequested = false;
        if (!z || !this.renderDirty) {
            this.audioEnabled = this.subtitlesEnabled;
        }
        this.renderDirty = false;
        this.audioSnapshot = this.audioEnabled;
        this.videoSnapshot = this.subtitlesEnabled;
        return this.videoSnapshot;
    }

    public final synchronized void updateReady(MediaSource2 mediaSource2) {
        // pending is set for a live source, or when a marked next media was live. The mark is
        // consumed either way.
        this.pending = PlaybackDecision.isLiveSource(mediaSource2);
        if (this.nextMediaPending) {
            this.pending = this.nextMediaLive || this.pending;
        }
        this.nextMediaPending = false;
        this.nextMediaLive = false;
    }

    public final synchronized boolean consumePlayRequest() {
        // playing is true only when a play was requested and is still wanted. The request is
        // consumed and playWanted follows the result.
        this.playing = this.playRequested && this.playWanted;
        this.playRequested = false;
        this.playWanted = this.playing;
        return this.playWanted;
    }

    public final synchronized void setMediaInfo(boolean z, long j, long j2, long j3, String str) {
        this.live = z;
        // Position is stored as given. Buffered time and duration clamp negatives to 0, and a null
        // label becomes empty.
        this.positionMs = j;
        this.bufferedMs = Math.max(0, j2);
        this.durationMs = Math.max(0, j3);
        this.label = str != null ? str : "";
    }

    public final synchronized boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public final synchronized LiveTransportPlan resolveTransportPlan(boolean z) {
        // The pending plan is kept only when z is true and transportKept is set; otherwise it is
        // dropped. The result becomes the active plan.
        if (!z || !this.transportKept) {
            this.pendingTransportPlan = null;
        }
        this.transportKept = false;
        this.activeTransportPlan = this.pendingTransportPlan;
        return this.activeTransportPlan;
    }

    public final synchronized int resolveSessionId(boolean z) {
        // With z true and trackDirty set, the current id is kept, with 0 stored as 1; otherwise
        // the id resets to 1.
        if (z && this.trackDirty) {
            this.sessionId = this.sessionId != 0 ? this.sessionId : 1;
        } else {
            this.sessionId = 1;
        }
        this.trackDirty = false;
        this.sessionIdSnapshot = this.sessionId;
        return this.sessionIdSnapshot;
    }

    public final synchronized int getSessionId() {
        return this.sessionId;
    }

    public final synchronized boolean hasPendingWork() {
        // True while any dirty flag or a next-media mark remains. takePendingRequest requires this
        // before it acts.
        return this.sourceDirty || this.trackDirty || this.playRequested || this.renderDirty || this.videoRequested || this.transportKept || this.nextMediaPending;
    }

    public final synchronized String markNextMedia(boolean z) {
        this.nextMediaLive = z;
        this.nextMediaPending = true;
        advanceSequence();
        return "next media live=" + z;
    }

    public final void advanceSequence() {
        // Wraps from Long.MAX_VALUE to 1, skipping 0 and negatives, so a positive request
        // generation can keep matching.
        this.generation = this.generation != Long.MAX_VALUE ? this.generation + 1 : 1;
    }

    /**
     * Example: after markNextMedia raises generation from 4 to 5, takePendingRequest(4) returns
     * null. takePendingRequest(5) clears every flag, copies each snapshot into its live value and
     * returns an Action built from the live values.
     */
    public final synchronized Action takePendingRequest(long j) {
        if (j > 0 && j == this.generation && hasPendingWork()) {
            this.sourceDirty = false;
            this.trackDirty = false;
            this.playRequested = false;
            this.renderDirty = false;
            this.videoRequested = false;
            this.transportKept = false;
            this.nextMediaPending = false;
            this.nextMediaLive = false;
            BufferPolicy requested = this.requestedMode;
            if (requested == null) {
                requested = BufferPolicy.DISABLED;
            }
            this.appliedMode = requested;
            // A null requested mode becomes DISABLED, and a mode or session id of 0 is stored as
            // 1.
            this.mode = requested.mode != 0 ? requested.mode : 1;
            this.sessionId = this.sessionIdSnapshot != 0 ? this.sessionIdSnapshot : 1;
            this.playWanted = this.playing;
            this.audioEnabled = this.audioSnapshot;
            this.subtitlesEnabled = this.videoSnapshot;
            this.pendingTransportPlan = this.activeTransportPlan;
            return createAction();
        }
        return null;
    }

    /**
     * Built from the snapshot side, whereas createAction reads the live values.
     */
    public final synchronized Action createRequestedAction() {
        return new Action(this.requestedMode, this.sessionIdSnapshot, this.playing, this.audioSnapshot, this.videoSnapshot, this.activeTransportPlan, this.live, this.positionMs, this.bufferedMs, this.durationMs, this.label);
    }

    public final synchronized Action createAction() {
        return new Action(this.appliedMode, this.sessionId, this.playWanted, this.audioEnabled, this.subtitlesEnabled, this.pendingTransportPlan, this.live, this.positionMs, this.bufferedMs, this.durationMs, this.label);
    }

    public final synchronized BufferPolicy resolveMode(MediaSource2 mediaSource2, boolean z) {
        // With z true and sourceDirty set, the current mode is kept. Otherwise the policy comes
        // from the source: RELAXED for a video whose uri classifyUrlHost rates 2, else DISABLED.
        if (z && this.sourceDirty) {
            this.mode = this.mode != 0 ? this.mode : 1;
            this.appliedMode = this.appliedMode != null ? this.appliedMode : this.mode == 2 ? BufferPolicy.GAME_LIVE : BufferPolicy.DISABLED;
        } else {
            this.appliedMode = mediaSource2 != null && mediaSource2.type == MediaType.VIDEO && ReceiverSupport.classifyUrlHost(mediaSource2.uri) == 2 ? BufferPolicy.RELAXED : BufferPolicy.DISABLED;
            this.mode = this.appliedMode.mode != 0 ? this.appliedMode.mode : 1;
        }
        // A kept transport plan refines the policy. This reads transportKept, which
        // resolveTransportPlan clears, so the plan only counts if resolveMode runs first.
        if (z && this.transportKept && this.pendingTransportPlan != null) {
            this.appliedMode = BufferPolicy.resolve(this.appliedMode, this.pendingTransportPlan);
            this.mode = this.appliedMode.mode != 0 ? this.appliedMode.mode : 1;
        }
        this.sourceDirty = false;
        // Only sourceDirty is cleared here; transportKept is left for resolveTransportPlan.
        this.requestedMode = this.appliedMode;
        return this.requestedMode;
    }

    public final synchronized boolean isLiveSeekable() {
        return this.requestedMode == BufferPolicy.RELAXED && !this.pending && !this.playing;
    }

    public final synchronized int getMode() {
        return this.mode;
    }

    public final synchronized int getStreamCount() {
        // A null applied mode counts as one stream.
        return this.appliedMode != null ? this.appliedMode.streamCount : 1;
    }

    public final boolean reset(boolean z) {
        // True when any live or snapshot value listed differs from its default, so the result
        // tells whether the reset changes them. pending, live and the media info fields are not
        // part of this test.
        boolean z2 = (this.mode == 1 && this.appliedMode == BufferPolicy.DISABLED && this.sessionId == 1 && !this.playWanted && !this.audioEnabled && !this.subtitlesEnabled && this.pendingTransportPlan == null && this.requestedMode == BufferPolicy.DISABLED && this.sessionIdSnapshot == 1 && !this.playing && !this.audioSnapshot && !this.videoSnapshot && this.activeTransportPlan == null) ? false : true;
        // With z false, every dirty flag is cleared first, so each value below falls back to its
        // default. With z true, a value whose dirty flag is set is kept.
        if (!z) {
            this.sourceDirty = false;
            this.trackDirty = false;
            this.playRequested = false;
            this.renderDirty = false;
            this.videoRequested = false;
            this.transportKept = false;
            this.nextMediaPending = false;
        }
        if (!this.nextMediaPending) {
            this.nextMediaLive = false;
        }
        this.pending = false;
        if (!this.playRequested) {
            this.playWanted = false;
        }
        this.playing = false;
        if (!this.renderDirty) {
            this.audioEnabled = false;
        }
        this.audioSnapshot = false;
        if (!this.sourceDirty) {
            this.mode = 1;
            this.appliedMode = BufferPolicy.DISABLED;
        }
        if (!this.trackDirty) {
            this.sessionId = 1;
        }
        if (!this.videoRequested) {
            this.subtitlesEnabled = false;
        }
        if (!this.transportKept) {
            this.pendingTransportPlan = null;
        }
        // Snapshots reset regardless of z.
        this.requestedMode = BufferPolicy.DISABLED;
        this.sessionIdSnapshot = 1;
        this.videoSnapshot = false;
        this.activeTransportPlan = null;
        return z2;
    }
}
