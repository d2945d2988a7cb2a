package playback;

import app.playback.StretchStream;
import app.playback.SyncController;

/**
 * The time-stretch stage of the RTSP audio path: state 1 is idle, 2 stretches 48 kHz PCM of one
 * generation through its StretchStream; it converts input chunks to samples, stages the output
 * bytes for the track and maps output frames back to source time.
 */
public final class SonicStretchStage {
    public int state = 1;
    public int channels;
    public long generation = Long.MIN_VALUE;
    public long epoch = Long.MIN_VALUE;
    public StretchStream stream;
    public SyncController mapper;
    public long emittedFrames;
    public long pendingFrames;
    public long headPtsUs = Long.MIN_VALUE;
    public long sourceAnchorUs = Long.MIN_VALUE;
    public long firstWrittenFrame = Long.MAX_VALUE;
    public long lastWrittenPtsUs = Long.MIN_VALUE;
    public short[] inputSamples = new short[0];
    public short[] outputSamples = new short[8192];
    public byte[] outputBytes = new byte[16384];

    public boolean isActive() {
        return state == 2;
    }

    public void reset() {
        StretchStream s = stream;
        if (s != null && s.stretcher != null) {
            s.stretcher.close();
            s.stretcher = null;
        }
        stream = null;
        state = 1;
        generation = Long.MIN_VALUE;
        emittedFrames = 0L;
        pendingFrames = 0L;
        headPtsUs = Long.MIN_VALUE;
        sourceAnchorUs = Long.MIN_VALUE;
        firstWrittenFrame = Long.MAX_VALUE;
        lastWrittenPtsUs = Long.MIN_VALUE;
    }

    /** Frames offered to the stream and not yet written to the track. */
    public long bufferedFrames() {
        StretchStream s = stream;
        return s == null ? 0L : s.pendingSamples();
    }

    public long bufferedUs() {
        return bufferedFrames() * 1000000L / 48000L;
    }

    /** Source time of an output frame counted from the stage's source anchor. */
    public long ptsForOutputFrame(long frame) {
        if (sourceAnchorUs == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return sourceAnchorUs + frame * 1000000L / 48000L;
    }

    /** Played frames are usable while they lie within the frames emitted so far. */
    public boolean acceptsPlayedFrames(long playedFrames) {
        return isActive() && playedFrames >= 0L && playedFrames <= emittedFrames;
    }

    /** Media time of an output position of this epoch, or Long.MIN_VALUE. */
    public long mapOutputPosition(long epoch, long sinkPosition) {
        SyncController m = mapper;
        if (m == null || epoch != this.epoch || m.pendingCheckpoint == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return m.pendingCheckpoint + (sinkPosition - m.pendingAnchor) * 1000000L / 48000L;
    }

    /**
     * Checks a chunk against the active stage and converts it to inputSamples: 1 lets the handoff
     * proceed, 2 another generation or format, 3 an unusable chunk.
     */
    public int preflightHandoff(long generation, int sampleRate, int channels, long physicalFrame,
            byte[] data, int offset, int frames, long ptsUs) {
        if (!isActive() || generation != this.generation || sampleRate != 48000 || channels != this.channels) {
            return 2;
        }
        if (data == null || frames <= 0 || offset < 0 || physicalFrame < 0L || ptsUs < 0L
                || offset + frames * channels * 2 > data.length) {
            return 3;
        }
        int count = frames * channels;
        if (inputSamples.length < count) {
            inputSamples = new short[count];
        }
        for (int i = 0; i < count; i++) {
            int p = offset + i * 2;
            inputSamples[i] = (short) ((data[p] & 0xff) | (data[p + 1] << 8));
        }
        return StretchResults.OK;
    }

    /** Same checks as a handoff, for a restart of the stream after a gap. */
    public int preflightRestart(long generation, int sampleRate, int channels, long physicalFrame,
            byte[] data, int offset, int frames, long ptsUs) {
        return preflightHandoff(generation, sampleRate, channels, physicalFrame, data, offset, frames, ptsUs);
    }
}
