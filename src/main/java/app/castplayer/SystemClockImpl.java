/*
 * Backs the ExoPlayer Clock with Android's SystemClock for uptime and elapsed real time, and
 * builds each handler as a HandlerWrapper around a platform Handler on the given looper.
 */
package app.castplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.util.Clock;

public final class SystemClockImpl implements Clock {

    @Override
    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public HandlerWrapper createHandler(Looper looper, Handler.Callback callback) {
        return new HandlerWrapper(new Handler(looper, callback));
    }
}
