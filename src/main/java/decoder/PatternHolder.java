package decoder;

import android.media.MediaCodec;

/** The encryption pattern (encrypted/skipped blocks) of a CryptoInfo, API 24 and later. */
public final class PatternHolder {
    public final MediaCodec.CryptoInfo platformInfo;
    public final MediaCodec.CryptoInfo.Pattern pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);

    public PatternHolder(MediaCodec.CryptoInfo platformInfo) {
        this.platformInfo = platformInfo;
    }
}
