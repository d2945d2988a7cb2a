/*
 * Time-stretches interleaved 16-bit frames while keeping their pitch. writeSamples appends frames
 * to the input buffer. At a speed within 0.00001 of 1 it moves them unchanged to the output;
 * otherwise adjustSampleRate works through blocks of 1476 frames. For each block it finds a pitch
 * period with a coarse search on 12-frame averages and a fine search near it, then drops a period
 * to speed up or repeats one to slow down, joining the pieces with a crossfade. readSamples drains
 * the output from the front, and start and close clear every count.
 */
package app.playback;

public final class TimeStretchProcessor implements AudioSink {

	public final int channels;
	public final int minPitch;
	public final int maxPitch;
	public final int chunkSize;
	public final short[] downsampled;
	public float speed;
	public int inputCapacity;
	public short[] inputBuffer;
	public int outputCapacity;
	public short[] outputBuffer;
	public int inputFrames;
	public int pendingSamples;
	public int outputFrames;
	public int lastPeriod;
	public int prevPeriod;
	public int minPeriodRatio;
	public int maxPeriodRatio;

	/**
	 * Periods run from 120 to 738 frames, and a chunk of 1476 frames holds two of the longest
	 * period.
	 */
	public TimeStretchProcessor(int channels) {
		minPitch = 120;
		maxPitch = 738;
		chunkSize = 1476;
		inputCapacity = 1476;
		final int bufferSize = 1476 * channels;
		inputBuffer = new short[bufferSize];
		outputCapacity = 1476;
		outputBuffer = new short[bufferSize];
		final short[] scratch = new short[bufferSize];
		downsampled = new short[1476];
		this.channels = channels;
		lastPeriod = 0;
		speed = 1;
	}

	/**
	 * Crossfades two equal-length ranges into the output buffer.
	 */
	public static void crossfadeBlend(
			int frameCount,
			int channels,
			short[] out,
			int outOffset,
			short[] primary,
			int primaryOffset,
			short[] secondary,
			int secondaryOffset
	) {
		// Weights fall linearly from primary to secondary. For example, with frameCount 4 the
		// frames are 4/4, 3/4, 2/4 and 1/4 primary, so the last frame never reaches pure
		// secondary. Integer division truncates toward zero.
		for (int channel = 0; channel < channels; channel++) {
			int out1 = outOffset * channels + channel;
			int in21 = secondaryOffset * channels + channel;
			int in1 = primaryOffset * channels + channel;
			for (int elapsedFrames = 0; elapsedFrames < frameCount; elapsedFrames++) {
				out[out1] = (short) ((primary[in1] * (frameCount - elapsedFrames)
						+ secondary[in21] * elapsedFrames) / frameCount);
				out1 += channels;
				in1 += channels;
				in21 += channels;
			}
		}
	}

	@Override
	public final int getPlaybackPosition() {
		return outputFrames;
	}

	@Override
	public final void writeSamples(short[] input, int frameCount) {
		if (frameCount != 0) {
			// Grows by half the capacity plus the request. For example, 1476 frames of capacity
			// with 1400 more needed become 1476 + 738 + 1400 = 3614.
			if (inputFrames + frameCount > inputCapacity) {
				inputCapacity += (inputCapacity / 2) + frameCount;
				inputBuffer = growBuffer(inputBuffer, inputCapacity);
			}
			copySamples(inputBuffer, inputFrames, input, 0, frameCount);
			inputFrames += frameCount;
		}
		final float rate = speed / 1.0f;
		if (rate > 1.00001 || rate < 0.99999) {
			adjustSampleRate(
					rate,
					inputBuffer,
					0,
					inputFrames
			);
		} else {
			int frameOffset = 0;
			// Passthrough moves all buffered input to the output and empties the input.
			int frameIndex = inputFrames;
			ensureOutputCapacity(frameIndex);
			copySamples(outputBuffer, outputFrames, inputBuffer,
					frameOffset, frameIndex);
			outputFrames += frameIndex;
			inputFrames = 0;
		}
	}

	/**
	 * Time-stretches whole chunks of the buffered input by the given factor and keeps the rest.
	 */
	private void adjustSampleRate(
			float factor,
			short[] input,
			int inputStart,
			int availableFrames
	) {
		int frameOffset = inputStart;
		// With fewer than one chunk buffered, nothing is processed and the input is kept for the
		// next write.
		if (availableFrames < chunkSize) return;
		do {
			// Frames owed from the previous period are copied unchanged, at most one chunk per
			// pass, which spreads the stretch across the signal.
			if (pendingSamples > 0) {
				final int copyCount = pendingSamples > chunkSize
						? chunkSize : pendingSamples;
				ensureOutputCapacity(copyCount);
				copySamples(
						outputBuffer,
						outputFrames,
						input,
						frameOffset,
						copyCount
				);
				outputFrames += copyCount;
				pendingSamples -= copyCount;
				frameOffset += copyCount;
			} else {
				// coarse search on data averaged over 12 frames, then a fine search around it
				computeAverageSamples(input, frameOffset, 12);
				// On 123 averaged points the search covers 10 to 61, which becomes a period of 120
				// to 732 frames. The fine search then looks 48 frames either side, clamped to the
				// pitch bounds.
				final int coarsePeriod = findPitchPeriod(
						downsampled,
						0,
						minPitch / 12,
						maxPitch / 12
				) * 12;
				int minPeriod = coarsePeriod - 48;
				int maxPeriod = coarsePeriod + 48;
				if (minPeriod < minPitch) minPeriod = minPitch;
				if (maxPeriod > maxPitch) maxPeriod = maxPitch;

				final int candidatePeriod;
				// Mono searches the raw samples. Other layouts average each frame across its
				// channels, which overwrites the coarse points.
				if (channels == 1) {
					candidatePeriod = findPitchPeriod(
							input,
							frameOffset,
							minPeriod,
							maxPeriod
					);
				} else {
					computeAverageSamples(input, frameOffset, 1);
					candidatePeriod = findPitchPeriod(
							downsampled,
							0,
							minPeriod,
							maxPeriod
					);
				}

				// Keeps the previous period when the new search has a best-match difference within
				// three times its worst and more than 1.5 times the previous best, which smooths
				// jumps between searches.
				final int commonPeriod =
						minPeriodRatio != 0 && lastPeriod != 0
								&& maxPeriodRatio <= minPeriodRatio * 3
								&& minPeriodRatio * 2 > prevPeriod * 3
								? lastPeriod : candidatePeriod;
				// prevPeriod takes this search's best ratio for the next pass, and lastPeriod
				// takes the new candidate, not the period used.
				prevPeriod = minPeriodRatio;
				lastPeriod = candidatePeriod;

				int blendCount;
				if (factor > 1.0) {
					// For example, at factor 1.5 and period 200 the pending count is 200 and 200
					// frames are blended. That pass consumes 400 input frames and outputs 200; the
					// next pass copies 200 to 200, so 600 frames in give 400 out.
					if (factor >= 2.0f) {
						blendCount =
								(int) (commonPeriod / (factor - 1.0f));
					} else {
						pendingSamples =
								(int) ((2.0f - factor) * commonPeriod / (factor - 1.0f));
						blendCount = commonPeriod;
					}
					ensureOutputCapacity(blendCount);
					crossfadeBlend(
							blendCount,
							channels,
							outputBuffer,
							outputFrames,
							input,
							frameOffset,
							input,
							frameOffset + commonPeriod
					);
					outputFrames += blendCount;
					frameOffset += commonPeriod + blendCount;
				} else {
					// For example, at factor 0.75 and period 200 the pending count is 400. The
					// period and 200 blended frames are output while only 200 frames are consumed,
					// and then 400 are copied, so 600 frames in give 800 out.
					if (factor < 0.5f) {
						blendCount =
								(int) (commonPeriod * factor / (1.0f - factor));
					} else {
						pendingSamples =
								(int) ((2.0f * factor - 1.0f) * commonPeriod / (1.0f - factor));
						blendCount = commonPeriod;
					}
					final int totalCount = commonPeriod + blendCount;
					ensureOutputCapacity(totalCount);
					copySamples(
							outputBuffer,
							outputFrames,
							input,
							frameOffset,
							commonPeriod
					);
					crossfadeBlend(
							blendCount,
							channels,
							outputBuffer,
							outputFrames + commonPeriod,
							input,
							frameOffset + commonPeriod,
							input,
							frameOffset
					);
					outputFrames += totalCount;
					frameOffset += blendCount;
				}
			}
		} while (frameOffset + chunkSize <= availableFrames);
		// Unprocessed frames move to the front so that the next write appends after them.
		final int remainingInputFrames = inputFrames - frameOffset;
		copySamples(
				input,
				0,
				input,
				frameOffset,
				remainingInputFrames
		);
		inputFrames = remainingInputFrames;
	}

	@Override
	public final int getInputFrames() {
		return inputFrames;
	}

	@Override
	public final void close() {
		start();
	}

	@Override
	public final int readSamples(short[] destination, int frameCount) {
		// For example, with 1000 frames ready and 300 requested, 300 are copied out and the other
		// 700 move to the front.
		if (outputFrames == 0) return 0;
		int remainingFrames = 0;
		if (outputFrames > frameCount) {
			remainingFrames = outputFrames - frameCount;
		} else frameCount = outputFrames;
		copySamples(destination, 0, outputBuffer, 0, frameCount);
		final short[] out = outputBuffer;
		copySamples(out, 0, out, frameCount, remainingFrames);
		outputFrames = remainingFrames;
		return frameCount;
	}

	/**
	 * Resets all cached samples and analysis state.
	 */
	@Override
	public final void start() {
		inputFrames = 0;
		outputFrames = 0;
		pendingSamples = 0;
		lastPeriod = 0;
		prevPeriod = 0;
		minPeriodRatio = 0;
		maxPeriodRatio = 0;
	}

	@Override
	public final void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Downmixes samples into averaged points before pitch-period estimation.
	 */
	public final void computeAverageSamples(
			short[] input,
			int frameOffset,
			int skip
	) {
		// Each point averages skip frames across all channels. For example, skip 12 with stereo
		// gives 123 points of 24 samples each. The caller must provide chunkSize frames from
		// frameOffset, which the loop condition in adjustSampleRate guarantees.
		final int mixedFramesCount = chunkSize / skip;
		final int samplesPerPoint = skip * channels;
		final int frameBase = frameOffset * channels;
		for (int point = 0; point < mixedFramesCount; point++) {
			int value = 0;
			for (int i = 0; i < samplesPerPoint; i++) {
				value += input[point * samplesPerPoint + frameBase + i];
			}
			downsampled[point] = (short) (value / samplesPerPoint);
		}
	}

	public final void ensureOutputCapacity(int additionalFrames) {
		if (outputFrames + additionalFrames > outputCapacity) {
			outputCapacity += (outputCapacity / 2) + additionalFrames;
			outputBuffer = growBuffer(outputBuffer, outputCapacity);
		}
	}

	/**
	 * Finds the period with the lowest average sample difference.
	 */
	public final int findPitchPeriod(short[] samples, int position, int minPeriod, int maxPeriod) {
		int bestPeriod = 0;
		int minDiff = 1;
		final int offset = position * channels;
		int worstPeriod = 255;
		int maxDiff = 0;
		int time = offset;
		while (minPeriod <= maxPeriod) {
			int diff = 0;
			for (int i = 0; i < minPeriod; i++) {
				final short s1 = samples[time + i];
				final short s2 = samples[time + minPeriod + i];
				diff += s1 >= s2 ? s1 - s2 : s2 - s1;
			}
			if (diff * bestPeriod < minDiff * minPeriod) {
				bestPeriod = minPeriod;
				minDiff = diff;
			}
			if (diff * worstPeriod > maxDiff * minPeriod) {
				worstPeriod = minPeriod;
				maxDiff = diff;
			}
			minPeriod++;
		}
		minPeriodRatio = minDiff / bestPeriod;
		maxPeriodRatio = maxDiff / worstPeriod;
		return bestPeriod;
	}

	/**
	 * Offsets and counts are in frames and are scaled by the channel count. System.arraycopy
	 * handles overlapping ranges, which the in-place shifts rely on.
	 */
	public final void copySamples(
			short[] target,
			int targetOffset,
			short[] source,
			int sourceOffset,
			int frameCount
	) {
		System.arraycopy(
				source,
				sourceOffset * channels,
				target,
				targetOffset * channels,
				frameCount * channels
		);
	}

	public final short[] growBuffer(short[] buffer, int newFrameCount) {
		// Copies only what fits, so a smaller frame count truncates the contents.
		final short[] newBuffer = new short[newFrameCount * channels];
		int len = buffer.length;
		final int newLen = newFrameCount * channels;
		System.arraycopy(
				buffer,
				0,
				newBuffer,
				0,
				len <= newLen ? len : newLen
		);
		return newBuffer;
	}
}
