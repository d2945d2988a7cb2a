package app.media.pcm;

import app.castplayer.Util;
import app.output.PacketSink;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

import exec.PayloadPacket;

import playback.events.FormatBuilder;

/** Writes PCM samples read from an extractor input to a track output. */
public final class PcmExtractor implements PcmReader {

    /** Number of frames in one block. */
    private static final int FRAMES_PER_BLOCK = 1;

    private final ExtractorOutput output;
    private final PacketSink trackOutput;
    private final PayloadPacket pcmFormat;
    private final Format format;
    private final int maxInputSize;

    /** Time at which reading starts after the last seek. */
    private long baseTimeUs;
    /** Number of frames written to the output since the last seek. */
    private long framesWritten;
    /** Bytes appended to the output that are not yet part of a written sample. */
    private int pendingBytes;

    /**
     * Creates a new instance to write media samples to the specified output.
     *
     * @param output Receives seeking information.
     * @param trackOutput The track output to receive samples.
     * @param pcmFormat Declares PCM audio format.
     * @param mimeType Mime type.
     * @param pcmEncoding PCM encoding of the samples.
     */
    public PcmExtractor(
            ExtractorOutput output,
            PacketSink trackOutput,
            PayloadPacket pcmFormat,
            String mimeType,
            int pcmEncoding)
            throws ParserException {
        this.output = output;
        this.trackOutput = trackOutput;
        this.pcmFormat = pcmFormat;

        // The declared block size in pcmFormat.blockAlign must equal bitsPerSample * channels / 8,
        // or a ParserException is thrown. For example, 16 bits and 2 channels give 16 * 2 / 8 = 4,
        // so blockAlign must be 4.
        int blockSize = pcmFormat.bitsPerSample * pcmFormat.channels / 8;
        if (pcmFormat.blockAlign != blockSize) {
            throw ParserException.a("Expected block size: " + blockSize + "; got: "
                    + pcmFormat.blockAlign, /* cause= */ null);
        }
        // For example, a sampleRate of 44100 with a 4-byte block gives 44100 * 4 * 8 = 1411200.
        int bitrate = pcmFormat.sampleRate * blockSize * 8;

        // A tenth of sampleRate blocks, but never less than one block. For example, 44100 * 4 / 10 = 17640
        // bytes.
        this.maxInputSize = Math.max(blockSize, pcmFormat.sampleRate * blockSize / 10);
        FormatBuilder builder = new FormatBuilder();
        builder.sampleMimeType = mimeType;
        builder.averageBitrate = bitrate;
        builder.peakBitrate = bitrate;
        builder.maxInputSize = maxInputSize;
        builder.channelCount = pcmFormat.channels;
        builder.sampleRate = pcmFormat.sampleRate;
        builder.pcmEncoding = pcmEncoding;
        format = new Format(builder);
    }

    @Override
    public void initSeekMap(int pcmDataStartPosition, long pcmDataEndPosition) {
        ConstantBitrateSeekMap seekMap = new ConstantBitrateSeekMap(
                pcmFormat, FRAMES_PER_BLOCK, pcmDataStartPosition, pcmDataEndPosition);
        output.O(seekMap);
        trackOutput.format(format);
    }

    @Override
    public void seek(long timeUs) {
        // Timestamps restart from timeUs. Pending bytes are dropped because they belong to the
        // position before the seek.
        baseTimeUs = timeUs;
        pendingBytes = 0;
        framesWritten = 0;
    }

    @Override
    public boolean readSamples(ExtractorInput input, long pcmBytesLeft) throws IOException {
        // Fill up to maxInputSize per call. The int cast cannot overflow because the value never
        // exceeds maxInputSize - pendingBytes.
        while (pcmBytesLeft > 0 && pendingBytes < maxInputSize) {
            int pendingInputRemaining = (int) Math.min(maxInputSize - pendingBytes, pcmBytesLeft);
            int bytesAppended = trackOutput.readSampleData(input, pendingInputRemaining, true);
            // -1 signals the end of the input.
            if (bytesAppended == -1) {
                // End of input counts as no bytes left, so the call reports reading done.
                pcmBytesLeft = 0;
            } else {
                pendingBytes += bytesAppended;
                pcmBytesLeft -= bytesAppended;
            }
        }

        int blockSize = pcmFormat.blockAlign;
        // Only whole blocks are written. For example, 10 pending bytes with 4-byte blocks write 8
        // and keep 2 for the next call.
        int pendingBlocks = pendingBytes / blockSize;
        if (pendingBlocks > 0) {
            // Taken before framesWritten advances, so it is the time of the first frame in this
            // sample, counted from the last seek.
            long endTimeUs = baseTimeUs + Util.scaleLargeTimestamp(
                    framesWritten,
                    1000000L,
                    pcmFormat.sampleRate);
            int bytesToWrite = pendingBlocks * blockSize;
            int remaining = pendingBytes - bytesToWrite;
            trackOutput.emitEvents(endTimeUs, /* flags= */ 1, bytesToWrite, remaining, null);
            framesWritten += (pendingBlocks * FRAMES_PER_BLOCK);
            pendingBytes = remaining;
        }

        // A partial block still pending at this point is never written.
        return pcmBytesLeft <= 0;
    }

}
