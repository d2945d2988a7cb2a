package com.pelvilia.receiver.player.exolegacy;

import com.google.android.exoplayer2.upstream.DataSpec;

/** LegacyMediaUtils.createDataSource under the name the RTSP session factory uses. */
public final class StartupPreparation {
    private StartupPreparation() {
    }

    /** The data spec LegacyMediaUtils builds for value (the session factory passes index * 2). */
    public static DataSpec prepare(int value) {
        return LegacyMediaUtils.createDataSource(value);
    }
}
