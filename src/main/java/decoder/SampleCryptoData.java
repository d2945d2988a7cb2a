package decoder;

import android.media.MediaCodec;

/**
 * How an encrypted sample is encrypted (key, IV, subsample layout, cipher mode and pattern), kept
 * alongside the platform's MediaCodec.CryptoInfo that receives the same values.
 */
public final class SampleCryptoData {
    public byte[] iv;
    public byte[] key;
    public int mode;
    public int[] clearByteCounts;
    public int[] encryptedByteCounts;
    public int subSampleCount;
    public int encryptedBlocks;
    public int skipBlocks;
    public final MediaCodec.CryptoInfo platformInfo = new MediaCodec.CryptoInfo();
    /** Only from API 24, where CryptoInfo has a pattern. */
    public final PatternHolder patternHolder = android.os.Build.VERSION.SDK_INT >= 24 ? new PatternHolder(platformInfo) : null;
}
