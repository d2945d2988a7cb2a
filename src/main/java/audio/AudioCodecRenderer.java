package audio;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/**
 * An audio renderer as its sink's listener sees it: the dispatcher of its audio events
 * (EncryptedPayload kind 20: the handler and the AudioRendererEventListener).
 */
public final class AudioCodecRenderer {
    public final EncryptedPayload eventDispatcher;

    public AudioCodecRenderer(EncryptedPayload eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
