// Stand-in for ExoPlayer's com.google.android.exoplayer2.Timeline (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This build names isEmpty p,
// getPeriod f and getWindow m.
package com.google.android.exoplayer2;

import android.os.Bundle;

import playback.events.HttpHelpers;

/** The windows and periods of what a player plays; subclasses say what they hold. */
public abstract class Timeline {

    /** True when the timeline has no windows. */
    public abstract boolean p();

    /** Fills period with period periodIndex (with its id and uid when setIds) and returns it. */
    public abstract HttpHelpers f(int periodIndex, HttpHelpers period, boolean setIds);

    /** Fills window with window windowIndex, projected defaultPositionProjectionUs ahead, and returns it. */
    public abstract Window m(int windowIndex, Window window, long defaultPositionProjectionUs);

    /** The number of periods. */
    public abstract int getPeriodCount();

    /** getPeriodByUid: fills period with the period whose uid is periodUid and returns it. */
    public HttpHelpers g(Object periodUid, HttpHelpers period) {
        for (int index = 0; index < getPeriodCount(); index++) {
            f(index, period, true);
            if (java.util.Objects.equals(period.uid, periodUid)) {
                return period;
            }
        }
        throw new IllegalArgumentException("No period with uid " + periodUid);
    }

    /**
     * One window of a timeline: the media item it plays, its times and its periods. Bundle keys are
     * the window's field numbers in base 36, as ExoPlayer writes them.
     */
    public static final class Window implements Bundleable {

        /** The uid of the only window of a single-window timeline. */
        public static final Object T = new Object();

        public static final String V = Integer.toString(1, 36);
        public static final String W = Integer.toString(2, 36);
        public static final String X = Integer.toString(3, 36);
        public static final String Y = Integer.toString(4, 36);
        public static final String Z = Integer.toString(5, 36);
        public static final String a0 = Integer.toString(6, 36);
        public static final String b0 = Integer.toString(7, 36);
        public static final String c0 = Integer.toString(8, 36);
        public static final String d0 = Integer.toString(9, 36);
        public static final String e0 = Integer.toString(10, 36);
        public static final String f0 = Integer.toString(11, 36);
        public static final String g0 = Integer.toString(12, 36);
        public static final String h0 = Integer.toString(13, 36);

        public Object uid = T;
        public MediaItem mediaItem = MediaItem.EMPTY;
        public Object manifest;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public long elapsedRealtimeEpochOffsetMs;
        public boolean isSeekable;
        public boolean isDynamic;
        public MediaItem.LiveConfiguration liveConfiguration;
        /** Whether this is a placeholder for a window not yet known. */
        public boolean M;
        public long defaultPositionUs;
        public long durationUs;
        public int firstPeriodIndex;
        public int lastPeriodIndex;
        public long positionInFirstPeriodUs;

        /** True for a live window (it has a live configuration). */
        public boolean a() {
            return liveConfiguration != null;
        }

        /** Sets every field (the placeholder flag becomes false) and returns this window. */
        public Window b(Object uid, MediaItem mediaItem, Object manifest, long presentationStartTimeMs,
                long windowStartTimeMs, long elapsedRealtimeEpochOffsetMs, boolean isSeekable, boolean isDynamic,
                MediaItem.LiveConfiguration liveConfiguration, long defaultPositionUs, long durationUs,
                int firstPeriodIndex, int lastPeriodIndex, long positionInFirstPeriodUs) {
            this.uid = uid;
            this.mediaItem = mediaItem != null ? mediaItem : MediaItem.EMPTY;
            this.manifest = manifest;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.liveConfiguration = liveConfiguration;
            this.defaultPositionUs = defaultPositionUs;
            this.durationUs = durationUs;
            this.firstPeriodIndex = firstPeriodIndex;
            this.lastPeriodIndex = lastPeriodIndex;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            this.M = false;
            return this;
        }

        /** The window without uid and manifest, under the keys the bundle reader uses. */
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putBundle(V, mediaItem.toBundle());
            bundle.putLong(W, presentationStartTimeMs);
            bundle.putLong(X, windowStartTimeMs);
            bundle.putLong(Y, elapsedRealtimeEpochOffsetMs);
            bundle.putBoolean(Z, isSeekable);
            bundle.putBoolean(a0, isDynamic);
            if (liveConfiguration != null) {
                bundle.putBundle(b0, liveConfiguration.toBundle());
            }
            bundle.putBoolean(c0, M);
            bundle.putLong(d0, defaultPositionUs);
            bundle.putLong(e0, durationUs);
            bundle.putInt(f0, firstPeriodIndex);
            bundle.putInt(g0, lastPeriodIndex);
            bundle.putLong(h0, positionInFirstPeriodUs);
            return bundle;
        }
    }
}
