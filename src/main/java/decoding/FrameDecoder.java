package decoding;

import app.player.ui.FrameTimer;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/**
 * Owns the playing AudioTrack of wired iOS mirroring (wrapped in an EncryptedPayload of kind 24)
 * once the audio worker has started it: reads its presented position, retires it on a format
 * change on its own thread, and releases it on close.
 */
public final class FrameDecoder {
    public volatile boolean released;
    public EncryptedPayload output;
    public Thread retiring;

    public synchronized void attach(EncryptedPayload track) {
        output = track;
    }

    /** The track's last presented frame and when, or null when there is none yet. */
    public FrameTimer poll(long nowNs) {
        EncryptedPayload current;
        synchronized (this) {
            current = output;
        }
        return current == null ? null : current.readTimestamp();
    }

    /** Hands the playing track to a releasing thread; isDrained tells when it is gone. */
    public synchronized void flush() {
        final EncryptedPayload old = output;
        output = null;
        if (old == null) {
            return;
        }
        retiring = new Thread(new Runnable() {
            @Override
            public void run() {
                old.release();
            }
        }, "IosUsbAudioRetire");
        retiring.setDaemon(true);
        retiring.start();
    }

    public synchronized boolean isDrained() {
        return retiring == null || !retiring.isAlive();
    }

    /** Releases the track (waiting up to 1 s for one being retired) and marks this released. */
    public void close() {
        EncryptedPayload old;
        Thread pending;
        synchronized (this) {
            old = output;
            output = null;
            pending = retiring;
        }
        try {
            if (old != null) {
                old.release();
            }
            if (pending != null) {
                pending.join(1000L);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            released = pending == null || !pending.isAlive();
        }
    }
}
