/*
 * Applies stream events for one IosUsbPlayer: video and PCM formats and packets go to its media
 * sink, an Attempt whose queues are guarded by queueLock, while display size and first
 * presentation go to the player's listener. Format changes reset the matching queue so old-format
 * packets are not mixed with new ones, and queue limits and invalid formats become reportError
 * calls. A device hand-off sets stopping so cleanup starts once.
 */
package com.pelvilia.receiver.player.iosusb;

import android.hardware.usb.UsbDevice;

import com.pelvilia.receiver.airplay.TxtRecord;

import java.util.Arrays;

import app.cache.net.SessionHandle;
import app.capability.PlaybackWindow;
import app.capability.VideoFormat;

public final class SessionCallbacks {
    public final IosUsbPlayer session;

    public SessionCallbacks(IosUsbPlayer session) {
        this.session = session;
    }

    /**
     * Records the device each time but starts the cleanup thread only on the first call that finds
     * stopping false.
     */
    public void onDeviceSet(UsbDevice device) {
        session.device = device;
        if (session.stopping) {
            return;
        }
        session.stopping = true;
        final Thread cleanup = new Thread(new IosUsbTask(3, session), "IosUsbPlayerCleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    public void onVideoFormat(int codec, int width, int height, byte[] parameterSets,
                              byte[] extra) {
        final Attempt decoder = session.mediaSink;
        if (decoder == null || session.stopping) {
            return;
        }
        // Only codec 0 is accepted and any other fails the whole session, while dimensions outside
        // 1 to 8192 or parameter blobs outside 1 to 65,536 bytes only raise a decoder error.
        if (codec != 0) {
            session.fail("IOS_USB_CODEC_UNSUPPORTED", "Unsupported wired video codec");
        } else if (width <= 0 || height <= 0 || width > 8192
                || height > 8192
                || parameterSets.length == 0 || extra.length == 0
                || parameterSets.length > 65_536
                || extra.length > 65_536) {
            decoder.reportError("IOS_USB_VIDEO_FORMAT");
        } else {
            synchronized (decoder.queueLock) {
                final TxtRecord record = new TxtRecord(width, height, parameterSets, extra);
                final TxtRecord current = decoder.activeStream;
                // A repeated identical format, such as the same 1920x1080 stream with the same
                // parameter bytes, keeps the queue; any change bumps generationId, restarts
                // stabilization and drops queued video.
                if (current == null
                        || width != current.nameLength
                        || height != current.valueLength
                        || !Arrays.equals(record.nameBytes, current.nameBytes)
                        || !Arrays.equals(record.valueBytes, current.valueBytes)) {
                    decoder.activeStream = record;
                    decoder.generationId++;
                    decoder.stabilizing = true;
                    decoder.stableCount = 0;
                    decoder.videoPackets.clear();
                    decoder.videoBytes = 0;
                }
            }
        }
    }

    public void onVideoPacket(byte[] data, long captureTimeUs,
                              boolean configPacket, int width) {
        final Attempt decoder = session.mediaSink;
        if (decoder == null) {
            return;
        }
        // Packets arriving while the decoder is not running are dropped without an error.
        synchronized (decoder.queueLock) {
            if (!decoder.running) {
                return;
            }
            // Allow a deeper queue once the video format is known.
            final int limit = decoder.stabilizing ? 30 : 6;
            // The 8 MiB byte cap is checked as a subtraction: with 8,000,000 bytes queued, a
            // 400,000-byte packet fails because 400,000 > 388,608; hitting the byte cap or the
            // count limit reports IOS_USB_VIDEO_BACKLOG after the lock is released.
            if (data.length > 8_388_608
                    - decoder.videoBytes || decoder.videoPackets.size() >= limit) {
                decoder.videoPackets.size();
                decoder.audioPackets.size();
            } else {
                if (!decoder.inputEnded) {
                    // Anchor the first packet's timestamp to the local clock.
                    decoder.media.setOrigin(captureTimeUs, System.nanoTime());
                    decoder.inputEnded = true;
                }
                decoder.videoPackets.addLast(new MediaPacket(data, captureTimeUs, configPacket,
                        width));
                decoder.videoBytes += data.length;
                // While stabilizing, a queue deeper than three packets restarts the stability
                // count.
                if (decoder.stabilizing && decoder.videoPackets.size() > 3) {
                    decoder.stableCount = 0;
                }
                return;
            }
        }
        decoder.reportError("IOS_USB_VIDEO_BACKLOG");
    }

    public void onPcmFormat(int sampleRate, int channels, int bitsPerSample) {
        final Attempt decoder = session.mediaSink;
        if (decoder == null) {
            return;
        }
        // Only 16-bit PCM at 44.1 or 48 kHz with one or two channels is accepted.
        if ((sampleRate != 48000
                && sampleRate != 44100)
                || channels != 1 && channels != 2 || bitsPerSample != 16) {
            decoder.reportError("IOS_USB_PCM_FORMAT");
            return;
        }
        synchronized (decoder.queueLock) {
            // A repeat of the current rate and channel count changes nothing; a real change starts
            // a new playback generation, requests a drain and clears syncing.
            if (decoder.sampleRate == sampleRate && decoder.channelCount == channels) {
                return;
            }
            decoder.sampleRate = sampleRate;
            decoder.channelCount = channels;
            decoder.playbackGeneration++;
            decoder.drainQueued = true;
            decoder.syncing = false;
            decoder.audioCfgKnownTime = -1;
            // Drop audio queued in the previous format.
            decoder.audioPackets.clear();
            decoder.audioBytes = 0;
        }
    }

    public void onDisplaySize(int width, int height, int orientation) {
        if (width <= 0 || height <= 0) {
            return;
        }
        final SessionHandle surface = session.listener;
        if (surface != null) {
            surface.deliverResult(session.playbackId, new VideoFormat(width, height, 1.0F,
                    orientation, 2));
        }
    }

    public void onPresented() {
        // Presentation is reported at most once per player, through the sessionOpened
        // compare-and-set, and only while not stopping and while this player's mirror is still
        // current.
        if (session.stopping || !session.mirror.owner.isMirrorCurrent(session.mirror)) {
            return;
        }
        if (!session.sessionOpened.compareAndSet(false, true)) {
            return;
        }
        session.playbackState = PlaybackWindow.DEFAULT;
        final SessionHandle surface = session.listener;
        if (surface != null) {
            surface.reportError(session.playbackId, "ios-usb-presented");
            surface.reportCode(5, session.playbackId);
        }
    }

    public void onStreamEnded() {
        // A stream end during a requested stop is expected; otherwise it fails the session as a
        // disconnect.
        if (!session.stopping) {
            session.fail("IOS_USB_DISCONNECTED", "USB stream ended");
        }
    }
}
