/*
 * Holds a media Format and the DrmSession that goes with it as one value; both references are
 * fixed at construction.
 */
package app.task;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.drm.DrmSession;

public final class FormatPair {
    public final Format format;
    public final DrmSession sessionInfo;

    public FormatPair(Format format, DrmSession sessionInfo) {
        this.format = format;
        this.sessionInfo = sessionInfo;
    }
}
