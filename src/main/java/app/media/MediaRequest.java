package app.media;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;

/**
 * How to configure one codec: the codec picked for the track, the platform format to configure it
 * with, the track format, the output surface (null for audio) and the crypto (null when clear).
 */
public final class MediaRequest {
    public final MediaCodecInfo codecInfo;
    public final MediaFormat mediaFormat;
    public final Format format;
    public final Surface surface;
    public final MediaCrypto crypto;

    public MediaRequest(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format, Surface surface,
            MediaCrypto crypto) {
        this.codecInfo = codecInfo;
        this.mediaFormat = mediaFormat;
        this.format = format;
        this.surface = surface;
        this.crypto = crypto;
    }
}
