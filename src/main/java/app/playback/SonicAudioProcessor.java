/*
 * Time-stretches 16-bit mono or stereo PCM through a native Sonic stream in bounded steps: write
 * accepts up to 480 frames, and read must then drain availableFrames before the next write is
 * allowed. At speed 1 with nothing pending, write copies the frames into the passthrough array and
 * read serves them from there, so the native stream is created only when a write first needs it.
 * pause discards buffered audio but keeps the stream; close destroys it, and then every checked
 * method throws.
 */
package app.playback;

import com.pelvilia.receiver.audio.sonic.NativeSonicBridge;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Bounded PCM time stretcher backed by a native Sonic stream; at speed 1 with nothing pending the
 * input is copied straight through.
 */
public final class SonicAudioProcessor implements AebOutputStream {

    public long streamHandle;
    /**
     * Frames still held inside the native stream, refreshed after each native write and used to
     * keep passthrough off while any remain.
     */
    public int pendingFrames;
    public int availableFrames;
    /**
     * Sample index, not frame index, into passthrough where the next read continues.
     */
    public int iOffset;
    public boolean passthroughActive;
    public boolean closed;
    public float speed = 1.0F;
    /**
     * Speed the native stream was last set to; comparing it with speed avoids a setSpeed call on
     * each write.
     */
    public float appliedSpeed = 1.0F;
    public final int channelCount;
    public final ByteBuffer inputBytes;
    public final ByteBuffer outputBytes;
    public final ShortBuffer inputSamples;
    public final ShortBuffer outputSamples;
    public final short[] passthrough;

    public SonicAudioProcessor(int channelCount) {
        if (channelCount != 1 && channelCount != 2) {
            throw new IllegalArgumentException("Mono/stereo required");
        }
        this.channelCount = channelCount;
        // Input holds up to 480 frames, output up to 2400 frames, 16-bit samples.
        inputBytes = ByteBuffer.allocateDirect(channelCount * 960).order(ByteOrder.nativeOrder());
        outputBytes = ByteBuffer.allocateDirect(channelCount * 4800).order(ByteOrder.nativeOrder());
        inputSamples = inputBytes.asShortBuffer();
        outputSamples = outputBytes.asShortBuffer();
        passthrough = new short[channelCount * 480];
    }

    @Override
    public final int available() {
        checkNotClosed();
        return availableFrames;
    }

    /**
     * Writes bounded PCM to sonic; the previous output must have been drained first.
     *
     * @param audioData Interleaved 16-bit samples.
     * @param frames Number of frames to write, between 1 and 480.
     */
    @Override
    public final void write(short[] audioData, int frames) {
        checkNotClosed();
        if (frames < 1 || frames > 480 || audioData == null || audioData.length < frames * channelCount) {
            throw new IllegalArgumentException("Invalid bounded PCM input");
        }
        if (availableFrames != 0) {
            throw new IllegalStateException("Drain output before next input");
        }
        float speed = this.speed;
        // Example: stereo, speed 1, nothing pending, 480 frames: 960 samples are copied and 480
        // frames become available without any native call.
        if (speed == 1.0F && pendingFrames == 0) {
            System.arraycopy(audioData, 0, passthrough, 0, channelCount * frames);
            iOffset = 0;
            passthroughActive = true;
            availableFrames = frames;
            return;
        }

        long handle = streamHandle;
        if (handle == 0L) {
            // Created at 48000 Hz with pitch 1, using the speed in effect at the first
            // non-passthrough write.
            streamHandle = NativeSonicBridge.create(48000, channelCount, speed, /* pitch= */ 1.0F);
            appliedSpeed = this.speed;
        } else if (appliedSpeed != speed) {
            NativeSonicBridge.setSpeed(handle, speed);
            appliedSpeed = this.speed;
        }

        passthroughActive = false;
        ((Buffer) inputSamples).clear();
        inputSamples.put(audioData, 0, channelCount * frames);
        NativeSonicBridge.write(streamHandle, inputBytes, 0, frames);

        // Update pending and available frames from native bridge.
        pendingFrames = NativeSonicBridge.pending(streamHandle);
        availableFrames = NativeSonicBridge.available(streamHandle);
    }

    @Override
    public final int pending() {
        checkNotClosed();
        return pendingFrames;
    }

    @Override
    public final void close() {
        // Does not call checkNotClosed, and the handle is zeroed, so closing twice never destroys
        // the stream twice.
        long handle = streamHandle;
        if (handle != 0L) {
            NativeSonicBridge.destroy(handle);
        }
        streamHandle = 0L;
        availableFrames = 0;
        pendingFrames = 0;
        closed = true;
    }

    @Override
    public final int read(short[] buffer, int frames) {
        checkNotClosed();
        if (frames < 0 || frames > 2400 || buffer == null || buffer.length < frames * channelCount) {
            throw new IllegalArgumentException("Invalid bounded PCM output");
        }
        // Example: stereo passthrough with 480 frames available and a request for 200 copies 400
        // samples, moves iOffset to 400 and leaves 280 frames.
        int audioFrames = Math.min(frames, availableFrames);
        if (audioFrames == 0) {
            return 0;
        }
        if (passthroughActive) {
            int count = channelCount * audioFrames;
            System.arraycopy(passthrough, iOffset, buffer, 0, count);
            iOffset += count;
        } else {
            // The native read may return fewer frames than asked for, and that returned count
            // drives the copy and the decrement.
            audioFrames = NativeSonicBridge.read(streamHandle, outputBytes, audioFrames);
            ((Buffer) outputSamples).clear();
            outputSamples.get(buffer, 0, channelCount * audioFrames);
        }

        availableFrames -= audioFrames;
        return audioFrames;
    }

    @Override
    public final void pause() {
        checkNotClosed();
        // The stream handle is kept, so the next non-passthrough write reuses the stream instead
        // of creating a new one.
        long handle = streamHandle;
        if (handle != 0L) {
            NativeSonicBridge.discard(handle);
        }
        iOffset = 0;
        availableFrames = 0;
        pendingFrames = 0;
        passthroughActive = false;
    }

    @Override
    public final void setSpeed(float speed) {
        checkNotClosed();
        // Takes effect only at the next write that goes through the native stream.
        this.speed = speed;
    }

    public final void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Closed Sonic stream");
        }
    }
}
