/*
 * Thread factory whose fixed threadType picks the name that ThreadUtils.newNamedThread gives every
 * thread it creates.
 */
package app.capability;

import app.cast.ThreadUtils;
import java.util.concurrent.ThreadFactory;

public final class PlaybackThreadFactory implements ThreadFactory {
    public final int threadType;

    public PlaybackThreadFactory(int type) {
        this.threadType = type;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.threadType) {
            case 0:
                return ThreadUtils.newNamedThread(runnable, "PelviLiaPlaybackCallback", true);
            case 1:
                return ThreadUtils.newNamedThread(runnable, "PelviLiaSeek", true);
            case 2:
                return ThreadUtils.newNamedThread(runnable, "PelviLiaPlaybackRecovery", true);
            // Any type other than 0, 1 or 2 falls through to this name.
            default:
                return ThreadUtils.newNamedThread(runnable, "cast-playback-stop-exit", true);
        }
    }
}
