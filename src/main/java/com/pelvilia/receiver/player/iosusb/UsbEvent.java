package com.pelvilia.receiver.player.iosusb;

/**
 * One event taken from the native mirroring bridge: 1 video format, 2 video packet, 3 PCM format,
 * 4 PCM data, 5 end of stream, 6 protocol error. Payloads that are absent are EMPTY.
 */
public final class UsbEvent {
    public static final byte[] EMPTY = new byte[0];

    public final int type;
    public final int arg1;
    public final int arg2;
    public final int arg3;
    public final int arg4;
    public final int arg5;
    public final int arg6;
    public final boolean keyFrame;
    public final int rotation;
    public final long timestamp;
    public final byte[] data;
    public final byte[] config1;
    public final byte[] config2;

    public UsbEvent(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, boolean keyFrame,
            int rotation, long timestamp, byte[] data, byte[] config1, byte[] config2) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg6 = arg6;
        this.keyFrame = keyFrame;
        this.rotation = rotation;
        this.timestamp = timestamp;
        this.data = data;
        this.config1 = config1;
        this.config2 = config2;
    }
}
