package playback.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.cache.media.CodecFactory;

/**
 * Receives the "audio becoming noisy" broadcast and tells the listener on the handler's thread,
 * as long as the owning CodecFactory still has the receiver registered.
 */
public final class NoisyAudioReceiver extends BroadcastReceiver implements Runnable {

    public final CodecFactory owner;

    public final Handler eventHandler;

    public final NoisyAudioListener listener;

    public NoisyAudioReceiver(CodecFactory owner, Handler eventHandler, NoisyAudioListener listener) {
        this.owner = owner;
        this.eventHandler = eventHandler;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            eventHandler.post(this);
        }
    }

    @Override
    public void run() {
        // Unregistered between the broadcast and now: the event is dropped.
        if (owner.enabled) {
            listener.onAudioBecomingNoisy();
        }
    }
}
