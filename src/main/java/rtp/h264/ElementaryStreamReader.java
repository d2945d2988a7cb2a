package rtp.h264;

import app.castplayer.ByteHolder;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

/**
 * A reader of one elementary stream's payloads (RTP or PES): it creates its track, is told where
 * a stream or packet starts, consumes payloads, and seeks.
 */
public interface ElementaryStreamReader {
    void createTracks(ExtractorOutput output, int trackId);

    /** The stream starts: its first timestamp, a second time value, and a sequence or flags. */
    void packetStarted(long timestamp, long startTime, int sequenceOrFlags);

    /** A packet ended or was lost. */
    void packetFinished(int flags);

    /** The first timestamp of the stream was received. */
    void seek(long firstTimestamp);

    void consume(ByteHolder data, long timestamp, int sequenceOrFlags, boolean marker) throws ParserException;

    void seek(long nextTimestamp, long positionUs);
}
