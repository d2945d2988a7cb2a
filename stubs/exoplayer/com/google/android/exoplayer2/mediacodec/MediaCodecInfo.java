// Stand-in for ExoPlayer's com.google.android.exoplayer2.mediacodec.MediaCodecInfo (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers (CodecFactory, exolegacy/EventDispatchHandler).
package com.google.android.exoplayer2.mediacodec;

/** A decoder the device offers: its codec name and the MIME types it handles. */
public final class MediaCodecInfo {

    /** The codec's name, as MediaCodec.createByCodecName takes it. */
    public final String name;

    /** The MIME type this decoder is used for. */
    public final String mimeType;

    /** The MIME type the codec itself declares (differs e.g. for Dolby Vision fallbacks). */
    public final String codecMimeType;

    public MediaCodecInfo(String name, String mimeType, String codecMimeType) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
    }
}
