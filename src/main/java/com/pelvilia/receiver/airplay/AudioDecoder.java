package com.pelvilia.receiver.airplay;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import app.cast.dispatch.BackoffState;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Owns an Android AAC MediaCodec tied to its creating thread and to a positive generation number,
 * and checks both on each request except close. The codec is built on demand from an AacConfig on
 * the first queueInput. Access units go in with non-decreasing timestamps, and dequeuePcm copies
 * decoded stereo 16-bit PCM into a caller buffer only after the output format has been checked.
 * flush resets the timestamp order and rebuilds the codec when none exists or flushing it fails;
 * close stops and releases it once.
 */
public final class AudioDecoder implements AutoCloseable {
    /**
     * Only the constructing thread may use or close this decoder.
     */
    public final Thread owner = Thread.currentThread();
    public final AacConfig config;
    /**
     * Callers tag each request with a generation; a request carrying any other value is rejected
     * as stale.
     */
    public final long generation;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public MediaCodec codec;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public boolean closed;
    public boolean formatVerified;
    /**
     * -1 lets the first access unit carry timestamp 0.
     */
    public long lastPresentationTimeUs = -1L;
    public String codecName = "pending";

    public AudioDecoder(AacConfig config, long generation) {
        if (generation <= 0L) throw new IllegalArgumentException("invalid generation");
        this.config = config;
        this.generation = generation;
    }

    public void checkOwner(long requestGeneration) {
        if (Thread.currentThread() != owner) throw new IllegalStateException("wrong media owner");
        // A closed decoder counts as stale, so every later request throws.
        if (closed || requestGeneration != generation) throw new IllegalStateException("stale decoder");
    }

    public void createDecoder() throws IOException {
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codecName = codec.getName();
            // The channel count is fixed at 2, which dequeuePcm later requires of the output
            // format.
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate, 2);
            // csd-0 carries the codec-specific configuration; the codec gets a copy rather than
            // the config's own array.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.config.clone()));
            // Matches the 16384-byte access-unit limit in queueInput.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.aacProfile);
            codec.configure(format, null, null, 0);
            codec.start();
            // These buffer arrays are indexed by the codec's buffer indices and are refetched
            // after flush or a buffers-changed signal.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } catch (RuntimeException exception) {
            // A configure or start failure releases the codec and marks the decoder closed, so
            // later calls fail checkOwner.
            try { codec.release(); } finally { codec = null; closed = true; }
            throw exception;
        }
    }

    public boolean queueInput(long requestGeneration, long presentationTimeUs, ByteBuffer accessUnit) {
        checkOwner(requestGeneration);
        // Equal timestamps pass; only a decrease, a negative timestamp, or an empty or oversized
        // unit is rejected.
        if (accessUnit.remaining() == 0 || accessUnit.remaining() > 16_384 || presentationTimeUs < 0 || presentationTimeUs < lastPresentationTimeUs) throw new IllegalArgumentException("invalid audio AU/PTS");
        if (codec == null) try {
            createDecoder();
        } catch (IOException exception) {
            throw new IllegalStateException("audio decoder creation failed", exception);
        }
        int inputIndex = codec.dequeueInputBuffer(0L);
        // Timeout 0 makes this non-blocking: false means no input slot was free, and the last
        // timestamp stays unchanged for a retry.
        if (inputIndex < 0) return false;
        ByteBuffer input = inputBuffers[inputIndex];
        ((Buffer) input).clear();
        // After clear, remaining is the whole slot capacity.
        if (input.remaining() < accessUnit.remaining()) {
            // An undersized slot ends this decoder for good.
            close();
            throw new IllegalStateException("decoder input buffer too small");
        }
        int accessUnitSize = accessUnit.remaining();
        // Copying from a duplicate leaves the caller's buffer position untouched.
        input.put(accessUnit.duplicate());
        codec.queueInputBuffer(inputIndex, 0, accessUnitSize, presentationTimeUs, 0);
        lastPresentationTimeUs = presentationTimeUs;
        return true;
    }

    public boolean dequeuePcm(long requestGeneration, ByteBuffer destination, BackoffState output) {
        checkOwner(requestGeneration);
        // 65536 matches the largest output size accepted below, so the copy cannot overflow the
        // destination.
        if (destination.remaining() < 65_536) throw new IllegalArgumentException("PCM destination too small");
        if (codec == null) return false;
        // Allows up to four status signals (buffer or format changes) in one call before returning
        // false.
        for (int attempts = 0; attempts < 4; attempts++) {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
                continue;
            }
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                // A missing pcm-encoding key is accepted; a present one must be 16-bit.
                if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != config.sampleRate || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 2 || format.containsKey("pcm-encoding") && format.getInteger("pcm-encoding") != AudioFormat.ENCODING_PCM_16BIT) throw new IllegalStateException("unexpected PCM format");
                formatVerified = true;
                continue;
            }
            if (outputIndex < 0) return false;
            try {
                // Each stereo 16-bit frame is 4 bytes, so the size must be a multiple of 4, and
                // data seen before the format check is rejected.
                if (!formatVerified || bufferInfo.size < 0 || bufferInfo.size > 65_536 || bufferInfo.size % 4 != 0 || bufferInfo.offset < 0) throw new IllegalStateException("invalid PCM output shape");
                ByteBuffer output0 = outputBuffers[outputIndex].duplicate();
                // Written as capacity minus size so offset plus size cannot overflow int.
                if (bufferInfo.offset > output0.capacity() - bufferInfo.size) throw new IllegalStateException("PCM bounds");
                ((Buffer) output0).clear();
                ((Buffer) output0).position(bufferInfo.offset);
                ((Buffer) output0).limit(bufferInfo.offset + bufferInfo.size);
                destination.put(output0);
                // The BackoffState fields carry the output timestamp and the frame count; 4096
                // bytes give 1024 frames.
                output.nextRetryTimeUs = bufferInfo.presentationTimeUs;
                output.retryCount = bufferInfo.size / 4;
                return true;
            } finally {
                // Runs even when a shape check throws, so the output slot always goes back to the
                // codec without rendering.
                codec.releaseOutputBuffer(outputIndex, false);
            }
        }
        return false;
    }

    public boolean flush(long requestGeneration) {
        checkOwner(requestGeneration);
        // True already when no codec existed.
        boolean invalidated = codec == null;
        if (codec != null) try {
            codec.flush();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } catch (RuntimeException exception) {
            invalidated = true;
            MediaCodec failed = codec;
            codec = null;
            // A failing stop is ignored so release still runs.
            try { failed.stop(); } catch (RuntimeException ignored) { }
            failed.release();
            // The new codec must report its output format again before PCM is accepted.
            formatVerified = false;
        }
        // Runs both after a failed flush and when no codec existed before, so a codec exists on
        // return.
        if (codec == null) try {
            createDecoder();
        } catch (IOException exception) {
            throw new IllegalStateException("audio decoder creation failed", exception);
        }
        // After a flush any non-negative timestamp is accepted again.
        lastPresentationTimeUs = -1L;
        return invalidated;
    }

    @Override
    public void close() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("wrong media owner");
        // Repeated closes do nothing.
        if (closed) return;
        closed = true;
        if (codec == null) return;
        // release runs even if stop throws.
        try { codec.stop(); } finally { codec.release(); }
    }
}
