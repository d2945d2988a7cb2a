// Stand-in for ExoPlayer's com.google.android.exoplayer2.decoder.DecoderInputBuffer (no registry serves ExoPlayer):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

/** A sample handed to a decoder: its bytes, time and flags. */
public class DecoderInputBuffer {

    public ByteBuffer data;

    public long timeUs;

    public int flags;

    /** Makes room for length more bytes after the current position, keeping what is there. */
    public void ensureSpaceForWrite(int length) {
        ByteBuffer current = data;
        if (current == null) {
            data = ByteBuffer.allocate(length);
            return;
        }
        int position = current.position();
        int required = position + length;
        if (current.capacity() >= required) {
            current.limit(current.capacity());
            return;
        }
        ByteBuffer grown = ByteBuffer.allocate(required).order(current.order());
        current.flip();
        grown.put(current);
        data = grown;
    }

    /** Readies the written bytes for reading. */
    public void flip() {
        if (data != null) {
            data.flip();
        }
    }

    public void clear() {
        flags = 0;
        timeUs = 0;
        if (data != null) {
            data.clear();
        }
    }
}
