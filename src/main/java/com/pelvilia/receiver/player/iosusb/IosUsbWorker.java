/*
 * Runs one of two playback loops for an Attempt session on its own thread: mode 0 decodes H.264
 * video onto an OesFrameRenderer surface, and any other mode writes 16-bit PCM to an AudioTrack.
 * Both loops read the session's shared fields under queueLock. Each rebuilds its codec or track
 * when the session's generation counter changes, and drops work whose generation no longer
 * matches. Video frames are held until self.media.mapTime says their time is near, then drawn and
 * reported to self.host. The audio loop passes playback positions polled from self.processor back
 * into self.media.recordAudio, and both loops report errors only while the session is still
 * running.
 */
package com.pelvilia.receiver.player.iosusb;

import app.player.ui.FrameTimer;
import app.playback.AudioTrackUtil;
import app.playback.PlatformCalls;
import com.pelvilia.receiver.airplay.TxtRecord;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

public final class IosUsbWorker implements Runnable {
    // 0 runs the video decoder, any other value the audio output.
    public final int mode;
    public final Attempt session;

    public IosUsbWorker(Attempt session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                decodeVideo();
                break;
            default:
                decodeAudio();
                break;
        }
    }

    private void decodeVideo() {
        final Attempt self = session;
        // A value of -1 means no codec has been configured yet, so the first pass accepts whatever
        // stream is active.
        long generation = -1;
        MediaCodec codec = null;
        OesFrameRenderer renderer = null;
        // Presentation times of queued input frames, paired with their sequence numbers.
        final long[] pendingTimes = new long[64];
        final int[] sequences = new int[64];
        // outW and outH start at 1 and are replaced by the stream and output format. lastSeq
        // supplies a sequence to frames whose timestamp matched no pending entry, and reportedSeq
        // of -1 forces the first size report.
        int pendingCount = 0, outW = 1, outH = 1, lastSeq = 0;
        int reportedW = 0, reportedH = 0, reportedSeq = -1;
        boolean sentStart = false;
        SpsInfo videoInfo = SpsInfo.DEFAULT;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            renderer = new OesFrameRenderer(self.source);
            while (self.running) {
                TxtRecord seed;
                final long current;
                // generationId and activeStream are read together under the lock so the seed
                // always belongs to the generation captured in current.
                synchronized (self.queueLock) {
                    current = self.generationId;
                    // When a newer generation exists but has no video packets queued yet, seed is
                    // null and the loop sleeps, keeping the old codec until new data arrives; a
                    // null activeStream also leads to the sleep.
                    seed = generation < 0 || current == generation
                            || !self.videoPackets.isEmpty() ? self.activeStream : null;
                }
                if (seed == null) {
                    Thread.sleep(5);
                    continue;
                }
                // A generation change tears down the codec and clears pending timestamps, because
                // frames from the old stream cannot be matched to the new one.
                if (current != generation) {
                    Attempt.releaseCodec(codec);
                    codec = null;
                    generation = current;
                    pendingCount = 0;
                    sentStart = false;
                    // The seed's nameLength and valueLength serve as the initial width and height,
                    // and nameBytes and valueBytes become csd-0 and csd-1.
                    outW = seed.nameLength;
                    outH = seed.valueLength;
                    videoInfo = SpsInfo.parse(seed.nameBytes);
                    renderer.selectProgram(videoInfo, -1, -1);
                    final MediaFormat format = MediaFormat.createVideoFormat(
                            "video/avc", outW, outH);
                    // Codec-specific data is passed with an Annex B start code prefix.
                    final byte[] r0 = seed.nameBytes;
                    // For a 10-byte r0, c0 is 14 bytes: 0,0,0,1 followed by the copied 10 bytes.
                    final byte[] c0 = new byte[r0.length + 4];
                    c0[3] = 1;
                    System.arraycopy(r0, 0, c0, 4, r0.length);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(c0));
                    final byte[] r1 = seed.valueBytes;
                    final byte[] c1 = new byte[r1.length + 4];
                    c1[3] = 1;
                    System.arraycopy(r1, 0, c1, 4, r1.length);
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(c1));
                    codec = MediaCodec.createDecoderByType("video/avc");
                    codec.configure(format, renderer.surface, null, 0);
                    codec.start();
                }
                // The wait is at most 5000 microseconds, so the loop keeps rechecking running and
                // the generation.
                final int inputIndex = codec.dequeueInputBuffer(5000);
                if (inputIndex >= 0) {
                    final MediaPacket packet = self.nextVideoPacket(generation);
                    final ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                    // With no packet available, an empty zero-length buffer is queued so the
                    // dequeued input slot is not held.
                    if (packet == null) codec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    else if (inputBuffer == null || inputBuffer.capacity() < packet.data.length)
                        throw new IllegalStateException("decoder input too small");
                    else {
                        inputBuffer.clear();
                        inputBuffer.put(packet.data);
                        codec.queueInputBuffer(inputIndex, 0, packet.data.length, packet.timestamp, 0);
                        final long presentationTime = packet.timestamp;
                        final int sequence = packet.sequence;
                        // When all 64 slots are full, the oldest entry is shifted out so the
                        // newest timestamp always fits.
                        if (pendingCount == pendingTimes.length) {
                            pendingCount--;
                            System.arraycopy(pendingTimes, 1, pendingTimes, 0, pendingCount);
                            System.arraycopy(sequences, 1, sequences, 0, pendingCount);
                        }
                        pendingTimes[pendingCount] = presentationTime;
                        sequences[pendingCount] = sequence;
                        pendingCount++;
                    }
                }
                // Drains at most 8 ready outputs per pass without blocking, and leaves early once
                // no buffer is ready.
                for (int attempts = 0; attempts < 8; attempts++) {
                    final int outputIndex = codec.dequeueOutputBuffer(info, 0);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        final MediaFormat outputFormat = codec.getOutputFormat();
                        int range;
                        // A missing or unreadable key yields -1, which is passed to selectProgram
                        // as unknown.
                        try { range = outputFormat.containsKey("color-range") ? outputFormat.getInteger("color-range") : -1; } catch (RuntimeException ignored) { range = -1; }
                        int colorFormat;
                        try { colorFormat = outputFormat.containsKey("color-format") ? outputFormat.getInteger("color-format") : -1; } catch (RuntimeException ignored) { colorFormat = -1; }
                        renderer.selectProgram(videoInfo, range, colorFormat);
                        // After a format change, the output size is recomputed from the decoder's
                        // reported dimensions and crop keys instead of the seed values.
                        outW = Attempt.croppedSize(outputFormat, "width", "crop-left", "crop-right");
                        outH = Attempt.croppedSize(outputFormat, "height", "crop-top", "crop-bottom");
                        continue;
                    }
                    if (outputIndex < 0) break;
                    // Empty buffers and frames from a stopped or superseded generation are
                    // released without rendering.
                    if (info.size <= 0 || !self.running || generation != self.generationId) {
                        codec.releaseOutputBuffer(outputIndex, false);
                        continue;
                    }
                    final long presentationTime = info.presentationTimeUs;
                    int frameSequence = -1;
                    // The first pending entry whose time equals the output's presentation time
                    // gives the frame its sequence and is removed, keeping the arrays compact.
                    for (int i = 0; i < pendingCount; i++) {
                        if (pendingTimes[i] != presentationTime) continue;
                        frameSequence = sequences[i];
                        pendingCount--;
                        final int remaining = pendingCount - i;
                        System.arraycopy(pendingTimes, i + 1, pendingTimes, i, remaining);
                        System.arraycopy(sequences, i + 1, sequences, i, remaining);
                        break;
                    }
                    // Hold the frame until its mapped presentation time is close.
                    final long targetAudioTimeUs = self.media.mapTime(info.presentationTimeUs, System.nanoTime());
                    // With a target of 10,000,000 µs and a clock reading of 9,997,000 µs, the gap
                    // of 3000 exceeds 2000, so the loop sleeps. At 9,998,000 µs the gap is exactly
                    // 2000, and the frame proceeds.
                    while (self.running && generation == self.generationId
                            && targetAudioTimeUs > System.nanoTime() / 1000 + 2000) Thread.sleep(1);
                    // The session is rechecked after each blocking step (the wait, awaitFrame and
                    // drawFrame) so a frame from a stopped or changed generation is neither drawn
                    // nor reported.
                    boolean render = self.running && generation == self.generationId;
                    codec.releaseOutputBuffer(outputIndex, render);
                    if (render) {
                        renderer.awaitFrame();
                        render = self.running && generation == self.generationId;
                    }
                    if (render) {
                        if (frameSequence == -1) frameSequence = lastSeq;
                        renderer.drawFrame(outW, outH, frameSequence);
                        render = self.running && generation == self.generationId;
                    } else frameSequence = lastSeq;
                    // onDisplaySize is called only when the size or sequence differs from the last
                    // reported values.
                    if (render && (outW != reportedW || outH != reportedH
                            || frameSequence != reportedSeq)) {
                        self.host.onDisplaySize(outW, outH, frameSequence);
                        reportedH = outH;
                        reportedSeq = frameSequence;
                        reportedW = outW;
                    }
                    // Sync samples are sent on the first rendered frame of a generation and for
                    // every frame while the session is stabilizing.
                    if (render && (!sentStart || self.stabilizing))
                        self.onSyncSample(generation, System.nanoTime());
                    if (render && !sentStart) {
                        self.host.onPresented();
                        sentStart = true;
                    }
                    lastSeq = frameSequence;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can see that it was interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            if (self.running) self.reportError("IOS_USB_DECODER_FAILED");
        } finally {
            // Runs on every exit path, so the codec and renderer are released even after a decoder
            // exception.
            Attempt.releaseCodec(codec);
            if (renderer != null) renderer.close();
        }
    }

    private void decodeAudio() {
        final Attempt self = session;
        long audioGeneration = -1;
        // basePts is the first packet's timestamp and frames counts frames written since then.
        // startTargetUs keeps the mapped time of the track's first packet.
        long basePts = 0, frames = 0, startTargetUs = 0;
        int rate = 0, channels = 0, startFrames = 0;
        boolean audioStarted = false, hasBase = false, videoStartSet = false;
        AudioTrack audioTrack = null;
        try {
            while (self.running) {
                final int streamRate;
                final int streamChannels;
                final long pendingGeneration;
                final boolean ready;
                synchronized (self.queueLock) {
                    streamRate = self.sampleRate;
                    streamChannels = self.channelCount;
                    pendingGeneration = self.playbackGeneration;
                    // Audio is ready only when packets are queued and, while syncing, only once
                    // video has synced the current generation.
                    ready = !self.audioPackets.isEmpty()
                            && (!self.syncing || self.syncedGeneration == self.generationId);
                }
                // A rate of zero means no audio stream has been described yet.
                if (streamRate == 0) {
                    Thread.sleep(3);
                    continue;
                }
                if (pendingGeneration != self.playbackGeneration) continue;
                if (pendingGeneration != audioGeneration || audioTrack == null) {
                    // Retire the previous track before opening one for the new stream.
                    if (audioTrack != null) {
                        // A started track is handed back through the processor's flush, while an
                        // unstarted one is released here directly.
                        if (audioStarted) self.processor.flush();
                        else Attempt.releaseTrack(audioTrack);
                        audioTrack = null;
                        audioStarted = false;
                        // The processor gets one second to drain; if it is still busy afterwards,
                        // the loop fails rather than opening a second device.
                        final long drainDeadline = System.nanoTime() + 1_000_000_000L;
                        while (self.running && !self.processor.isDrained()
                                && System.nanoTime() < drainDeadline) Thread.sleep(2);
                        if (!self.processor.isDrained())
                            throw new IllegalStateException("audio device retirement pending");
                    }
                    if (!self.running) break;
                    if (!ready) {
                        Thread.sleep(2);
                        continue;
                    }
                    final int mask = streamChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                            : AudioFormat.CHANNEL_OUT_STEREO;
                    final int minimum = AudioTrack.getMinBufferSize(streamRate, mask,
                            AudioFormat.ENCODING_PCM_16BIT);
                    if (minimum <= 0) throw new IllegalStateException("PCM output unsupported");
                    // At 44100 Hz stereo, 44100 × 2 / 5 gives 17640 bytes, about 100 ms of 16-bit
                    // audio, unless the platform minimum is larger.
                    final int bufferSize = Math.max(minimum, streamRate * streamChannels / 5);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, streamRate, mask,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                    // Converts the buffer size to frames: with 17640 bytes and 4 bytes per stereo
                    // frame, playback starts after 4410 frames.
                    startFrames = bufferSize / (streamChannels * 2);
                    channels = streamChannels;
                    rate = streamRate;
                    audioGeneration = pendingGeneration;
                    hasBase = false;
                    videoStartSet = false;
                    frames = 0;
                }
                final MediaPacket packet;
                synchronized (self.queueLock) {
                    // Rechecked under the lock so a packet is never taken for a generation that
                    // has just been replaced.
                    if (pendingGeneration != self.playbackGeneration) continue;
                    // While syncing the current time is passed to nextAudioPacket; otherwise 0 is
                    // passed.
                    packet = self.nextAudioPacket(self.syncing ? System.nanoTime() : 0);
                }
                // Volume is reapplied on every pass so that changes to self.volume take effect
                // while playing.
                PlatformCalls.setTrackVolume(audioTrack, self.volume);
                if (packet == null) {
                    Thread.sleep(2);
                    continue;
                }
                final int frameBytes = channels * 2;
                // Each frame is channels × 2 bytes, so a packet that is not a whole number of
                // frames is rejected.
                if (packet.data.length % frameBytes != 0) throw new IllegalStateException("unaligned PCM");
                if (!hasBase) {
                    basePts = packet.timestamp;
                    hasBase = true;
                }
                // After 44100 frames at 44100 Hz the expected timestamp is basePts + 1,000,000 µs,
                // and a gap of more than 100 ms fails the stream.
                final long expectedTimestamp = basePts + frames * 1_000_000L / rate;
                if (Math.abs(packet.timestamp - expectedTimestamp) > 100_000)
                    throw new IllegalStateException("PCM discontinuity");
                long targetTimeUs;
                synchronized (self.queueLock) {
                    if (self.playbackGeneration != pendingGeneration) continue;
                    targetTimeUs = self.media.mapAudio(packet.timestamp, System.nanoTime());
                }
                // Once the track is playing, each packet waits for its own mapped time. Before
                // that, every packet after the first reuses the first packet's target as the start
                // gate.
                if (audioStarted) {
                    self.waitUntil(targetTimeUs, pendingGeneration);
                    targetTimeUs = startTargetUs;
                } else if (frames != 0) targetTimeUs = startTargetUs;
                for (int offset = 0; self.running
                        && self.playbackGeneration == pendingGeneration
                        && offset < packet.data.length; ) {
                    final int remaining = packet.data.length - offset;
                    int written;
                    try {
                        // From API level M, AudioTrackUtil.writeBytes is used; older releases use
                        // AudioTrack.write.
                        written = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? AudioTrackUtil.writeBytes(audioTrack, packet.data, offset, remaining)
                                : audioTrack.write(packet.data, offset, remaining);
                    } catch (RuntimeException writeError) {
                        // A write failure after the generation has changed is treated as part of
                        // the teardown and stops writing this packet.
                        if (self.playbackGeneration == pendingGeneration) throw writeError;
                        break;
                    }
                    if (self.playbackGeneration != pendingGeneration) break;
                    if (written < 0 || written % frameBytes != 0)
                        throw new IllegalStateException("PCM write failed");
                    offset += written;
                    frames += written / frameBytes;
                    // Start playback once enough frames are buffered or the track stops taking data.
                    if (!audioStarted && frames > 0
                            && (frames >= startFrames || written < remaining)) {
                        // Playback begins only at the first packet's mapped time, after which the
                        // processor takes over the track.
                        self.waitUntil(targetTimeUs, pendingGeneration);
                        if (!self.running) break;
                        if (self.playbackGeneration != pendingGeneration) break;
                        PlatformCalls.setTrackVolume(audioTrack, self.volume);
                        audioTrack.play();
                        self.processor.attach(new EncryptedPayload(audioTrack));
                        audioStarted = true;
                    }
                    // A zero-length write means the track is full, so the loop backs off briefly
                    // before retrying.
                    if (written == 0) Thread.sleep(2);
                }
                startTargetUs = targetTimeUs;
                if (self.playbackGeneration != pendingGeneration) continue;
                // A snapshot is used only if its frame index does not exceed the frames written so
                // far.
                final FrameTimer snapshot = self.processor.poll(System.nanoTime());
                if (snapshot != null && snapshot.frameIndex <= frames) {
                    synchronized (self.queueLock) {
                        if (self.playbackGeneration != pendingGeneration) continue;
                        if (!videoStartSet && snapshot.frameIndex > 0) {
                            self.audioCfgKnownTime = audioGeneration;
                            videoStartSet = true;
                        }
                        // The frame index becomes a stream timestamp: frameIndex 22050 at 44100 Hz
                        // gives basePts + 500,000 µs.
                        self.media.recordAudio(basePts + snapshot.frameIndex * 1_000_000L / rate,
                                snapshot.timestampNs, System.nanoTime());
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            if (self.running) self.reportError("IOS_USB_AUDIO_FAILED");
        } finally {
            // Only an unstarted track is released here, because a started one is closed through
            // the processor.
            if (audioTrack != null && !audioStarted) Attempt.releaseTrack(audioTrack);
            self.processor.close();
        }
    }
}
