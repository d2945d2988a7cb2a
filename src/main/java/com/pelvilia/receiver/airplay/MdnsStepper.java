package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;

public final class MdnsStepper {
    public static final MdnsStepper INSTANCE = new MdnsStepper();

    public static int step(long handle, long nowMs, TxtRecord datagram, ByteBuffer output) {
        // A null datagram is passed as null arrays with zero lengths.
        return NativeAirPlay.mdnsStep(handle, nowMs, datagram == null ? null : datagram.nameBytes, datagram == null ? 0 : datagram.nameLength, datagram == null ? null : datagram.valueBytes, datagram == null ? 0 : datagram.valueLength, output);
    }
}
