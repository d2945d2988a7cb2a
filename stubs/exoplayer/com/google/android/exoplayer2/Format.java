// Stand-in for ExoPlayer's com.google.android.exoplayer2.Format (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;
import java.util.Objects;

import playback.events.FormatBuilder;

/** The format of a media track; built from a {@link FormatBuilder}. */
public final class Format {

    public final String sampleMimeType;

    public final String codecs;

    public final String language;

    /** The peak bitrate when known, else the average one; -1 when neither is. */
    public final int bitrate;

    public final int averageBitrate;

    public final int peakBitrate;

    public final int maxInputSize;

    public final int channelCount;

    public final int sampleRate;

    public final int pcmEncoding;

    public final Metadata metadata;

    public final Object drmInitData;

    public final List<byte[]> initializationData;

    public final long subsampleOffsetUs;

    public Format(FormatBuilder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.codecs = builder.codecs;
        this.language = builder.language;
        this.averageBitrate = builder.averageBitrate;
        this.peakBitrate = builder.peakBitrate;
        this.bitrate = builder.peakBitrate != -1 ? builder.peakBitrate : builder.averageBitrate;
        this.maxInputSize = builder.maxInputSize;
        this.channelCount = builder.channelCount;
        this.sampleRate = builder.sampleRate;
        this.pcmEncoding = builder.pcmEncoding;
        this.metadata = builder.metadata;
        this.drmInitData = builder.drmInitData;
        this.initializationData = builder.initializationData;
        this.subsampleOffsetUs = builder.subsampleOffsetUs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Format)) {
            return false;
        }
        Format other = (Format) obj;
        return averageBitrate == other.averageBitrate && peakBitrate == other.peakBitrate && maxInputSize == other.maxInputSize
                && channelCount == other.channelCount && sampleRate == other.sampleRate && pcmEncoding == other.pcmEncoding
                && subsampleOffsetUs == other.subsampleOffsetUs
                && Objects.equals(sampleMimeType, other.sampleMimeType) && Objects.equals(codecs, other.codecs)
                && Objects.equals(language, other.language) && Objects.equals(metadata, other.metadata)
                && Objects.equals(drmInitData, other.drmInitData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sampleMimeType, codecs, language, bitrate, subsampleOffsetUs);
    }
}
