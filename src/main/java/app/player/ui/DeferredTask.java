/*
 * A Runnable whose work is chosen by kind. Kind 0 forwards a playback state to a PlayerView. Kind
 * 1 sets a legacy ExoPlayer's live transport strategy. The default kind reads the Wi-Fi RSSI and
 * posts it on the IdleTimer's handler as a kind 2 task, whose target is the sampling task itself.
 * That kind 2 task compares the generation held in the sampler's argument with the timer's, feeds
 * the reading into the timer's SampleSmoother or resets it, and runs the timer's delayedTask when
 * the smoothed current value changes.
 */
package app.player.ui;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.cast.timer.NetworkInfoCollector;
import app.update.IdleTimer;
import app.update.SampleSmoother;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * The constructor takes argument first and kind second, an order that differs from the field
     * order, so the call sites must follow the parameters.
     */
    public DeferredTask(int argument, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((PlayerView) target).onPlaybackStateChanged(argument);
                return;
            case 1:
                // An argument of 0 is mapped to mode 1, so 0 never reaches the player; for example
                // 0 becomes 1 and 3 stays 3.
                int transportMode = argument == 0 ? 1 : argument;
                LegacyExoPlayer p = (LegacyExoPlayer) target;
                p.liveTransportStrategy = transportMode;
                p.logMessage("exo liveTransportStrategy=".concat(CastHelpers.transportModeName(transportMode)));
                return;
            case 2:
                // Result of a signal sample; ignored if the timer has moved to a newer generation.
                DeferredTask task = (DeferredTask) target;
                // Here target is the sampling task. Its own argument holds the generation it was
                // started for, and its target is the timer.
                IdleTimer timer = (IdleTimer) task.target;
                int generation = timer.generation;
                // A sample taken for generation 4 that arrives after the timer has moved to 5 is
                // dropped here, and pending is left as it was.
                if (task.argument == generation) {
                    timer.pending = false;
                    SampleSmoother state = timer.state;
                    // The prior state is kept so the timer's delayedTask runs only when the state changes.
                    int current = state.current;
                    if (timer.active) {
                        String message = timer.lastMessage;
                        state.addSample(argument, message);
                    } else {
                        // When the timer is inactive, the smoother goes back to its starting
                        // values: an empty key, zero counts, and current and candidate both at 1.
                        state.key = "";
                        state.invalidCount = 0;
                        state.current = 1;
                        state.count = 0;
                        state.writeIndex = 0;
                        state.candidate = 1;
                        state.candidateCount = 0;
                    }
                    if (current != state.current) {
                        timer.delayedTask.run();
                    }
                }
                return;
            default:
                // Samples the Wi-Fi signal strength and posts it back as a kind 2 task.
                IdleTimer idleTimer = (IdleTimer) target;
                Context context = idleTimer.appContext;
                WifiManager wifiManager;
                try {
                    wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                } catch (Throwable t) {
                    wifiManager = null;
                }
                WifiInfo info = NetworkInfoCollector.activeWifiInfo(context, wifiManager);
                // The level falls back to -127 when there is no WifiInfo or when getRssi throws.
                int level = -127;
                try {
                    level = info == null ? -127 : info.getRssi();
                } catch (Throwable ignored) {
                }
                // Readings outside -126..0 are forced to -127; for example a reading of 5 becomes
                // -127, and so does -130.
                if (level <= -127 || level > 0) {
                    level = -127;
                }
                // Passing this as the target lets the kind 2 task read this sampler's argument as
                // the generation to check, and the post runs the smoother update on the timer's
                // handler thread.
                idleTimer.handler.post(new DeferredTask(level, 2, this));
                return;
        }
    }
}
