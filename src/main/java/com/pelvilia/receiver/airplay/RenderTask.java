/*
 * One Runnable runs one of three stages of a ReferenceAudioReceiver, chosen by mode: the receive
 * loop, draining the reorder buffer into the PCM store, or playing the jitter buffer through an
 * AudioTrack. All stages loop until the owner's stopped flag is set or a failure is recorded, and
 * they record their own failure only when not stopped. Draining unparks the render thread after
 * each stored frame and on exit. Playback waits until the video renderer's timestamps agree before
 * starting the track. On exit, playback sets trackDetached and waits for trackSafe before stopping
 * and releasing the track.
 */
package com.pelvilia.receiver.airplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public final class RenderTask implements Runnable {

  public final ReferenceAudioReceiver owner;
  /**
   * 0 runs receiveLoop, 1 runs drainQueue, and any other value runs playback.
   */
  public final int mode;

  public RenderTask(ReferenceAudioReceiver owner, int mode) {
    this.owner = owner;
    this.mode = mode;
  }

  public void run() {
    switch (mode) {
      case 0:
        owner.receiveLoop();
        break;
      case 1:
        drainQueue();
        break;
      default:
        final ReferenceAudioReceiver ref = owner;
        AudioTrack track = null;
        Throwable failure = null;
        int maxPayload = 0;
        PlaybackClock clock = ref.clock;
        try {
          clock.mark(java.lang.System.nanoTime());
          final int minBuf =
              AudioTrack.getMinBufferSize(ref.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                  AudioFormat.ENCODING_PCM_16BIT);
          // Rejects negative error results and sizes above two bytes per sample of rate, which is
          // half a second of 16-bit stereo; at 44100 Hz the limit is 88200 bytes.
          if (minBuf <= 0 || minBuf > 2 * ref.sampleRate) {
            throw new IllegalStateException("reference AudioTrack buffer");
          }
          // Each write is also capped at this size, so a larger dequeued frame is only partly
          // played.
          final int bufferSize = minBuf * 2;
          final byte[] writeBuf = new byte[bufferSize];
          maxPayload = bufferSize;
          track = new AudioTrack(
              AudioManager.STREAM_MUSIC,
              ref.sampleRate,
              AudioFormat.CHANNEL_OUT_STEREO,
              AudioFormat.ENCODING_PCM_16BIT,
              bufferSize,
              AudioTrack.MODE_STREAM);
          ref.trackReleased = false;
          // The track is published before the state check, so a failed init still passes through
          // the cleanup below, which releases it and clears audioTrack.
          synchronized (ref.trackLock) {
            ref.audioTrack = track;
          }
          if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IllegalStateException("reference AudioTrack init");
          }
          ref.clock.pendingWrites.set(0L);
          boolean started = false;
          while (!ref.stopped && ref.failure == null) {
            if (!ref.running) {
              LockSupport.parkNanos(5000000L);
              continue;
            }
            if (!started) {
              // Hold audio back until the video renderer's timestamps line up.
              VideoRenderer video = ref.backend;
              if (video != null) {
                long pts = video.presentationTime;
                // Without a video backend, playback starts at once; with one, it waits in 5 ms
                // steps until presentationTime is nonzero and equals decodeTime, clearing anchored
                // meanwhile.
                if (!(pts != 0L && video.decodeTime == pts && video.presentationTime == pts)) {
                  PlaybackClock standby = ref.clock;
                  long now = java.lang.System.nanoTime();
                  standby.anchored = false;
                  LockSupport.parkNanos(5000000L);
                  continue;
                }
              }
              PlaybackClock standby = ref.clock;
              long now = java.lang.System.nanoTime();
              // anchorNanos is only set when the clock goes from unanchored to anchored, not on
              // later passes.
              if (!standby.anchored) {
                standby.anchorNanos = now;
              }
              standby.anchored = true;
            }
            if (!started) {
              ref.clock.mark(java.lang.System.nanoTime());
              track.play();
              ref.clock.pendingWrites.set(0L);
              started = true;
            }

            ByteBuffer source;
            final int baseOffset;
            // Dequeuing and reading queuedBytes share one storeLock section so the two values
            // agree.
            synchronized (ref.storeLock) {
              source = ref.jitterBuffer.dequeue();
              baseOffset = ref.jitterBuffer.queuedBytes;
            }
            if (source == null) {
              LockSupport.parkNanos(5000000L);
              continue;
            }
            final int frameRemaining = source.remaining();
            if (frameRemaining == 0) {
              continue;
            }
            final int outRemaining = frameRemaining;
            // With a 10000-byte frame and an 8192-byte payload cap, n is 8192; the other 1808
            // bytes stay unread in source, which is then dropped.
            final int n = Math.min(outRemaining, maxPayload);
            ref.pendingBytes = outRemaining;
            source.get(writeBuf, 0, n);
            ref.clock.mark(java.lang.System.nanoTime());
            // A write that throws counts as nothing written.
            int accepted = -1;
            try {
              accepted = track.write(writeBuf, 0, n);
            } catch (final RuntimeException guarded) {
            }
            PlaybackClock writeClock = ref.clock;
            if (accepted > 0) {
              writeClock.stallNanos = 0L;
            }
            writeClock.pendingWrites.set(0L);
            // 16-bit stereo: 4 bytes per frame.
            if (accepted > n || accepted > 0 && accepted % 4 != 0) {
              throw new IllegalStateException("reference AudioTrack return " + accepted);
            }
            final int written = Math.max(0, accepted);
            ref.renderedFrames += (long) (written / 4);
            // In the 10000/8192 example, (10000 - 8192) / 4 = 452 frames are added to
            // framesConsumed, so the count covers the whole dequeued frame.
            if (written < outRemaining) {
              synchronized (ref.storeLock) {
                ref.jitterBuffer.framesConsumed += (outRemaining - written) / 4L;
                long bankedFrames = ref.jitterBuffer.framesConsumed;
              }
            }
            ref.pendingBytes = 0L;
          }
        } catch (final Exception error) {
          failure = error;
        } catch (final LinkageError error) {
          failure = error;
        } finally {
          try {
            // A failure raised after stop is not recorded.
            if (failure != null && !ref.stopped) {
              ref.failure = failure;
            }
          } finally {
            // Announce that the track is closing and wait until that is acknowledged.
            synchronized (ref.trackLock) {
              ref.trackDetached = true;
            }
            // Waits in 1 ms steps, so the track is stopped and released only after the other side
            // sets trackSafe.
            while (!ref.trackSafe) {
              LockSupport.parkNanos(1000000L);
            }
            try {
              if (track != null) {
                try {
                  // Stop errors are dropped; release errors are kept only if no earlier failure
                  // exists.
                  track.stop();
                } catch (final RuntimeException ignored) {
                }
                try {
                  track.release();
                  ref.trackReleased = true;
                } catch (final RuntimeException error) {
                  if (ref.failure == null) {
                    ref.failure = error;
                  }
                } catch (final LinkageError error) {
                  if (ref.failure == null) {
                    ref.failure = error;
                  }
                }
              }
            } finally {
              synchronized (ref.storeLock) {
                // pendingBytes is nonzero only when the loop left between setting it and clearing
                // it, such as the bad write return; those bytes are counted as consumed before the
                // buffer is reset.
                ref.jitterBuffer.framesConsumed += ref.pendingBytes / 4L;
                ref.jitterBuffer.reset();
                long trackedSamples = ref.jitterBuffer.framesConsumed;
              }
              ref.pendingBytes = 0L;
              ref.audioTrack = null;
              // Set last, after the track reference is cleared.
              ref.renderDone = true;
            }
          }
        }
        break;
    }
  }

  /**
   * Moves frames from the reorder buffer into PCM storage, calling pollControl each pass, until
   * stop, a failure, or an empty buffer once receiving is done.
   */
  private void drainQueue() {
    try {
      final ReferenceAudioReceiver ref = owner;
      while (!ref.stopped && ref.failure == null) {
        ref.pollControl();
        ByteBuffer frame;
        synchronized (ref.reorderBuffer) {
          if (ref.stopped) {
            return;
          }
          final ReorderBuffer queue = ref.reorderBuffer;
          // head below zero means nothing is queued; the short cast compares 16-bit positions with
          // wraparound, so head 65535 and tail 0 gives 1 (not empty), while head 10 and tail 5
          // gives -5 (empty).
          if (queue.head < 0 || (short) (queue.tail - queue.head) < 0) {
            if (ref.receiveDone) {
              return;
            }
            // Waiting releases the monitor until the buffer is notified; an interrupt reaches the
            // catch below and becomes a failure if not stopped.
            ref.reorderBuffer.wait();
            continue;
          }
          frame = ref.reorderBuffer.poll();
        }
        if (frame == null) {
          LockSupport.parkNanos(5000000L);
          continue;
        }
        ref.storePcm(frame);
        // Wakes the render thread early instead of letting it sleep out its 5 ms park.
        LockSupport.unpark(ref.renderThread);
      }
    } catch (final Exception failure) {
      if (!owner.stopped) {
        owner.failure = failure;
      }
    } catch (final LinkageError failure) {
      if (!owner.stopped) {
        owner.failure = failure;
      }
    } finally {
      // Runs on every exit, including the early returns, so the render side always learns that
      // draining has ended.
      owner.consumeDone = true;
      LockSupport.unpark(owner.renderThread);
    }
  }
}
