package playback.events;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;

import java.util.Collections;
import java.util.List;

/** The fields of a {@link Format} being built; a new Format is made from it with new Format(builder). */
public final class FormatBuilder {

    public String sampleMimeType;

    public String codecs;

    public String language;

    public int averageBitrate = -1;

    public int peakBitrate = -1;

    public int maxInputSize = -1;

    public int channelCount = -1;

    public int sampleRate = -1;

    public int pcmEncoding = -1;

    public Metadata metadata;

    public Object drmInitData;

    public List<byte[]> initializationData = Collections.emptyList();

    public long subsampleOffsetUs = Long.MAX_VALUE;

    public FormatBuilder() {
    }

    /** Starts from the fields of {@code format}. */
    public FormatBuilder(Format format) {
        this.sampleMimeType = format.sampleMimeType;
        this.codecs = format.codecs;
        this.language = format.language;
        this.averageBitrate = format.averageBitrate;
        this.peakBitrate = format.peakBitrate;
        this.maxInputSize = format.maxInputSize;
        this.channelCount = format.channelCount;
        this.sampleRate = format.sampleRate;
        this.pcmEncoding = format.pcmEncoding;
        this.metadata = format.metadata;
        this.drmInitData = format.drmInitData;
        this.initializationData = format.initializationData;
        this.subsampleOffsetUs = format.subsampleOffsetUs;
    }
}
