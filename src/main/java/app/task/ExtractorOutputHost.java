package app.task;

import com.google.android.exoplayer2.extractor.ExtractorOutput;

/** The extractor output that a media source hands to its extractor (TimedSink). */
public interface ExtractorOutputHost extends ExtractorOutput {
}
