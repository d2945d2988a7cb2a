package cast.extension;

import app.capability.BufferPolicy;

/**
 * The buffer policy SetLivePlaybackMode stages for the next StartProjectionInvite: keyed by the
 * invocation's peer and stamped with System.nanoTime() so the invite takes it only while fresh.
 */
final class StagedMediaEntry {
    final BufferPolicy media;
    final String key;
    final long createdNanos;

    StagedMediaEntry(BufferPolicy media, String key, long createdNanos) {
        this.media = media;
        this.key = key;
        this.createdNanos = createdNanos;
    }
}
