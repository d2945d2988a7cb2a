package app.mirror;

import android.media.AudioManager;

/**
 * Ends the mirror on a permanent focus loss and mutes output while focus is not fully held.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final MirrorRenderer session;

    public AudioFocusListener(MirrorRenderer session) {
        this.session = session;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        MirrorRenderer session = this.session;
        // Permanent loss only marks the renderer stopped; the host's tick then ends the session.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            session.stopped = true;
        } else {
            // Any change other than full gain mutes, including transient gains, and output is
            // updated at once.
            session.muted = focusChange != AudioManager.AUDIOFOCUS_GAIN;
            session.updateOutputVolume();
        }
    }
}
