/*
 * Receives platform audio focus changes and hands each one, wrapped in a DispatchTask with the
 * focus value, the code 2 and this listener, to the given Handler so it runs on that handler's
 * thread.
 */
package playback.events;

import android.media.AudioManager;
import android.os.Handler;

import app.cast.dispatch.DispatchTask;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusOwner owner;
    public final Handler handler;

    public AudioFocusListener(AudioFocusOwner audioFocusOwner, Handler handler) {
        owner = audioFocusOwner;
        this.handler = handler;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        DispatchTask task = new DispatchTask(focusChange, 2, this);
        handler.post(task);
    }
}
