package app.video;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/**
 * Runs on the listener's handler and tells the video listener (EncryptedPayload kind 19, second)
 * that the renderer was disabled, with its final counters. kind 0 is that disabled event.
 */
public final class CountersDispatch implements Runnable {
    public final EncryptedPayload dispatcher;
    public final DecoderCounters counters;
    public final int kind;

    public CountersDispatch(EncryptedPayload dispatcher, DecoderCounters counters, int kind) {
        this.dispatcher = dispatcher;
        this.counters = counters;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Taking the counters' monitor makes the renderer's last writes visible here.
        synchronized (counters) {
        }
        ((VideoRendererEventListener) dispatcher.second).onVideoDisabled(counters);
    }
}
