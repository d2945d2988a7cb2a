/*
 * Implements ReceiverReporter on the shared state in AnalyticsSupport. In mode 0 each operation is
 * a no-op, and flush returns a completed future. In any other mode it builds dimensions, sends
 * events through the current client and swallows client failures. startSession resets the timer
 * and flag that trackReceiverReady reads, so a ready event is reported once per session.
 * trackAppOpened reports once per process, and close replaces the shared client with a no-op.
 */
package com.jalrobex.labi.cast.receiver.analytics;

import app.cache.net.ParamsBuilder;

import info.AppInfo;

import analytics.AnalyticsListener2;

import app.update.LegalAcceptanceStore;
import app.update.LegalManager;
import app.update.ShortLinkStore;

import android.content.ContextWrapper;
import android.util.Base64;

import dev.pritetia.PriteTia;
import dev.pritetia.PriteTiaClient;
import dev.pritetia.PriteTiaDebugKeyProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Receiver reporter backed by Signal Lake. Mode 0 reports nothing; any other
 * mode forwards events to the Signal Lake client.
 */
public final class PriteTiaReceiverReporter implements ReceiverReporter {
    /**
     * Shared mode-0 instance, used as the fallback whenever reporting is disabled or fails.
     */
    public static final PriteTiaReceiverReporter DISABLED_REPORTER = new PriteTiaReceiverReporter(0);
    public static final CompletedFuture EMPTY_FUTURE = new CompletedFuture();
    public final int mode;

    public PriteTiaReceiverReporter(int mode) {
        this.mode = mode;
    }

    // No-op counterparts of the reporter operations.
    private final void disabledStartSession() {}

    private final void disabledTrackAppOpened() {}

    private final void disabledInitialize(ContextWrapper contextWrapper, AppInfo appInfo, ShortLinkStore shortLinkStore, AnalyticsListener2 analyticsListener) {}

    private final void disabledTrackNewIntent(boolean fromProjection) {}

    private final void disabledClose() {}

    private final void disabledTrackCommand(String command) {}

    private final void disabledTrackReceiverReady(ConnectionState connectionState) {}

    private final void disabledTrackScreenViewed(String screenName) {}

    @Override
    public void trackCommand(String command) {
        // Commands carry only the common dimensions and the outcome, with no extra parameters.
        switch (mode) {
            case 0:
                break;
            default:
                AnalyticsSupport.sendEvent(command, null);
                break;
        }
    }

    @Override
    public void startSession() {
        switch (mode) {
            case 0:
                break;
            default:
                // Resetting receiverReadyTracked lets the next ready signal be reported for the
                // new session.
                AnalyticsSupport.sessionStartedAt = System.currentTimeMillis();
                AnalyticsSupport.receiverReadyTracked = false;
                break;
        }
    }

    @Override
    public void initialize(ContextWrapper contextWrapper, AppInfo appInfo, ShortLinkStore shortLinkStore, AnalyticsListener2 analyticsListener) {
        switch (mode) {
            case 0:
                break;
            default:
                if (AnalyticsSupport.isNotBlank("")) {
                    boolean debugKeyEnabled = AnalyticsSupport.isNotBlank("");
                    byte[] debugKey = null;
                    if (debugKeyEnabled) {
                        try {
                            byte[] decoded = Base64.decode("", Base64.NO_WRAP);
                            if (decoded.length == 32) {
                                debugKey = decoded;
                            }
                        } catch (IllegalArgumentException e) {}
                    }
                    if (debugKey != null && debugKey.length == 32 && AnalyticsSupport.isNotBlank("")) {
                        try {
                            new PriteTiaDebugKeyProvider("", debugKey, false);
                        } catch (RuntimeException e) {}
                    }
                }
                // With a context present, shortLinkStore is dereferenced, so a null store throws
                // here and ReporterLauncher then disables reporting; the legal cache is refreshed
                // only when the store holds an acceptance store.
                if (contextWrapper != null) {
                    LegalAcceptanceStore legalStore = shortLinkStore.cache;
                    if (legalStore != null) {
                        LegalManager.getCache(contextWrapper).refresh();
                    }
                }
                break;
        }
    }

    @Override
    public void close() {
        switch (mode) {
            case 0:
                return;
            default:
                // Holding LOCK makes close-and-swap atomic against getClient, so later events go
                // to the no-op client.
                synchronized (AnalyticsSupport.LOCK) {
                    try {
                        AnalyticsSupport.client.close();
                    } catch (Throwable e) {}
                    AnalyticsSupport.client = PriteTia.noop();
                    return;
                }
        }
    }

    @Override
    public void trackNewIntent(boolean fromProjection) {
        switch (mode) {
            case 0:
                break;
            default:
                ParamsBuilder params = new ParamsBuilder(1);
                // entry separates a projection launch from a normal one and is on sendEvent's
                // allowed list.
                params.put(fromProjection ? "projection" : "normal", "entry");
                AnalyticsSupport.sendEvent("app.new_intent", params.build());
                break;
        }
    }

    @Override
    public void trackScreenViewed(String screenName) {
        switch (mode) {
            case 0:
                break;
            default:
                // Blank screen names are ignored; screen views carry the dimensions without the
                // outcome field.
                if (!AnalyticsSupport.isNotBlank(screenName)) {
                    break;
                }
                try {
                    PriteTiaClient client = AnalyticsSupport.getClient();
                    Map dimensions = AnalyticsSupport.buildDimensions(AnalyticsSupport.getMetadata()).build();
                    client.trackScreenViewed(screenName, new LinkedHashMap<>(dimensions));
                    break;
                } catch (Throwable e) {
                    break;
                }
        }
    }

    @Override
    public void trackAppOpened() {
        switch (mode) {
            case 0:
                return;
            default:
                synchronized (AnalyticsSupport.LOCK) {
                    // The flag is tested and set under LOCK before sending, so concurrent callers
                    // report at most once; a failed send still counts as reported.
                    if (AnalyticsSupport.appOpenedTracked) {
                        return;
                    }
                    AnalyticsSupport.appOpenedTracked = true;
                }
                try {
                    PriteTiaClient client = AnalyticsSupport.getClient();
                    Map dimensions = AnalyticsSupport.buildDimensions(AnalyticsSupport.getMetadata()).build();
                    client.trackAppOpened(new LinkedHashMap<>(dimensions));
                } catch (Throwable e) {}
                return;
        }
    }

    @Override
    public Future flush() {
        switch (mode) {
            case 0:
                return EMPTY_FUTURE;
            default:
                // Null is returned if the client's flush throws, so callers must handle a null
                // future in this mode.
                Future<AnalyticsListener2> future = null;
                try {
                    future = AnalyticsSupport.getClient().flush();
                } catch (Throwable e) {}
                return future;
        }
    }

    @Override
    public void trackReceiverReady(ConnectionState connectionState) {
        switch (mode) {
            case 0:
                break;
            default:
                // Only a ready state is reported, and only once until startSession clears the
                // flag; the flag is read and set without LOCK.
                if (!AnalyticsSupport.receiverReadyTracked && connectionState.ready) {
                    AnalyticsSupport.receiverReadyTracked = true;
                    ParamsBuilder params = new ParamsBuilder(1);
                    params.put("dlna", "protocol");
                    boolean connected = connectionState.connected;
                    String unknown = "unknown";
                    // A connected state reports networkType unknown, and a disconnected one
                    // reports offline.
                    params.put(connected ? "unknown" : "offline", "networkType");
                    long elapsed;
                    // With no recorded start, elapsed is -1 and the bucket is unknown.
                    if (AnalyticsSupport.sessionStartedAt <= 0L) {
                        elapsed = -1L;
                    } else {
                        elapsed = System.currentTimeMillis() - AnalyticsSupport.sessionStartedAt;
                    }
                    // Under 1000 ms gives 0_1s, and exactly 1000 ms falls in 1_3s; for example,
                    // 2500 ms gives 1_3s and 45000 ms gives 30_60s.
                    params.put(elapsed >= 0L
                            ? elapsed < 1000L ? "0_1s"
                            : elapsed <= 3000L ? "1_3s"
                            : elapsed <= 10000L ? "3_10s"
                            : elapsed <= 30000L ? "10_30s"
                            : elapsed <= 60000L ? "30_60s"
                            : elapsed <= 300000L ? "1_5m" : "5m_plus" : unknown,
                            "durationBucket");
                    AnalyticsSupport.sendEvent("receiver.ready", params.build());
                }
                break;
        }
    }
}
