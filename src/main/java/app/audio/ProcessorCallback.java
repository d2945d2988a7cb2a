package app.audio;

import app.playback.PlaybackAdapter;

/** The callback of an audio processing chain, bound to the adapter whose handler it posts to. */
public final class ProcessorCallback {

    public final PlaybackAdapter owner;

    public ProcessorCallback(PlaybackAdapter owner) {
        this.owner = owner;
    }
}
