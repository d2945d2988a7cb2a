package app.media.pcm;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

/** Writes PCM samples read from an extractor input. */
public interface PcmReader {

    /** Publishes a seek map and the track format once the data bounds are known. */
    void initSeekMap(int dataStartPosition, long dataEndPosition);

    /** Resets the reading state for a seek to the given time. */
    void seek(long timeUs);

    /**
     * Reads data, writes samples to the track output.
     *
     * @param input source input
     * @param bytesLeft bytes left in the file from current stream position to
     * end.
     * @return true if reading is done.
     */
    boolean readSamples(ExtractorInput input, long bytesLeft) throws IOException;

}
