package app.task;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/**
 * A stream of samples of one track, read by a renderer: readData answers -5 with the format in the
 * holder, -4 with a sample (or the end-of-stream flag 4) in the buffer, -3 when nothing is there.
 */
public interface SampleSource {

    boolean isReady();

    void maybeThrowError();

    /** Skips the samples before positionUs; the number skipped. */
    int skipData(long positionUs);

    int readData(EncryptedPayload formatHolder, DecoderInputBuffer buffer, int readFlags);
}
