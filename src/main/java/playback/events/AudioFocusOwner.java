package playback.events;

import android.media.AudioManager;

import com.google.android.exoplayer2.audio.AudioAttributes;

import java.util.function.IntConsumer;

/**
 * Holds a player's audio focus: the focus state (0 none, 1 held, 2 lost transiently, 3 ducked)
 * and the commands it sends the player (1 play, 0 wait, -1 stop playing).
 */
public class AudioFocusOwner {

    public final AudioManager audioManager;

    /** Receives the player commands. */
    public final IntConsumer playerControl;

    /** The attributes of the audio being played; null when none are set. */
    public AudioAttributes audioAttributes;

    public int focusState;

    /** The focus listener registered with the AudioManager, abandoned on release. */
    public AudioManager.OnAudioFocusChangeListener focusListener;

    public AudioFocusOwner(AudioManager audioManager, IntConsumer playerControl) {
        this.audioManager = audioManager;
        this.playerControl = playerControl;
    }

    public void setFocusState(int focusState) {
        this.focusState = focusState;
    }

    public void sendPlayerCommand(int command) {
        playerControl.accept(command);
    }

    /** Gives focus up for good, after a permanent loss. */
    public void releaseFocus() {
        if (focusState == 0) {
            return;
        }
        if (focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        setFocusState(0);
    }
}
