package app.crypto;

import android.media.MediaCodec;

/** The encryption of one sample, as MediaCodec takes it. */
public final class CryptoSample {

    public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
}
