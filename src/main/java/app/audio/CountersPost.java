package app.audio;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/**
 * Runs on the listener's handler and tells the audio listener (EncryptedPayload kind 20, second)
 * that the renderer was disabled, with its final counters. kind 1 is that disabled event.
 */
public final class CountersPost implements Runnable {
    public final EncryptedPayload dispatcher;
    public final DecoderCounters counters;
    public final int kind;

    public CountersPost(EncryptedPayload dispatcher, DecoderCounters counters, int kind) {
        this.dispatcher = dispatcher;
        this.counters = counters;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Taking the counters' monitor makes the renderer's last writes visible here.
        synchronized (counters) {
        }
        ((AudioRendererEventListener) dispatcher.second).onAudioDisabled(counters);
    }
}
