package decoder;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.nio.ByteBuffer;

/**
 * A sample read from a sample queue: its bytes (data), the crypto data of an encrypted sample and the
 * supplemental data that may follow the main payload.
 */
public final class SampleBuffer extends DecoderInputBuffer {
    /** Flag of an encrypted sample. */
    public static final int FLAG_ENCRYPTED = 1073741824;
    /** Flag of a sample that carries supplemental data after its main payload. */
    public static final int FLAG_HAS_SUPPLEMENTAL_DATA = 268435456;

    public final SampleCryptoData cryptoData = new SampleCryptoData();
    public ByteBuffer supplementalData;

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /** Makes room for length more bytes in data. */
    public void ensureCapacity(int length) {
        ensureSpaceForWrite(length);
    }
}
