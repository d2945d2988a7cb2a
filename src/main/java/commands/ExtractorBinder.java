package commands;

import app.castplayer.ByteHolder;
import app.cast.IdSequence;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Reads whole sections of a transport-stream table (e.g. splice information): it is bound once to
 * the stream's timestamp adjuster and an output track, then gets each complete section.
 */
public interface ExtractorBinder {

    /** Binds to the adjuster and creates the output track under the next id of idSequence. */
    void attach(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, IdSequence idSequence);

    /** One complete section, from its table id on. */
    void consume(ByteHolder section);
}
