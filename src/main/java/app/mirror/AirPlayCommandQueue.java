/*
 * Wraps an ExternalVideoWorker as a PlaybackResource. copyState snapshots the worker's current
 * DisplayInfo into a PlaybackInfo. offerRequest checks a command, then queues it on the worker's
 * frames queue and wakes the worker thread. close passes straight through to the worker.
 */
package app.mirror;

import app.cache.net.DisplayInfo;
import app.cache.net.ExternalVideoWorker;
import app.cache.net.LoadOptions;
import com.pelvilia.receiver.airplay.PlaybackInfo;
import com.pelvilia.receiver.airplay.PlaybackResource;

import java.net.URI;
import java.util.concurrent.locks.LockSupport;

public final class AirPlayCommandQueue implements PlaybackResource {
    public final ExternalVideoWorker holder;

    public AirPlayCommandQueue(ExternalVideoWorker holder) { this.holder = holder; }

    @Override public PlaybackInfo copyState() {
        DisplayInfo c = holder.current;
        // Returns null when the worker has no current DisplayInfo; otherwise the fields are copied
        // into a new PlaybackInfo, which is then copied field by field into a second one that goes
        // to the caller.
        PlaybackInfo state = c == null ? null : new PlaybackInfo(c.generation, c.state, c.duration, c.position, c.rate,
                c.flagLow, c.flagHigh, c.shape, c.timestampUs);
        return state == null ? null : new PlaybackInfo(state.generation, state.state, state.duration, state.position,
                state.rate, state.flagLow, state.flagHigh, state.sequence, state.updatedAt);
    }

    @Override public boolean offerRequest(int command, long id, double value, String url) {
        ExternalVideoWorker w = holder;
        // Common gate: nothing is accepted once the worker is stopped, for a non-positive id, or
        // for a NaN or infinite value.
        if (w.stopped || id <= 0 || Double.isNaN(value) || Double.isInfinite(value)) return false;
        // Command 1 needs a value from 0 to 1 inclusive and a URL that isHttpUrl accepts; for
        // example 0.5 passes and 1.2 is refused.
        if (command == 1 && (value < 0 || value > 1 || !ExternalVideoWorker.isHttpUrl(url))) return false;
        // Photo requests must point at a JPEG under /airplay-photo/ on the loopback host.
        if (command == 5 && (value != 0 || !ExternalVideoWorker.isHttpUrl(url)
                || !"http".equals(URI.create(url).getScheme())
                || !"127.0.0.1".equals(URI.create(url).getHost())
                || URI.create(url).getPort() <= 0
                || URI.create(url).getPort() > 65535
                || URI.create(url).getRawQuery() != null
                || URI.create(url).getRawFragment() != null
                || !URI.create(url).getRawPath().matches(
                        "/airplay-photo/[0-9a-f]{32}\\.jpg"))) return false;
        // Bounds for the rate and seek commands.
        if (command == 2 && value != 0 && (value < 0.25 || value > 4)) return false;
        // Command 3 takes a value from 0 to 31536000 inclusive.
        if (command == 3 && (value < 0 || value > 31536000)) return false;
        // Only commands 1 to 5 get past this point, so an unknown code such as 6, which slipped
        // through the checks above, is refused here.
        if (command != 1 && command != 2 && command != 3 && command != 4 && command != 5) return false;
        boolean ok = w.frames.offer(new LoadOptions(command, id, value, url));
        // The worker thread is unparked only when the queue accepted the request; a refused offer
        // just returns false.
        if (ok) LockSupport.unpark(w.thread);
        return ok;
    }

    @Override public void close() { holder.close(); }
}
