package seeking;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import app.extraction.SeekMap;

/** Seeks within a stream read page by page (BufferNode as the FLAC seek-table seeker). */
public interface StreamSeeker {

    /** The position to read from next as -(position + 2), or -1 when no seek is pending. */
    long read(ExtractorInput extractorInput);

    SeekMap createSeekMap();

    void startSeek(long targetPosition);
}
