package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;

public final class MdnsStepper {
    public static final MdnsStepper INSTANCE = new MdnsStepper();

    /** As a guard around a device call: when the last call returned and how many did. */
    public volatile long lastLeaveNs;
    public volatile long leaveCount;

    public void leave() {
        lastLeaveNs = System.nanoTime();
        leaveCount++;
    }

    public static int step(long handle, long nowMs, TxtRecord datagram, ByteBuffer output) {
        // A null datagram is passed as null arrays with zero lengths.
        return NativeAirPlay.mdnsStep(handle, nowMs, datagram == null ? null : datagram.nameBytes, datagram == null ? 0 : datagram.nameLength, datagram == null ? null : datagram.valueBytes, datagram == null ? 0 : datagram.valueLength, output);
    }
}
