package audio;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/**
 * An audio event handed to the renderer's listener on the dispatcher's handler thread, by kind:
 * 1 is an audio sink error.
 */
public final class AudioEventTask implements Runnable {
    public final EncryptedPayload dispatcher;
    public final Object argument;
    public final int kind;

    public AudioEventTask(EncryptedPayload dispatcher, Object argument, int kind) {
        this.dispatcher = dispatcher;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        AudioRendererEventListener listener = (AudioRendererEventListener) dispatcher.second;
        if (kind == 1 && listener != null) {
            listener.onAudioSinkError((Exception) argument);
        }
    }
}
