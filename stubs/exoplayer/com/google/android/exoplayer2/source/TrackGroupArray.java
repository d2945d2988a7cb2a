// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.TrackGroupArray (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

/** The track groups of a media period. */
public final class TrackGroupArray {

    public final int length;
    private final app.task.TrackGroupInfo[] groups;

    public TrackGroupArray(app.task.TrackGroupInfo... groups) {
        this.length = groups.length;
        this.groups = groups;
    }

    public app.task.TrackGroupInfo get(int index) {
        return groups[index];
    }
}
