package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;

/**
 * One compressed audio access unit and its pts, copied out of the media event that carried it.
 */
public final class AccessUnit {
    public final long ptsUs;
    public final ByteBuffer data;

    public AccessUnit(long ptsUs, ByteBuffer payload) {
        this.ptsUs = ptsUs;
        ByteBuffer copy = ByteBuffer.allocate(payload.remaining());
        copy.put(payload.duplicate());
        copy.flip();
        this.data = copy;
    }
}
