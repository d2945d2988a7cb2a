package cast.extension;

import android.content.Context;
import android.media.AudioManager;

import app.cast.CastLog;

/**
 * Reads the TV's music stream (3) so that RenderingControl reports the volume and mute the
 * device really has. Without a context or AudioManager, or when a read fails, the value the
 * caller holds is kept.
 */
public final class DlnaVolumeLimiter {
    public final Object context;
    public final Object logger;

    public DlnaVolumeLimiter(Context context, CastLog logger) {
        this.context = context;
        this.logger = logger;
    }

    /** The stream volume scaled to 0..100, e.g. 6 of a maximum of 15 gives 40. */
    public final int readVolumePercent(int current) {
        AudioManager audioManager = audioManager();
        if (audioManager == null) return current;
        try {
            int max = audioManager.getStreamMaxVolume(3);
            if (max <= 0) return current;
            return Math.round(audioManager.getStreamVolume(3) * 100.0F / max);
        } catch (RuntimeException error) {
            return current;
        }
    }

    /** Muted when the stream is muted or at 0; the caller's value when it can't be read. */
    public final boolean readMuted(boolean current) {
        AudioManager audioManager = audioManager();
        if (audioManager == null) return current;
        try {
            return audioManager.isStreamMute(3) || audioManager.getStreamVolume(3) == 0;
        } catch (RuntimeException error) {
            return current;
        }
    }

    private AudioManager audioManager() {
        return context == null ? null : (AudioManager) ((Context) context).getSystemService("audio");
    }
}
