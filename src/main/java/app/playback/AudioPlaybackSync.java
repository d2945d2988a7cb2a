/*
 * Holds the state for feeding interleaved 16-bit PCM at 48000 Hz into a StretchStream, and
 * converts between frame counts and microseconds. queueBuffer and writeBuffer both require mode to
 * be playing or paused, midiTime to equal expectedTime, a stream, the 48000 Hz rate and the set
 * channel count, and both limitTime and minTime to be set. After checking the stream's pending
 * samples, frame index and byte range, they decode the bytes into frameBuffer through copyFrames
 * and pass the frames to validateInput or checkOutput. queueBuffer needs the stream to have no
 * pending samples, while writeBuffer needs some. reset closes the stream's sink and returns every
 * field to its starting value.
 */
package app.playback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioPlaybackSync {
	private static final int STATE_CANCELLED = 4;
	private static final int STATE_CLOSED = 1;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_PLAYING = 2;
	/**
	 * Each write must carry exactly this midiTime. Long.MIN_VALUE means unset, and a write then
	 * fails unless its midiTime is also Long.MIN_VALUE.
	 */
	public long expectedTime = Long.MIN_VALUE;
	/**
	 * Long.MAX_VALUE means no limit. While it holds, both write paths return before touching the
	 * stream.
	 */
	public long limitTime = Long.MAX_VALUE;
	public StretchStream stream;
	public long streamBase = Long.MIN_VALUE;
	public int channelCount;
	public long frameOffset;
	public long frameBase;
	public long lastWriteTime = Long.MIN_VALUE;

	public long minTime = Long.MIN_VALUE;
	/**
	 * 960 shorts fit the largest accepted write, 480 frames, at up to two channels.
	 */
	public final short[] frameBuffer = new short[960];
	public final short[] workBuffer = new short[4800];
	public final byte[] byteBuffer = new byte[9600];
	public int mode = STATE_CLOSED;

	/**
	 * Adds the sink's buffered input frames to getLatency, saturating at Long.MAX_VALUE, then
	 * converts frames to microseconds at 48000 Hz. For example, 4800 frames give 100000 us.
	 */
	public final long getPositionUs() {
		final StretchStream s = stream;
		if (s == null) return 0;
		final AudioSink dsp = s.dsp;
		final long bufferedFrames = dsp == null ? 0 : dsp.getInputFrames();
		final long latency = getLatency();
		long position = bufferedFrames > Long.MAX_VALUE - latency
				? Long.MAX_VALUE : bufferedFrames + latency;
		// Above 9223372036854 frames, position * 1000000 would leave the long range, so such
		// positions and negative ones report Long.MAX_VALUE.
		return position >= 0 && position <= 9223372036854L
				? position * 1000000L / 48000 : Long.MAX_VALUE;
	}

	/**
	 * Returns 9 when inactive, when the time, stream, rate or channel count does not match, or
	 * when the time is not the expected one. Returns 10 when limitTime or minTime is unset, 12
	 * when startTime is before minTime, 11 when the stream has pending samples or a different
	 * frame index, 14 for a bad byte range, and otherwise the result of validateInput.
	 */
	public final int queueBuffer(
			long midiTime, int sampleRate, int channels, long frameIndex,
			byte[] data, int offset, int frameCount, long startTime
	) {
		if (!isActive() || midiTime != expectedTime) {
			return 9;
		}

		final StretchStream s = stream;
		if (s == null || sampleRate != 48000 || channels != channelCount) return 9;

		if (limitTime != Long.MAX_VALUE && minTime != Long.MIN_VALUE) {
			if (startTime < minTime) return 12;

			if (s.getPendingSamples() != 0 || s.input.frameIndex != frameIndex) {
				return 11;
			}

			// Accepts 1 to 480 frames at an offset aligned to whole frames. The byte length is
			// computed in long so that it cannot overflow int. For example, 480 stereo frames need
			// 1920 bytes, so offset 0 requires data.length >= 1920.
			if (data == null
					|| frameCount < 1 || frameCount > 480
					|| offset < 0 || offset % (channelCount * Short.BYTES) != 0
					|| (long) frameCount * channelCount * Short.BYTES > Integer.MAX_VALUE
					|| offset > data.length - (long) frameCount * channelCount * Short.BYTES) {
				return 14;
			}

			// validateInput reads frameBuffer, so the decode has to run first.
			copyFrames(data, offset, frameCount);
			return s.validateInput(midiTime, frameBuffer, frameCount, startTime);
		}

		return 10;
	}

	public final boolean isActive() {
		return mode == STATE_PLAYING || mode == STATE_PAUSED;
	}

	/** Converts 16-bit little-endian PCM bytes into frameBuffer. */
	private void copyFrames(byte[] data, int offset, int frameCount) {
		// The callers have already range-checked data, so samples * 2 bytes starting at offset lie
		// inside the array.
		final int samples = frameCount * channelCount;
		ByteBuffer.wrap(data, offset, samples * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer().get(frameBuffer, 0, samples);
	}

	/**
	 * The comparison is strict, so a start time equal to limitTime is outside the limit.
	 */
	public final boolean isWithinLimit(long startTimeUs) {
		return mode != STATE_CANCELLED && startTimeUs < limitTime;
	}

	/**
	 * Closes the sink before the stream reference is dropped, and clears the stream's epoch and
	 * pending output for any other holder of that stream.
	 */
	public final void reset() {
		final StretchStream s = stream;
		if (s != null) {
			final AudioSink dsp = s.dsp;
			if (dsp != null) dsp.close();
			s.dsp = null;
			s.pendingOutput = null;
			s.epoch = Long.MIN_VALUE;
		}
		stream = null;
		expectedTime = Long.MIN_VALUE;
		limitTime = Long.MAX_VALUE;
		streamBase = Long.MIN_VALUE;
		frameOffset = frameBase = 0;
		lastWriteTime = Long.MIN_VALUE;
		minTime = Long.MIN_VALUE;
		mode = STATE_CLOSED;
	}

	/**
	 * Treats midiTime as a frame count at 48000 Hz and adds it, in microseconds, to streamBase.
	 * For example, 48000 gives streamBase + 1000000. Returns Long.MIN_VALUE when the base is
	 * unset, when the input is negative or too large to scale, or when the sum would overflow.
	 */
	public final long toStreamTime(long midiTime) {
		if (streamBase != Long.MIN_VALUE && midiTime >= 0 && midiTime <= 9223372036854L) {
			final long frameTimeUs = midiTime * 1000000L / 48000;
			return streamBase <= Long.MAX_VALUE - frameTimeUs
					? streamBase + frameTimeUs : Long.MIN_VALUE;
		} else return Long.MIN_VALUE;
	}

	/**
	 * Scales the pending samples by 1.08 and rounds up. For example, 1000 gives 1080 and 1 gives
	 * 2. Very large counts return Long.MAX_VALUE.
	 */
	public final long getLatency() {
		final StretchStream s = stream;
		if (s == null) return 0;
		final long pendingSamples = s.getPendingSamples();
		return pendingSamples > 8540159293384051L
				? Long.MAX_VALUE : (pendingSamples * 1080 + 999) / 1000;
	}

	/**
	 * Returns 11 when cancelled, 10 when inactive or mismatched, 12 when limitTime or minTime is
	 * unset, and 13 unless the stream has pending samples at this frameIndex. Returns 16 for a bad
	 * range and 14 for an early startTime. Here the range is checked before the time, the reverse
	 * of queueBuffer.
	 */
	public final int writeBuffer(
			long midiTime, int sampleRate, int channels, long frameIndex,
			byte[] data, int offset, int frameCount, long startTime
	) {
		if (mode == STATE_CANCELLED) return 11;
		if (!isActive() || midiTime != expectedTime) {
			return 10;
		}

		final StretchStream s = stream;
		if (s == null || sampleRate != 48000 || channels != channelCount) return 10;

		if (limitTime != Long.MAX_VALUE && minTime != Long.MIN_VALUE) {
			if (s.getPendingSamples() != 0 && s.input.frameIndex == frameIndex) {
				if (data == null
						|| frameCount < 1 || frameCount > 480
						|| offset < 0 || offset % (channelCount * Short.BYTES) != 0
						|| (long) frameCount * channelCount * Short.BYTES > Integer.MAX_VALUE
						|| offset > data.length - (long) frameCount * channelCount * Short.BYTES) {
					return 16;
				}
				if (startTime < minTime) return 14;
				copyFrames(data, offset, frameCount);
				return s.checkOutput(midiTime, frameBuffer, frameCount, startTime);
			} else return 13;
		} else return 12;
	}

	/** Sample rate of the PCM being written, in Hz (0 before the first format). */
	public int sampleRate;
	/** Presentation time of the first sample written in this format. */
	public long formatPtsUs = Long.MIN_VALUE;

	/** Decoded PCM now has this sample rate; ptsUs is the time of its first sample. */
	public final void setFormat(int sampleRate, long ptsUs) {
		// Updates only on a rate change or when no pts is stored yet, so repeated calls at the
		// same rate keep the first pts.
		if (sampleRate != this.sampleRate || formatPtsUs == Long.MIN_VALUE) {
			this.sampleRate = sampleRate;
			this.formatPtsUs = ptsUs;
		}
	}
}
