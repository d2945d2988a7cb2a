package com.pelvilia.receiver.airplay;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Non-blocking PCM writes from a direct buffer (API 21 and up); the buffer advances by the bytes
 * the device took.
 */
public final class PcmWriter {
    private PcmWriter() {
    }

    public static int write(AudioTrack track, ByteBuffer source, int requestedBytes) {
        return track.write(source, Math.min(requestedBytes, source.remaining()), AudioTrack.WRITE_NON_BLOCKING);
    }
}
