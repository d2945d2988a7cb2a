/*
 * Tracks whether the device has a usable IPv4 address and pushes changes to a session host carried
 * in a BufferNode. whenAvailable stores the context and callback, registers a connectivity
 * receiver whose broadcasts call scheduleCheck, and checks once at once; stop clears that state
 * and unregisters. Fields are read under this object's lock, but the interface scan runs outside
 * it, and all delayed checks go through retryTask on a main-looper handler.
 */
package app.cache.net;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.cast.CastReceiver;
import app.cast.StubCastHost;
import app.cast.timer.DispatchTask;
import app.task.BufferNode;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Runtime network availability monitor.
 *
 * <p>Checks for a usable IPv4 address after registration and on each
 * connectivity broadcast and reports the result to the callback's
 * {@link DisplayMode}. While no address is found, the check is repeated with a
 * short backoff (1s, 3s, 10s, 30s).
 */
public final class NetworkMonitor {
    public Context context;
    public MultiEventReceiver receiver;
    public boolean registered;
    public BufferNode callback;
    public final Handler handler;
    /**
     * Index of the next backoff delay; after the fourth retry it runs past the end and retries
     * stop until scheduleCheck resets it.
     */
    public int retryIndex;
    public static final long[] BACKOFF_DELAYS_MS = {1_000L, 3_000L, 10_000L, 30_000L};
    public final DispatchTask retryTask = new DispatchTask(2, this);

    public NetworkMonitor() {
        // Any failure to get the main looper leaves handler null, which makes every schedule and
        // cancel a no-op.
        Handler h = null;
        try {
            Looper looper = Looper.getMainLooper();
            if (looper != null) h = new Handler(looper);
        } catch (Throwable ignored) {
        }
        this.handler = h;
    }

    public static boolean hasIpv4Address(Context context) {
        if (context == null) return false;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : interfaces) {
                // Down, loopback and ignored interfaces are skipped; the first non-loopback IPv4
                // address on any other interface returns true, and any exception while enumerating
                // gives false.
                if (iface == null || !iface.isUp() || iface.isLoopback() || isIgnoredInterface(iface.getName())) {
                    continue;
                }
                List<InetAddress> addresses = Collections.list(iface.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isIgnoredInterface(String name) {
        if (name == null) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        // Matching is by lowercase prefix, so rmnet_data0 and tun0 are ignored while wlan0 and
        // eth0 are kept; addresses on ignored interfaces never count.
        return lower.startsWith("lo")
                || lower.startsWith("tun")
                || lower.startsWith("tap")
                || lower.startsWith("ppp")
                || lower.startsWith("rmnet")
                || lower.startsWith("dummy")
                || lower.startsWith("veth");
    }

    public static void applyAvailability(BufferNode callback, boolean exact) {
        if (callback == null) return;
        // The BufferNode carries the host in next, the session id in startPosition, the generation
        // in endPosition and the cast entry in data.
        ReceiverRuntime host = (ReceiverRuntime) callback.next;
        long sessionId = callback.startPosition;
        long generation = callback.endPosition;
        CastReceiver entry = (CastReceiver) callback.data;
        boolean changed = false;
        // Only act while the callback (session, generation, entry) is still the host's current one.
        synchronized (host) {
            if (!host.isCurrent(generation, entry) || !host.networkWait.matches(sessionId, generation, entry)) {
                return;
            }
            // Counts every confirmed snapshot.
            host.networkEpoch++;
            if (exact && host.config != null) {
                StubCastHost castHost = host.config.protocol;
            }
            // State is written, logged and announced only on a real change; refreshPublisher then
            // runs after the host lock is released.
            if (host.available != exact) {
                host.available = exact;
                host.diagnosticsLog.debug("runtime-network", "availability-changed", "available=" + exact);
                host.notifyState("network-availability");
                changed = true;
            }
        }
        if (changed) {
            host.refreshPublisher("network-availability");
        }
    }

    public final void refreshAvailability() {
        BufferNode callback;
        Context context;
        synchronized (this) {
            callback = this.callback;
            context = this.context;
        }
        // The fields are copied under the lock so the slow interface scan can run without it.
        if (callback == null || context == null) return;
        boolean exact = hasIpv4Address(context);
        applyAvailability(callback, exact);
        scheduleRetry(exact);
    }

    public final boolean checkNow() {
        if (handler != null) {
            // Cancelling first keeps a queued retry from running right after this check; with no
            // context the result is false and nothing is applied or scheduled.
            handler.removeCallbacks(retryTask);
        }
        Context context;
        BufferNode callback;
        synchronized (this) {
            context = this.context;
            callback = this.callback;
        }
        boolean exact = hasIpv4Address(context);
        if (context != null) {
            applyAvailability(callback, exact);
            scheduleRetry(exact);
        }
        return exact;
    }

    /** Whether the device now has a usable IPv4 address; false before start(). */
    public final boolean isAvailable() {
        Context context;
        synchronized (this) {
            context = this.context;
        }
        return context != null && hasIpv4Address(context);
    }

    public final synchronized void scheduleCheck() {
        if (handler == null) return;
        // Resetting the index means a miss on this 300 ms check retries after 1 s.
        retryIndex = 0;
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 300L);
    }

    public final synchronized void scheduleRetry(boolean exact) {
        // Once stop clears registered, no retry is posted.
        if (handler == null || !registered) return;
        handler.removeCallbacks(retryTask);
        if (exact) {
            retryIndex = 0;
            return;
        }
        // For example, four misses in a row post retries 1 s, 3 s, 10 s and 30 s apart; the fifth
        // miss finds index 4, gets -1 and posts nothing.
        long delay = retryIndex >= 0 && retryIndex < BACKOFF_DELAYS_MS.length
                ? BACKOFF_DELAYS_MS[retryIndex] : -1L;
        if (delay < 0L) return;
        retryIndex++;
        handler.postDelayed(retryTask, delay);
    }

    public final void whenAvailable(Context context, BufferNode callback) {
        synchronized (this) {
            // Only the first call registers; later calls and a null context are ignored until
            // stop.
            if (registered) return;
            if (context == null) return;
            this.context = context.getApplicationContext();
            this.callback = callback;
            receiver = new MultiEventReceiver(MultiEventReceiver.KIND_NETWORK, this);
            this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
        // refreshAvailability may queue a backoff retry, but scheduleCheck right after it replaces
        // that retry with a 300 ms check and resets the index.
        refreshAvailability();
        scheduleCheck();
    }

    public final void stop() {
        // A queued retry is cancelled before state is cleared; unregister errors, such as for a
        // receiver never registered, are swallowed outside the lock.
        if (handler != null) {
            handler.removeCallbacks(retryTask);
        }
        Context context;
        MultiEventReceiver receiver;
        synchronized (this) {
            context = this.context;
            receiver = this.receiver;
            registered = false;
            this.context = null;
            this.callback = null;
            this.receiver = null;
        }
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }
}
