package com.pelvilia.receiver.airplay;

/**
 * One presentation sample of an audio output: frame frameIndex, at media time mediaTimeUs, was
 * presented at timestampNs; offsetUs is the presentation time in µs minus the media time. valid is
 * false until an output fills it.
 */
public final class FadeState {
    public boolean valid;
    public long frameIndex;
    public long mediaTimeUs;
    public long offsetUs;
    public long timestampNs;

    public FadeState(boolean valid) {
        this.valid = valid;
    }
}
