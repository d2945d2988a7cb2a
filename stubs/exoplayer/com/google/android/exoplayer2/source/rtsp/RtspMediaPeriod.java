// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This is the RTSP media period: it
// holds the RTSP client, the per-track loaders and feedback controllers' shared settings, and the
// access-unit record of the low-latency recovery.
package com.google.android.exoplayer2.source.rtsp;

import android.os.Handler;
import android.util.SparseIntArray;

import app.cast.dispatch.BackoffState;

import com.google.android.exoplayer2.upstream.Allocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loader.LoadCallback;
import loader.Loadable;
import loader.Loader;

public class RtspMediaPeriod {

    /** Allocator of the tracks' sample queues. */
    public final Allocator B;
    /** Handler of the playback thread. */
    public final Handler C;
    /** Callbacks of the track loaders. */
    public final InternalListener D;
    /** The RTSP client (session and interleaved channel). */
    public final c_2 E;
    /** The per-track loaders (app.cast.dispatch.RtspMediaPeriodLoader). */
    public final ArrayList<Object> F = new ArrayList<>();
    public final RtspDiagnosticsListener J;
    /** Factory of the RTP data channels. */
    public final Object K;
    public final RtspFeedbackListener L;
    public final RtcpFeedbackPolicy M;
    public final RtspBacklogRecoveryPolicy N;
    /** Access units are recorded for low-latency recovery. */
    public final boolean O;
    /** Guards Q and R. */
    public final Object P = new Object();
    /** The most recent access units (app.cast.dispatch.ChunkInfo). */
    public final ArrayList<Object> Q = new ArrayList<>();
    /** Tracks waiting for a fresh access unit after a reset. */
    public final SparseIntArray R = new SparseIntArray();
    public final RtspFeedbackListener listener;
    /** A track is carried over the interleaved TCP channel. */
    public boolean f0;
    /** Media period recoveries signalled so far. */
    public int h0;
    /** Loaders whose transport is ready, and released loaders. */
    public int readyLoaders;
    public int releasedLoaders;
    public boolean prepared;

    public RtspMediaPeriod(Allocator allocator, Handler handler, InternalListener callbacks, c_2 client, RtspDiagnosticsListener diagnosticsListener,
            Object rtpDataChannelFactory, RtspFeedbackListener feedbackListener, RtcpFeedbackPolicy feedbackPolicy,
            RtspBacklogRecoveryPolicy backlogRecoveryPolicy, boolean lowLatencyRecovery) {
        B = allocator;
        C = handler;
        D = callbacks;
        E = client;
        J = diagnosticsListener;
        K = rtpDataChannelFactory;
        L = feedbackListener;
        listener = feedbackListener;
        M = feedbackPolicy;
        N = backlogRecoveryPolicy;
        O = lowLatencyRecovery;
    }

    /** Builds the result of an RTCP feedback request (1 sent, 2 throttled, 3 failed). */
    public static RtcpFeedbackResult C(int status, RtcpFeedbackRequest request, String detail) {
        return new RtcpFeedbackResult(status, request, detail);
    }

    /** A track's queue was reset: it waits for a fresh access unit. */
    public void B(int trackId) {
        synchronized (P) {
            R.put(trackId, 1);
        }
    }

    /** One more loader's transport is ready; the period is prepared once all are. */
    public void D() {
        readyLoaders++;
        if (readyLoaders >= F.size()) {
            prepared = true;
        }
    }

    /** On the playback thread: track trackId waits for a fresh access unit (see B). */
    public void E(int trackId) {
        B(trackId);
    }

    /** The access units recorded between fromIndex and toIndex (clamped), oldest first. */
    public List<Object> F(int fromIndex, int toIndex) {
        synchronized (P) {
            int from = Math.max(0, Math.min(fromIndex, Q.size()));
            int to = Math.max(from, Math.min(toIndex, Q.size()));
            return new ArrayList<>(Q.subList(from, to));
        }
    }

    /** Retry: the recovery starts over, with no access units and no waiting tracks. */
    public static void r(RtspMediaPeriod period) {
        synchronized (period.P) {
            period.Q.clear();
            period.R.clear();
        }
        period.h0 = 0;
    }

    /** A loader was released. */
    public static void s(RtspMediaPeriod period) {
        period.releasedLoaders++;
    }

    /** A stream discontinuity: the recorded access units no longer follow on. */
    public static void v(RtspMediaPeriod period) {
        synchronized (period.P) {
            period.Q.clear();
        }
    }

    /**
     * The callbacks of the period's track loaders: they count how loads ended and keep the last
     * error.
     */
    public static class InternalListener implements LoadCallback {

        public int completedLoads;
        public int canceledLoads;
        public IOException lastError;

        @Override
        public void onLoadCompleted(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
            completedLoads++;
        }

        @Override
        public void onLoadCanceled(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
            canceledLoads++;
        }

        /** The first error is retried; a repeated one ends the load and is kept. */
        @Override
        public BackoffState onLoadError(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
            lastError = error;
            return errorCount <= 1 ? Loader.RETRY : Loader.DONT_RETRY;
        }
    }
}
