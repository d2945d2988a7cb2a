// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.LoadEventInfo (no registry serves ExoPlayer, and
// this tree uses a modified build of it): only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

import java.util.concurrent.atomic.AtomicLong;

/** Information about a load. */
public final class LoadEventInfo {

    /** The source of load task ids. */
    public static final AtomicLong a = new AtomicLong();

    private LoadEventInfo() {
    }
}
