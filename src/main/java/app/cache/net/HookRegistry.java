package app.cache.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import session.BackgroundSession;

/**
 * The hosts that keep the receiver runtime attached (the background discovery service, the
 * playback screen), by the name they register under. A projection invite launches the player from
 * one of them.
 */
public final class HookRegistry {
    public final int kind;
    public final LinkedHashMap<String, BackgroundSession> hosts = new LinkedHashMap<>();

    public HookRegistry(int kind) {
        this.kind = kind;
    }

    /** A host registered again under the same key moves to the end, as the newest. */
    public synchronized void register(String key, BackgroundSession host) {
        if (key == null || host == null) {
            return;
        }
        hosts.remove(key);
        hosts.put(key, host);
    }

    /** Only the host registered under the key is removed; a newer one under that key stays. */
    public synchronized void unregister(String key, BackgroundSession host) {
        if (key != null && hosts.get(key) == host) {
            hosts.remove(key);
        }
    }

    public synchronized void clear() {
        hosts.clear();
    }

    /**
     * The host to launch from: the newest one whose name is among the sources holding the app in
     * the foreground, else the newest one registered; null when none is registered.
     */
    @SuppressWarnings("unchecked")
    public synchronized BackgroundSession sessionFor(common.ForegroundSources foreground) {
        ArrayList<String> keys = new ArrayList<>(hosts.keySet());
        Set<String> sources = foreground == null ? null : (Set<String>) foreground.sources;
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (sources != null && sources.contains(keys.get(i))) {
                return hosts.get(keys.get(i));
            }
        }
        return keys.isEmpty() ? null : hosts.get(keys.get(keys.size() - 1));
    }
}
