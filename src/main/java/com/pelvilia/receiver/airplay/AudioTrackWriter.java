package com.pelvilia.receiver.airplay;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

public abstract class AudioTrackWriter {

    // Non-blocking write: returns the number of bytes written, which may be
    // less than requested when the track's buffer is full.
    public static int writeBuffer(AudioTrack track, ByteBuffer buffer, int sizeInBytes) {
        // A negative result is an AudioTrack error code, not a byte count.
        return track.write(buffer, sizeInBytes, AudioTrack.WRITE_NON_BLOCKING);
    }
}
