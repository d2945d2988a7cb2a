/*
 * Runs PCM audio through a native Sonic stream, held as a long handle into NativeSonicBridge and
 * created with the current speed and pitch. i validates and records inputFormat, and flush
 * replaces the stream, creating one only when h reports a speed or pitch away from 1. j feeds at
 * most 1024 frames while no output waits, f drains into a reused 32 KiB buffer, g ends input, and
 * c reports ended and drained. e restores every field to its initial value.
 */
package com.pelvilia.receiver.player.exolegacy;

import com.pelvilia.receiver.audio.sonic.NativeSonicBridge;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioProcessor.UnhandledAudioFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SonicAudioProcessor implements AudioProcessor {
    public AudioProcessor.AudioFormat inputFormat = AudioProcessor.AudioFormat.e;
    public AudioProcessor.AudioFormat outputFormat = AudioProcessor.AudioFormat.e;
    public float speed = 1f;
    public float pitch = 1f;
    public float speedSnapshot = 1f;
    public long handle;
    public ByteBuffer outputBuffer = AudioProcessor.a;
    public ByteBuffer inputCopy = AudioProcessor.a;
    public long inputFrames;
    public long outputFrames;
    public boolean inputEnded;

    @Override public final AudioProcessor.AudioFormat i(AudioProcessor.AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // Only 16-bit PCM (encoding 2) with 8-192 kHz and 1-8 channels is accepted.
        if (inputAudioFormat.c != 2
                || inputAudioFormat.a < 8000
                || inputAudioFormat.a > 192000
                || inputAudioFormat.b < 1
                || inputAudioFormat.b > 8) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        inputFormat = inputAudioFormat;
        return inputAudioFormat;
    }

    @Override public final boolean h() {
        // A difference below 0.0001 counts as 1, so speed 1.00005 with pitch 1 leaves the
        // processor inactive.
        return inputFormat != AudioProcessor.AudioFormat.e
                && (Math.abs(speed - 1f) >= 0.0001f || Math.abs(pitch - 1f) >= 0.0001f);
    }

    @Override public final void j(ByteBuffer input) {
        if (!input.hasRemaining()) return;
        // A non-empty buffer needs a live stream: flush must have run while h was true, and g must
        // not have ended input since then.
        if (handle == 0 || inputEnded) {
            throw new IllegalStateException("Inactive Sonic stream");
        }
        // New input is taken only once the pending output has been drained.
        if (NativeSonicBridge.available(handle) != 0) return;
        // The whole remaining input, not just the slice taken now, must be a multiple of
        // outputFormat.d.
        if (input.remaining() % outputFormat.d != 0) {
            throw new IllegalArgumentException("Incomplete PCM frame");
        }
        // Anything past 1024 frames stays in input, and only the consumed bytes advance its
        // position, so the rest remains for a later call.
        int frames = Math.min(1024, input.remaining() / outputFormat.d);
        int consumed = frames * outputFormat.d;
        int directPosition = input.position();
        ByteBuffer source;
        int position;
        // A direct buffer at an even position is handed over in place; anything else is first
        // copied into a direct, native-order buffer.
        if (input.isDirect() && (directPosition & 1) == 0) {
            source = input;
            position = directPosition;
        } else {
            // The buffer is sized for 1024 frames, the most one call takes, so once allocated it
            // holds any later slice while outputFormat.d stays the same.
            if (inputCopy.capacity() < consumed) {
                inputCopy = ByteBuffer.allocateDirect(1024 * outputFormat.d).order(ByteOrder.nativeOrder());
            }
            inputCopy.clear();
            ByteBuffer duplicate = input.duplicate();
            duplicate.limit(input.position() + consumed);
            inputCopy.put(duplicate);
            source = inputCopy;
            position = 0;
        }
        NativeSonicBridge.write(handle, source, position, frames);
        input.position(input.position() + consumed);
        inputFrames += frames;
    }

    @Override public final void g() {
        // The end call reaches a stream at most once, because inputEnded is checked first and set
        // afterwards.
        if (!inputEnded && handle != 0) NativeSonicBridge.end(handle);
        inputEnded = true;
    }

    @Override public final ByteBuffer f() {
        int available = handle == 0 ? 0 : NativeSonicBridge.available(handle);
        if (available == 0) return AudioProcessor.a;
        // The buffer is allocated on first output and then reused, so the buffer returned by one
        // call is cleared and overwritten by the next.
        if (outputBuffer.capacity() == 0) {
            outputBuffer = ByteBuffer.allocateDirect(32 * 1024).order(ByteOrder.nativeOrder());
        }
        outputBuffer.clear();
        // The request is capped to what fits in 32 KiB, which is 8192 frames when outputFormat.d
        // is 4. The frame count that comes back sets the limit.
        int frames = NativeSonicBridge.read(handle, outputBuffer, Math.min(available, (32 * 1024) / outputFormat.d));
        outputFrames += frames;
        outputBuffer.limit(frames * outputFormat.d);
        return outputBuffer;
    }

    @Override public final boolean c() {
        // A missing handle counts as drained, so after g an inactive processor is finished at
        // once.
        return inputEnded && (handle == 0 || NativeSonicBridge.available(handle) == 0);
    }

    @Override public final void flush() {
        if (handle != 0) NativeSonicBridge.destroy(handle);
        handle = 0;
        // A format accepted by i takes effect only here. speedSnapshot records the speed in force
        // at this flush.
        outputFormat = inputFormat;
        speedSnapshot = speed;
        outputFrames = 0;
        inputFrames = 0;
        inputEnded = false;
        if (h()) {
            handle = NativeSonicBridge.create(outputFormat.a, outputFormat.b, speed, pitch);
        }
    }

    @Override public final void e() {
        if (handle != 0) NativeSonicBridge.destroy(handle);
        handle = 0;
        inputFormat = AudioProcessor.AudioFormat.e;
        outputFormat = AudioProcessor.AudioFormat.e;
        speed = 1f;
        pitch = 1f;
        speedSnapshot = 1f;
        inputFrames = 0;
        outputFrames = 0;
        inputEnded = false;
        outputBuffer = AudioProcessor.a;
        inputCopy = AudioProcessor.a;
    }
}
