package app.playback;

import audio.PendingTask;
import playback.SonicStretchStage;
import playback.StagedOutput;
import playback.StretchResults;
import playback.StretchTimeline;

/**
 * The stream of 48 kHz PCM offered to a time-stretcher for one generation: counts the frames
 * offered, holds the stretched output staged for the track and maps written frames back to
 * source time. Also the pending task of the RTSP input queue.
 */
public class StretchStream extends PendingTask {
    /** Rejection: the chunk belongs to another generation. */
    public static final int REJECT_GENERATION = 2;
    /** Rejection: no stretcher, or an unusable chunk size or time. */
    public static final int REJECT_INPUT = 3;

    public static final class Input {
        public long frameIndex;
    }

    public int channels;
    public long generation = Long.MIN_VALUE;
    public long epoch = Long.MIN_VALUE;
    public AebOutputStream stretcher;
    public AudioSink dsp;
    public Object pendingOutput;
    public StagedOutput staged;
    public final StretchTimeline timeline = new StretchTimeline();
    public final Input input = new Input();
    public long offeredFrames;
    public long endPosition;
    /** 2 until the first mapped position, then 3; 4 once the sink passed the end with nothing to map. */
    public int phase;
    public SonicStretchStage stage;
    public StretchStream stretchStream;

    public StretchStream(int channels) {
        this.channels = channels;
    }

    /** Stretched frames ready to be staged for the track. */
    public int availableFrames() {
        AebOutputStream s = stretcher;
        return s == null ? 0 : s.available();
    }

    /** Frames offered and not yet written out. */
    public long pendingSamples() {
        AebOutputStream s = stretcher;
        return s == null ? 0L : s.available() + s.pending();
    }

    public long getPendingSamples() {
        return pendingSamples();
    }

    /** 1 when the chunk may start or continue this stream, else a rejection code. */
    public int classifyHandoff(long generation, short[] samples, int frames, long ptsUs) {
        if (generation != this.generation) {
            return REJECT_GENERATION;
        }
        if (stretcher == null || samples == null || frames <= 0 || frames * channels > samples.length || ptsUs < 0L) {
            return REJECT_INPUT;
        }
        return StretchResults.OK;
    }

    /** 1 when the chunk leaves a gap after the frames offered so far, so the stream restarts. */
    public int classifyGap(long generation, short[] samples, int frames, long ptsUs) {
        int result = classifyHandoff(generation, samples, frames, ptsUs);
        if (result != StretchResults.OK) {
            return result;
        }
        long anchorUs = timeline.anchorUs;
        if (anchorUs == Long.MIN_VALUE) {
            return StretchResults.OK;
        }
        long expectedUs = anchorUs + offeredFrames * 1000000L / 48000L;
        return Math.abs(ptsUs - expectedUs) > 1000L ? StretchResults.OK : 0;
    }

    /** Offers frames at the given rate (1000 = normal speed); 1 when accepted. */
    public int offer(long generation, short[] samples, int frames, long ptsUs, int rate) {
        int result = classifyHandoff(generation, samples, frames, ptsUs);
        if (result != StretchResults.OK) {
            return result;
        }
        if (timeline.anchorUs == Long.MIN_VALUE || offeredFrames == 0L) {
            timeline.anchorUs = ptsUs;
        }
        stretcher.setSpeed(rate / 1000f);
        stretcher.write(samples, frames);
        offeredFrames += frames;
        timeline.consumedFrames += frames;
        return StretchResults.OK;
    }

    /** Marks frames up to the given output frame as written; returns their source time. */
    public long markWritten(long generation, long frame) {
        if (generation != this.generation || timeline.anchorUs == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        timeline.writtenFrame = frame;
        return timeline.anchorUs + (frame - timeline.startFrame) * 1000000L / 48000L;
    }

    /** Offers a chunk from the playback sync; 0 when accepted, else the rejection code. */
    public int validateInput(long midiTime, short[] frames, int frameCount, long startTime) {
        int result = offer(generation, frames, frameCount, startTime, 1000);
        if (result != StretchResults.OK) {
            return result;
        }
        input.frameIndex++;
        return 0;
    }

    /** 0 when the frames to write are staged in this stream, else a rejection code. */
    public int checkOutput(long midiTime, short[] frames, int frameCount, long startTime) {
        if (frames == null || frameCount <= 0 || frameCount > availableFrames()) {
            return REJECT_INPUT;
        }
        return 0;
    }
}
